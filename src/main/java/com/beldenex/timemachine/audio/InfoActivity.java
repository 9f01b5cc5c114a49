/*
 * Full-screen pager of info images, chosen by an InfoType passed as a serializable extra and
 * injected into mInfoType. onCreate builds an InfoPageAdapter from that type's drawable ids and
 * sizes the dot strip to the page count. It wraps the strip in a proxy listener that forwards
 * every pager event and also fades in the last slide's text. startActivity packs the extra, and
 * the close button finishes the activity.
 */
package com.beldenex.timemachine.audio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import ch.cyvitec.zeitmaschine.R;

import com.arellomobile.android.anlibsupport.app.AnLibActivity;
import com.arellomobile.android.anlibsupport.inject.InjectExtra;
import com.beldenex.timemachine.audio.adapter.InfoPageAdapter;

import java.util.ArrayList;
import java.util.List;

public class InfoActivity extends AnLibActivity {
    public static final String KEY_INFO_TYPE = "InfoActivity.key_INFO_TYPE";
    private static final String TAG = "InfoActivity";
    @InjectExtra(KEY_INFO_TYPE)
    private InfoType mInfoType;
    private InfoPageAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_info);

        PagerDotStrip dotStrip = (PagerDotStrip) findViewById(R.id.dialog_info_dot_strip);
        ViewPager pager = (ViewPager) findViewById(R.id.dialog_info_text_view_pager);

        mAdapter = new InfoPageAdapter(mInfoType.getInfoPages(), InfoActivity.this);
        // The proxy forwards every event to the dot strip, so the strip tracks the scroll position
        // through it.
        ProxyAlphaOnPageChangeListener onPageChangeListener = new ProxyAlphaOnPageChangeListener(dotStrip, mAdapter.getCount());
        pager.setOnPageChangeListener(onPageChangeListener);
        dotStrip.setCount(mAdapter.getCount());
        pager.setAdapter(mAdapter);

        findViewById(R.id.dialog_info_button_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    public static void startActivity(Activity context, InfoType infoType){
        Intent intent = new Intent(context, InfoActivity.class);
        Bundle extras = new Bundle();
        extras.putSerializable(KEY_INFO_TYPE, infoType);
        intent.putExtras(extras);
        context.startActivity(intent);
    }

    /**
     * All three types carry the same four drawable pages, in the same order.
     */
    public enum InfoType{
        COMMON(R.drawable.img_info_page_1, R.drawable.img_info_page_2, R.drawable.img_info_page_3, R.drawable.img_info_page_4),
        AUDIO(R.drawable.img_info_page_1, R.drawable.img_info_page_2, R.drawable.img_info_page_3, R.drawable.img_info_page_4),
        VIDEO(R.drawable.img_info_page_1, R.drawable.img_info_page_2, R.drawable.img_info_page_3, R.drawable.img_info_page_4);

        /**
         * Filled once by the constructor and returned directly by getInfoPages.
         */
        private final List<Integer> mInfoPages = new ArrayList<Integer>();

        InfoType(int ... infoPageId){
            for (int pageId : infoPageId) {
                mInfoPages.add(pageId);
            }
        }

        public List<Integer> getInfoPages() {
            return mInfoPages;
        }
    }

    private class ProxyAlphaOnPageChangeListener implements ViewPager.OnPageChangeListener {
        private final ViewPager.OnPageChangeListener mOnPageChangeListener;
        private final int mCount;

        public ProxyAlphaOnPageChangeListener(ViewPager.OnPageChangeListener onPageChangeListener, int count) {
            mOnPageChangeListener = onPageChangeListener;
            mCount = count;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            mOnPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            // Stays 0 until the last 0.3 of the swipe onto the final page, then rises to 1. With 4
            // pages, position 2 and offset 0.8 give (2+2-4+0.8-0.7)/0.3 ≈ 0.33. Squared, that is
            // about 0.11, so the fade starts slowly. Resting on page 3 gives 0.3/0.3 = 1, and
            // earlier positions clamp to 0.
            float alphasqrt = Math.max(0, position + 2 - mCount + positionOffset - 0.7f) / 0.3f;
            float alpha = alphasqrt * alphasqrt;
            onAlphaChanged(alpha);
        }

        @Override
        public void onPageSelected(int position) {
            mOnPageChangeListener.onPageSelected(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            mOnPageChangeListener.onPageScrollStateChanged(state);
        }
    }

    private void onAlphaChanged(float alpha) {
        mAdapter.setLastSlideTextAlpha(alpha);
    }
}

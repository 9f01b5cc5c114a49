/*
 * Supplies ViewPager pages, each showing one image resource taken from the list by position, and
 * reuses views through a holder stored in the view's tag. The adapter remembers which holder shows
 * the last page so that setLastSlideTextAlpha can fade that page's link container. Each holder's
 * two link texts open a web page through the hosting activity.
 */
package com.beldenex.timemachine.audio.adapter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import ch.cyvitec.zeitmaschine.R;

import com.arellomobile.android.anlibsupport.ui.adapters.ViewPagerAdapter;

import java.util.List;

public class InfoPageAdapter extends ViewPagerAdapter {

    private Activity mActivity;
    private final List<Integer> mInfoPages;
    private Holder mLastSlide;

    public InfoPageAdapter(List<Integer> infoPages, Activity activity) {
        this.mInfoPages = infoPages;
        mActivity = activity;
    }

    @Override
    protected View getView(ViewGroup root, View view, int position) {
        final Holder holder;
        // A recycled view without a tag is treated as new and inflated again.
        if (view == null || view.getTag() == null) {
            view = LayoutInflater.from(mActivity).inflate(R.layout.item_info_page, root, false);
            holder = new Holder(view);
        } else {
            holder = (Holder) view.getTag();
        }
        // If a recycled holder that used to show the last page now shows another page, the
        // reference is cleared so later fades do not touch the wrong page.
        if (position == getCount() - 1) {
            mLastSlide = holder;
        } else if (mLastSlide == holder) {
            mLastSlide = null;
        }
        holder.mImageView.setImageResource(mInfoPages.get(position));
        view.setTag(holder);
        return view;
    }

    @Override
    public int getCount() {
        return mInfoPages.size();
    }

    public void setLastSlideTextAlpha(float alpha) {
        if (mLastSlide != null && mLastSlide.mContainer != null) {
            // An alpha of exactly zero also makes the container invisible, so its links cannot be
            // tapped while faded out.
            mLastSlide.mContainer.setVisibility(Float.compare(alpha, 0f) == 0 ? View.INVISIBLE : View.VISIBLE);
            mLastSlide.mContainer.setAlpha(alpha);
        }
    }

    private class Holder {

        private final ImageView mImageView;
        private final View mContainer;

        public Holder(View view) {
            mImageView = (ImageView) view.findViewById(R.id.item_info_page_image_view_info);
            // The container is dereferenced right away, so the item layout must contain it.
            mContainer = view.findViewById(R.id.item_info_page_frame_layout_layout_links);
            mContainer.findViewById(R.id.item_info_page_text_view_link_1_2).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mActivity.startActivity(new Intent(Intent.ACTION_VIEW)
                            .setData(Uri.parse("http://www.first-link.example")));
                }
            });
            mContainer.findViewById(R.id.item_info_page_text_view_link_2_2).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mActivity.startActivity(new Intent(Intent.ACTION_VIEW)
                            .setData(Uri.parse("http://www.second-link.example")));
                }
            });
        }
    }
}

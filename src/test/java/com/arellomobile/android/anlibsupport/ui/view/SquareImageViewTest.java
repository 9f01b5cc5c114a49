/*
 * Measures SquareImageView, first under exact 200x300 specs built from XML attributes, then inside
 * a FrameLayout after its settings change. Each check confirms that one side is derived from the
 * other according to squareWay times sideScale.
 */
package com.arellomobile.android.anlibsupport.ui.view;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import com.arellomobile.android.anlibsupport.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SquareImageViewTest {

    private static SquareImageView measured(String squareWay, String sideScale) {
        SquareImageView view = new SquareImageView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet()
                .addAttribute(R.attr.squareWay, squareWay)
                .addAttribute(R.attr.sideScale, sideScale)
                .build());
        // Both specs are EXACTLY, yet the view overrides them: with max_side the width becomes
        // 300, larger than the 200 it was given.
        view.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY));
        return view;
    }

    @Test
    public void sideFollowsSquareWayAndScale() {
        SquareImageView byWidth = measured("width_side", "0.5");
        assertEquals(200, byWidth.getMeasuredWidth());
        assertEquals(100, byWidth.getMeasuredHeight());

        SquareImageView byMax = measured("max_side", "1");
        assertEquals(300, byMax.getMeasuredWidth());
        assertEquals(300, byMax.getMeasuredHeight());

        // With none, sideScale 2 has no effect and the specs are kept.
        SquareImageView none = measured("none", "2");
        assertEquals(200, none.getMeasuredWidth());
        assertEquals(300, none.getMeasuredHeight());
    }

    @Test
    public void settersResizeTheViewInItsLayout() {
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        SquareImageView view = measured("min_side", "0.6");
        parent.addView(view, new FrameLayout.LayoutParams(150, 200));
        // min_side with 150x200 layout params: 150 is the smaller side, and 0.6 of it gives the 90
        // px height.
        layout(parent);
        assertEquals(90, view.getHeight());

        view.setSquareWay(SquareImageView.SquareWay.MAX_SIDE);
        view.setSideScale(1.0f);
        // A new measure and layout pass picks up the setters: a max side of 200 at scale 1 gives
        // 200x200.
        layout(parent);
        assertEquals(200, view.getWidth());
        assertEquals(200, view.getHeight());
    }

    private static void layout(View parent) {
        parent.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY));
        parent.layout(0, 0, 400, 400);
    }
}

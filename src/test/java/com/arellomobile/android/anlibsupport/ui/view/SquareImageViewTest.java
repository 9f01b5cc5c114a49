package com.arellomobile.android.anlibsupport.ui.view;

import static org.junit.Assert.assertEquals;

import android.view.View.MeasureSpec;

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

        SquareImageView none = measured("none", "2");
        assertEquals(200, none.getMeasuredWidth());
        assertEquals(300, none.getMeasuredHeight());
    }
}

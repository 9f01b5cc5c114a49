/*
 * Sets the typeface loaded from the asset named by FONT_NORMAL on TextViews, either one at a time
 * or across a whole view hierarchy. getStyle turns a view's current typeface style into the enum.
 * The applyToTree and applyFontToChilds paths walk ViewGroups depth first, and one applyToTree
 * overload prunes the walk at views whose id is in a skip list.
 */
package com.beldenex.timemachine.ui.helpers;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class TypeFacer {
    private TypeFacer() {
    }

    public static final String FONT_NORMAL = "Helvetica.otf";

    public enum TypefaceStyle {REGULAR, ITALIC, BOLD}

    public static Typeface getTypeface(Context mContext, TypefaceStyle style) {
        return Typeface.createFromAsset(mContext.getAssets(), FONT_NORMAL);
    }

    public static void applyFont(View v, String font) {
        if (v instanceof TextView) {
            TextView tt = (TextView) v;
            Typeface tf = Typeface.createFromAsset(v.getContext().getAssets(), FONT_NORMAL);
            tt.setTypeface(tf);
        }
    }

    /**
     * Loads the asset once and shares that Typeface across the whole recursion, unlike apply,
     * which loads it again for each view.
     */
    public static void applyFontToChilds(View view, String font) {
        Typeface tf = Typeface.createFromAsset(view.getContext().getAssets(), FONT_NORMAL);
        applyFontToChilds(view, tf);
    }

    private static void applyFontToChilds(View view, Typeface tf) {
        if (view instanceof TextView) {
            TextView tt = (TextView) view;
            tt.setTypeface(tf);
        } else if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++) {
                applyFontToChilds(vg.getChildAt(i), tf);
            }

        }
    }

    public static void apply(View v, TypefaceStyle style) {
        if (v instanceof TextView) {
            TextView tt = (TextView) v;
            Typeface tf = getTypeface(v.getContext(), style);
            tt.setTypeface(tf);
        } // Add any other views you want facer compat for here
    }

    public static void apply(View v) {
        apply(v, getStyle(v));
    }

    /**
     * Non-TextViews and a null typeface give REGULAR; BOLD_ITALIC maps to ITALIC.
     */
    public static TypefaceStyle getStyle(View v) {
        if (v instanceof TextView) {
            TextView tt = (TextView) v;
            Typeface tf = tt.getTypeface();
            if (tf != null) {
                int style = tf.getStyle();
                switch (style) {
                    case Typeface.BOLD:
                        return TypefaceStyle.BOLD;
                    case Typeface.ITALIC:
                        return TypefaceStyle.ITALIC;
                    case Typeface.BOLD_ITALIC:
                        return TypefaceStyle.ITALIC;
                    default:
                        return TypefaceStyle.REGULAR;
                }
            }
        }
        return TypefaceStyle.REGULAR;
    }

    public static void applyToTree(View v) {
        apply(v);
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0, n = vg.getChildCount(); i < n; ++i) {
                View nextChild = vg.getChildAt(i);
                applyToTree(nextChild);
            }
        }
    }

    /**
     * Boxes the ids into a list for the List overload.
     */
    public static void applyToTree(View v, int... skipIds) {
        List<Integer> list = new ArrayList<Integer>();
        for (int i = 0; i < skipIds.length; i++) {
            list.add(skipIds[i]);
        }
        applyToTree(v, list);
    }

    public static void applyToTree(View v, List<Integer> skipIds) {
        // A matched id prunes that view and everything under it. Views without an id report
        // View.NO_ID, so listing that value would skip all of them.
        if (skipIds.contains(v.getId())) return;
        apply(v);
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0, n = vg.getChildCount(); i < n; ++i) {
                View nextChild = vg.getChildAt(i);
                applyToTree(nextChild, skipIds);
            }
        }
    }
}

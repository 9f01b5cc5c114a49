/*
 * A view that shows one of two background resources depending on an active flag, and reports state
 * changes to a single OnActiveClickListener. Every constructor stores the resources and the flag
 * through init and then calls applyState. Each later state change calls applyState again, so the
 * background follows mActive. A short click reports the current state and then deactivates the
 * view. A long click toggles the state first and then reports the new one, and deselecting the
 * view also deactivates it.
 */
package com.beldenex.timemachine.audio;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import ch.cyvitec.zeitmaschine.R;

public class ActiveView extends View implements View.OnClickListener, View.OnLongClickListener {

    private Drawable mActiveDrawable;

    private Drawable mPassiveDrawable;

    private int mActiveBackgroundResId;

    private int mPassiveBackgroundResId;

    private boolean mActive;

    private OnActiveClickListener mOnActiveClickListener;

    public ActiveView(Context context, int activeBackgroundResId, int passiveBackgroundResId, boolean active) {
        super(context);
        init(activeBackgroundResId, passiveBackgroundResId, active);
        applyState();
    }

    public ActiveView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
        applyState();
    }

    public ActiveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
        applyState();
    }

    /**
     * Reads the three attributes from the layout and forwards them to the public init, then
     * recycles the TypedArray as the framework requires.
     */
    private void init(Context context, AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ActiveView);
        // Missing attributes give resource id 0 and an inactive view.
        init(ta.getResourceId(R.styleable.ActiveView_activeBackground, 0),
                ta.getResourceId(R.styleable.ActiveView_passiveBackground, 0),
                ta.getBoolean(R.styleable.ActiveView_startActive, false));
        ta.recycle();
    }

    /**
     * Registers the view as its own click and long-click handler through super, because this
     * class's own setters discard any listener. init itself does not change the background; only
     * applyState does.
     */
    public void init(int activeBackgroundResId, int passiveBackgroundResId, boolean active) {
        mActiveBackgroundResId = activeBackgroundResId;
        mPassiveBackgroundResId = passiveBackgroundResId;
        mActive = active;
        super.setOnClickListener(this);
        super.setOnLongClickListener(this);
    }

    /**
     * A resource id of 0 clears the background, which is what a view inflated without the
     * attributes gets.
     */
    private void applyState() {
        setBackgroundResource(mActive ? mActiveBackgroundResId : mPassiveBackgroundResId);
    }

    public boolean isActive() {
        return mActive;
    }

    public void setActive(boolean active) {
        this.mActive = active;
        applyState();
    }

    @Override
    @Deprecated
    public void setOnClickListener(OnClickListener l) {
        // do nothing - use setOnActiveClickListener instead
    }

    @Override
    @Deprecated
    public void setOnLongClickListener(OnLongClickListener l) {
        // do nothing - use setOnActiveClickListener instead
    }

    public void setOnActiveClickListener(OnActiveClickListener l) {
        this.mOnActiveClickListener = l;
    }

    /**
     * The listener sees the state from before the click. Afterwards an active view turns passive
     * and a passive view stays passive, so a short click never activates the view.
     */
    @Override
    public void onClick(View v) {
        if (mOnActiveClickListener != null) {
            mOnActiveClickListener.onClick(v, mActive);
        }
        if (mActive) {
            mActive = false;
        }
        applyState();
    }

    /**
     * Returning true consumes the long press, so the normal click handler does not also run.
     * Unlike onClick, the listener here receives the already toggled state.
     */
    @Override
    public boolean onLongClick(View v) {
        mActive = !mActive;
        applyState();
        if (mOnActiveClickListener != null) {
            mOnActiveClickListener.onClick(v, mActive);
        }
        return true;
    }

    /**
     * Only the change to unselected matters: an active view loses its active state, while
     * selecting the view leaves the flag alone.
     */
    @Override
    public void setSelected(boolean selected) {
        if (mActive && !selected) {
            mActive = false;
            applyState();
        }
        super.setSelected(selected);
    }

    /**
     * The boolean returned by onClick is ignored by both callers in ActiveView.
     */
    public static interface OnActiveClickListener {

        /**
         * @param active whether the ActiveView is active(true) or disabled(false)
         */
        public boolean onClick(View v, boolean active);
    }
}

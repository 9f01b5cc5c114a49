/*
 * Shows a list of start options as one button per option and reports the tapped option to the host
 * activity. The options travel as a serializable list in the fragment arguments, set by
 * newInstance and read back into mOptions through the same key. add and replace put the fragment
 * into a container under one fixed tag, and onViewCreated builds the buttons from mOptions. Clicks
 * go through onClick and getListener, which forward the option to the activity only if the
 * activity implements OptionListener.
 */
package com.beldenex.timemachine.audio;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.cyvitec.zeitmaschine.R;

import com.arellomobile.android.anlibsupport.app.AnLibActivity;
import com.arellomobile.android.anlibsupport.app.AnLibFragment;
import com.arellomobile.android.anlibsupport.common.InflateUtils;
import com.arellomobile.android.anlibsupport.inject.InjectArgument;
import com.arellomobile.android.anlibsupport.inject.InjectView;

import java.util.ArrayList;

public class StartOptionsOldFragment extends AnLibFragment implements View.OnClickListener {
    private static final String TAG = "StartOptionsFragment";

    private static final String KEY_OPTIONS = "StartOptionsFragment.key_OPTIONS";

    /**
     * Implemented by the host activity to receive the Option stored in the tag of the tapped
     * button.
     */
    public interface OptionListener {
        void onOptionSelected(Option option);
    }

    @InjectArgument(KEY_OPTIONS)
    private ArrayList<Option> mOptions;

    @InjectView(R.id.fragment_start_options_linear_layout_options)
    private LinearLayout mMainContainer;

    /**
     * The list is stored with putSerializable under KEY_OPTIONS, which is the key mOptions is
     * injected from.
     */
    public static StartOptionsOldFragment newInstance(ArrayList<Option> options) {
        Bundle args = new Bundle();
        args.putSerializable(KEY_OPTIONS, options);
        StartOptionsOldFragment instance = new StartOptionsOldFragment();
        instance.setArguments(args);
        return instance;
    }

    /**
     * Add if not exist, and then return fragment
     */
    public static StartOptionsOldFragment add(AnLibActivity activity, ArrayList<Option> options, int containerId) {
        // If a fragment with TAG already exists, it is returned as is and the options passed in
        // are ignored.
        StartOptionsOldFragment fragment;
        if (!activity.hasFragment(TAG)) {
            fragment = StartOptionsOldFragment.newInstance(options);
            activity.addFragment(TAG, fragment, containerId);
            // Runs the add at once, so the fragment is attached before the caller gets it back.
            activity.getSupportFragmentManager().executePendingTransactions();
        } else {
            fragment = (StartOptionsOldFragment) activity.findFragment(TAG);
        }

        return fragment;
    }

    /**
     * Add or replace, and then return fragment
     */
    public static StartOptionsOldFragment replace(AnLibActivity activity, ArrayList<Option> options, int containerId) {
        // Always builds a new instance, so the new options replace any earlier list.
        StartOptionsOldFragment fragment = StartOptionsOldFragment.newInstance(options);
        if (!activity.hasFragment(TAG)) {
            activity.addFragment(TAG, fragment, containerId);
            activity.getSupportFragmentManager().executePendingTransactions();
        } else {
            final FragmentManager fragmentManager = activity.getSupportFragmentManager();
            // commitAllowingStateLoss lets the replace go through even after the activity state
            // has been saved.
            fragmentManager.beginTransaction().replace(containerId, fragment, TAG).commitAllowingStateLoss();
            activity.getSupportFragmentManager().executePendingTransactions();
        }
        return fragment;
    }

    @Override
    protected int onCreateView(Bundle savedInstanceState) {
        return R.layout.fragment_start_options_old;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Adds the buttons in list order, so the first option ends up at the top of the container.
        for (Option option : mOptions) {
            addOption(view, option);
        }
        // Returning true consumes every touch on the root view, so touches on empty areas do not
        // reach views underneath the fragment.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    public void addOption(View view, Option option) {
        // Inflates a new item view for each option and appends it to mMainContainer.
        final View button = InflateUtils.inflate(view.getContext(), R.layout.item_start_options);
        final TextView buttonText = (TextView) button.findViewById(R.id.item_start_options_button);
        buttonText.setText(view.getContext().getString(option.getResId()));
        // The Option is stored as the tag so that onClick can recover it without a separate
        // lookup.
        buttonText.setTag(option);
        buttonText.setOnClickListener(this);

        mMainContainer.addView(button);
    }

    @Override
    public void onClick(View v) {
        // If the activity does not implement OptionListener, the click is dropped.
        final OptionListener optionListener = getListener();
        if (optionListener != null) {
            optionListener.onOptionSelected((Option) v.getTag());
        }
    }

    private OptionListener getListener() {
        //noinspection SimplifiableIfStatement
        if (getAnLibActivity() == null || !(getAnLibActivity() instanceof OptionListener)) {
            return null;
        } else {
            return (OptionListener) getAnLibActivity();
        }
    }
}

/*
 * Shows two or three selectable options plus an info button and a title block, choosing the layout
 * by how many options it was given. The options and info type travel in the argument bundle built
 * by newInstance(), under the keys the two annotated fields name. add() and replace() install it
 * in a container under one tag. Tapping an option, unless TouchLocker is locked, clears its
 * pressed look and, after DELAY_MILLIS, passes the option to the host activity if that activity
 * implements OptionListener.
 */
package com.beldenex.timemachine.audio;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import ch.cyvitec.zeitmaschine.R;

import com.arellomobile.android.anlibsupport.app.AnLibActivity;
import com.arellomobile.android.anlibsupport.app.AnLibFragment;
import com.arellomobile.android.anlibsupport.inject.InjectArgument;
import com.beldenex.timemachine.ui.helpers.TypeFacer;
import com.beldenex.timemachine.utils.TouchLocker;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class StartOptionsFragment extends AnLibFragment
        implements View.OnClickListener {
  public static final String KEY_INFO_TYPE = "StartOptionsFragment.key_INFO_TYPE";
  private static final String KEY_OPTIONS = "StartOptionsFragment.key_OPTIONS";
  private static final String TAG = "StartOptionsFragment";

  /**
   * 300 ms; toMillis on a millisecond value returns it unchanged.
   */
  public static final long DELAY_MILLIS = TimeUnit.MILLISECONDS.toMillis(300);

  /**
   * The annotation keys match those newInstance() writes; the code here never assigns these fields
   * itself.
   */
  @InjectArgument(KEY_OPTIONS)
  private ArrayList<Option> mOptions;
  @InjectArgument(KEY_INFO_TYPE)
  private InfoActivity.InfoType mInfoType;

  /**
   * Both values go in as Serializable, so the options and the info type must be serializable for
   * the arguments to be saved.
   */
  public static StartOptionsFragment newInstance(ArrayList<Option> options,
      InfoActivity.InfoType infoType) {
    final Bundle bundle = new Bundle();
    bundle.putSerializable(KEY_OPTIONS, options);
    bundle.putSerializable(KEY_INFO_TYPE, infoType);
    StartOptionsFragment fragment = new StartOptionsFragment();
    fragment.setArguments(bundle);
    return fragment;
  }

  public static StartOptionsFragment add(AnLibActivity activity,
      ArrayList<Option> options, int containerId, InfoActivity.InfoType infoType) {
    StartOptionsFragment fragment;
    // An existing fragment under TAG is returned as is, and the options and info type passed here
    // are then not used.
    if (!activity.hasFragment(TAG)) {
      fragment = newInstance(options, infoType);
      activity.addFragment(TAG, fragment, containerId);
      // executePendingTransactions() runs the add at once, so the fragment is attached when this
      // returns.
      activity.getSupportFragmentManager().executePendingTransactions();
    } else {
      fragment = (StartOptionsFragment) activity.findFragment(TAG);
    }
    return fragment;
  }

  public static StartOptionsFragment replace(AnLibActivity activity,
      ArrayList<Option> options, int containerId, InfoActivity.InfoType infoType) {
    // Always builds a new fragment, so the new options take effect even when one is already shown.
    StartOptionsFragment newFragment = newInstance(options, infoType);
    if (!activity.hasFragment(TAG)) {
      activity.addFragment(TAG, newFragment, containerId);
      activity.getSupportFragmentManager().executePendingTransactions();
    } else {
      FragmentManager fragmentManager = activity.getSupportFragmentManager();
      // commitAllowingStateLoss() lets the replace go through after state is saved, at the risk of
      // it being lost on restore.
      fragmentManager.beginTransaction()
          .replace(containerId, newFragment, TAG)
          .commitAllowingStateLoss();
      activity.getSupportFragmentManager().executePendingTransactions();
    }
    return newFragment;
  }

  @Override
  protected int onCreateView(Bundle bundle) {
    int layout;
    // Returns a layout resource id, not a view; option counts other than 2 or 3 throw here.
    switch (mOptions.size()) {
      case 2:
        layout = R.layout.layout_projection_x_2;
        break;
      case 3:
        layout = R.layout.layout_projection_x_3;
        break;
      default:
        throw new IllegalArgumentException("There is no layout for " + mOptions.size() + " options");
    }
    return layout;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Mirrors the count check in onCreateView(); options map in list order to the top, middle and
    // bottom buttons.
    switch (mOptions.size()) {
      case 2:
        initOptionsX2(view);
        break;
      case 3:
        initOptionsX3(view);
        break;
      default:
        throw new IllegalArgumentException("There is no layout for " + mOptions.size() + " options");
    }
    // Both layouts must contain the info button and the title and subtitle texts.
    initCommonViews(view);
  }

  private void initCommonViews(View parent) {
    parent.findViewById(R.id.layout_projection_common_button_info).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Opens the info screen for the info type given at creation.
        InfoActivity.startActivity(getActivity(), mInfoType);
      }
    });
    TextView title = ((TextView)parent.findViewById(R.id.layout_projection_common_text_title));
    TextView subtitle = ((TextView)parent.findViewById(R.id.layout_projection_common_text_subtitle));
    TypeFacer.apply(title, TypeFacer.TypefaceStyle.ITALIC);
    TypeFacer.apply(subtitle, TypeFacer.TypefaceStyle.ITALIC);
  }

  private void initOptionsX3(View container) {
    View contentButtonTop = container.findViewById(R.id.layout_projection_x_3_button_top);
    View contentButtonMiddle = container.findViewById(R.id.layout_projection_x_3_button_middle);
    View contentButtonBottom = container.findViewById(R.id.layout_projection_x_3_button_bottom);

    TextView contentTextTop = (TextView) container.findViewById(R.id.layout_projection_x_3_button_top_text);
    TextView contentTextMiddle = (TextView) container.findViewById(R.id.layout_projection_x_3_button_middle_text);
    TextView contentTextBottom = (TextView) container.findViewById(R.id.layout_projection_x_3_button_bottom_text);

    initOption(contentButtonTop, contentTextTop, mOptions.get(0));
    initOption(contentButtonMiddle, contentTextMiddle, mOptions.get(1));
    initOption(contentButtonBottom, contentTextBottom, mOptions.get(2));
  }

  /**
   * Wires one button to one option: click handling, pressed state mirrored onto its label, and the
   * label text from the option's string resource.
   */
  private void initOption(View view, final TextView text, final Option option) {
    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // While TouchLocker reports locked, the click is dropped.
        if (!TouchLocker.get().isLocked()) {
          text.setPressed(false);
          // The Handler uses the clicking thread's looper; the listener is looked up when the
          // delay ends, not at click time, so a missing or non-implementing host gets nothing.
          new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
              OptionListener listener = getListener();
              if (listener != null) {
                listener.onOptionSelected(option);
              }
            }
          }, DELAY_MILLIS);
        }
      }
    });
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent motionEvent) {
        // Copies the container's pressed state onto its label as the touch goes down and up.
        switch(motionEvent.getAction()) {
          case MotionEvent.ACTION_DOWN:
            text.setPressed(true);
            break;
          case MotionEvent.ACTION_UP:
          case MotionEvent.ACTION_CANCEL:
            text.setPressed(false);
            break;
        }
        // Returning false leaves the event to the view, so its click listener still fires.
        return false;
      }
    });
    text.setText(getString(option.getResId()));
  }

  private void initOptionsX2(View container) {
    View contentButtonTop = container.findViewById(R.id.layout_projection_x_2_button_top);
    View contentButtonBottom = container.findViewById(R.id.layout_projection_x_2_button_bottom);

    TextView contentTextTop = (TextView) container.findViewById(R.id.layout_projection_x_2_button_top_text);
    TextView contentTextBottom = (TextView) container.findViewById(R.id.layout_projection_x_2_button_bottom_text);

    initOption(contentButtonTop, contentTextTop, mOptions.get(0));
    initOption(contentButtonBottom, contentTextBottom, mOptions.get(1));
  }

  /**
   * Reads the option from the clicked view's tag, so any view routed here must carry an Option
   * tag.
   */
  @Override
  public void onClick(View view) {
    OptionListener listener = getListener();
    if (listener != null) {
      listener.onOptionSelected((Option) view.getTag());
    }
  }

  /**
   * Returns the host activity only when it implements OptionListener, else null.
   */
  private OptionListener getListener() {
    OptionListener result = null;
    if (getAnLibActivity() != null && getAnLibActivity() instanceof OptionListener) {
      result = (OptionListener) getAnLibActivity();
    }
    return result;
  }

  public interface OptionListener {
    void onOptionSelected(Option option);
  }
}

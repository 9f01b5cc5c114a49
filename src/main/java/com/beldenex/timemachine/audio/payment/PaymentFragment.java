/*
 * Runs in-app purchase of the full version from a retained fragment: onCreate initializes
 * PlayPurchaseManager, showDialog offers the purchase, and the billing callbacks update
 * mStateBill. That state tells a later onInited whether to query status again or resume a
 * purchase, and sends a buy request to an external store page once billing proved unsupported.
 * Status results and the dialog's decline path go to the host activity as
 * PurchaseFragmentListener.
 */
package com.beldenex.timemachine.audio.payment;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.arellomobile.android.anlibsupport.app.AnLibActivity;
import com.arellomobile.android.anlibsupport.app.AnLibDialogFragment;
import com.arellomobile.android.anlibsupport.app.AnLibFragment;
import com.arellomobile.android.anlibsupport.app.DialogEvent;

import org.ffmpeg.android.R;

public class PaymentFragment extends AnLibFragment implements BillingListener, AnLibDialogFragment.OnDialogEventListener, IPaymentFragment {

    public static final String ARG_CHOOSE_NAME = "argChooseName";
    private static final String ARG_FILE_NAME = "argFilePath";
    public static final String ZEITMASCHINE_TV_APPSTORE = "http://www.timeapp.example/appstore";
    private static final String FRAGMENT_PAYMENT = "fragmentPayment";
    private static final String TAG_DIALOG_BUY_FULL_VERSION = "dialogBuyFullVersion";
    /**
     * NONE only until onCreate; ERROR is set solely when initialization fails with
     * BillingNotSupportedException.
     */
    private BillState mStateBill = BillState.NONE;

    /**
     * Same add-or-find scheme as NoPaymentFragment; executePendingTransactions commits the add at
     * once so the next tag lookup finds it.
     */
    static PaymentFragment add(AnLibActivity activity) {
        PaymentFragment paymentFragment;
        if (!activity.hasFragment(FRAGMENT_PAYMENT)) {
            paymentFragment = new PaymentFragment();
            activity.addFragment(FRAGMENT_PAYMENT, paymentFragment);
            activity.getSupportFragmentManager().executePendingTransactions();
        } else {
            paymentFragment = (PaymentFragment) activity.findFragment(FRAGMENT_PAYMENT);
        }
        return paymentFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained across configuration changes, so mStateBill is not reset when the activity is
        // recreated.
        setRetainInstance(true);
        mStateBill = BillState.WAIT_STATUS;
        PlayPurchaseManager.init(getAnLibActivity(), this);
    }

    @Override
    public void onDialogEvent(AnLibDialogFragment dialogFragment, DialogEvent event) {
        // Only the buy-full-version dialog is handled; its arguments carry the file name and
        // choose-name flag set in showDialog.
        if (dialogFragment.getTag().equals(TAG_DIALOG_BUY_FULL_VERSION)) {
            switch (event.getAction()) {
                // The -4 action shares the decline path: if the dialog was opened with chooseName,
                // the activity's name dialog is started with the stored file name.
                case -4:
                case DialogInterface.BUTTON_NEGATIVE:
                    boolean chooseName = dialogFragment.getArguments().getBoolean(ARG_CHOOSE_NAME);
                    if (chooseName) {
                        String name = dialogFragment.getArguments().getString(ARG_FILE_NAME);
                        if (getListener() != null) {
                            getListener().initNameDialog(name);
                        }
                    }
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    startBuying();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The cast fails with ClassCastException unless the host activity implements
     * PurchaseFragmentListener.
     */
    private PurchaseFragmentListener getListener() {
        return (PurchaseFragmentListener) getAnLibActivity();
    }

    @Override
    public void showDialog(String name, boolean chooseName) {
        if (!PlayPurchaseManager.isPurchased(getAnLibActivity()) && getDialogFactory() != null) {
            AnLibDialogFragment dialog = getDialogFactory().createDialog(
                    getString(R.string.app_name),
                    getString(ch.cyvitec.zeitmaschine.R.string.dialog_buy_full_msg),
                    getString(ch.cyvitec.zeitmaschine.R.string.dialog_buy_full_postive),
                    getString(ch.cyvitec.zeitmaschine.R.string.dialog_buy_full_negative));
            dialog.getArguments().putString(ARG_FILE_NAME, name);
            dialog.getArguments().putBoolean(ARG_CHOOSE_NAME, chooseName);
            // Routes the dialog's button events back to this fragment's onDialogEvent by its tag.
            dialog.setEventTargetFragment(getTag());
            dialog.show(getFragmentManager(), TAG_DIALOG_BUY_FULL_VERSION);
        }
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data, AnLibActivity activity) {
        // Hands every result to the purchase manager with this fragment as listener and returns
        // the manager's boolean unchanged.
        return PlayPurchaseManager.handleActivityResult(requestCode, resultCode, data, this);
    }

    private void startBuying() {
        // WAIT_BUYING is set before buy so that a later onInited re-issues the purchase rather
        // than a status query.
        if (mStateBill != BillState.ERROR) {
            mStateBill = BillState.WAIT_BUYING;
            PlayPurchaseManager.buy(getAnLibActivity(), this);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ZEITMASCHINE_TV_APPSTORE));
            startActivity(intent);
        }
    }

    @Override
    public void onStatusGot(boolean isSupported, boolean isBought) {
        if (getListener() != null) {
            getListener().onStatusGot(isSupported, isBought);
        }
    }

    @Override
    public void onPaid() {
        onStatusGot(true, true);
    }

    @Override
    public void onInited() {
        // After an ERROR the state goes back to WAIT_STATUS, so the next check also calls init;
        // for WAIT_BUYING the pending purchase is resumed.
        if (mStateBill == BillState.ERROR) {
            mStateBill = BillState.WAIT_STATUS;
            PlayPurchaseManager.init(getAnLibActivity(), this);
        }
        if (mStateBill == BillState.WAIT_STATUS) {
            PlayPurchaseManager.init(getAnLibActivity(), this);

        } else if (mStateBill == BillState.WAIT_BUYING) {
            PlayPurchaseManager.buy(getAnLibActivity(), this);
        }
    }

    @Override
    public void onInitError(final BillingException ex) {
        // Unsupported billing is final, and later buy requests go to the store page; any other
        // init error resets to WAIT_STATUS and calls reinit.
        if (ex instanceof BillingNotSupportedException) {
            mStateBill = BillState.ERROR;
        } else {
            mStateBill = BillState.WAIT_STATUS;
            PlayPurchaseManager.reinit(getAnLibActivity(), this);
        }
    }

    @Override
    public void onBuyError() {
    }

    @Override
    public void onGetStatusError() {
        // A failed status query returns to WAIT_STATUS and reinitializes, so a later onInited
        // queries again.
        mStateBill = BillState.WAIT_STATUS;
        PlayPurchaseManager.reinit(getAnLibActivity(), this);
    }

    /**
     * Tracks what the fragment is waiting for between asynchronous billing callbacks.
     */
    private enum BillState {
        NONE,
        ERROR,
        WAIT_STATUS,
        WAIT_BUYING
    }
}

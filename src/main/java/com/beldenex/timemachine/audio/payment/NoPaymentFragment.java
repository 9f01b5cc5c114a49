/*
 * Payment fragment for the variant that needs no purchase: it attaches once to the activity under
 * a fixed tag and then ignores every request.
 */
package com.beldenex.timemachine.audio.payment;

import android.content.Intent;

import com.arellomobile.android.anlibsupport.app.AnLibActivity;
import com.arellomobile.android.anlibsupport.app.AnLibFragment;

public class NoPaymentFragment extends AnLibFragment implements IPaymentFragment {

    private static final String FRAGMENT_PAYMENT = "fragmentNoPayment";

    /**
     * Reuses the fragment already registered under the tag, or adds a new one and runs pending
     * transactions at once so later findFragment calls see it.
     */
    static NoPaymentFragment add(AnLibActivity activity) {
        NoPaymentFragment paymentFragment;
        if (!activity.hasFragment(FRAGMENT_PAYMENT)) {
            paymentFragment = new NoPaymentFragment();
            activity.addFragment(FRAGMENT_PAYMENT, paymentFragment);
            activity.getSupportFragmentManager().executePendingTransactions();
        } else {
            paymentFragment = (NoPaymentFragment) activity.findFragment(FRAGMENT_PAYMENT);
        }
        return paymentFragment;
    }

    @Override
    public void showDialog(String fileName, boolean chooseName) {
        // do nothing
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data, AnLibActivity activity) {
        return false;
    }
}

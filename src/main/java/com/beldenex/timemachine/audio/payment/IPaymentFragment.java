/*
 * Contract of the payment fragments PaymentFactory returns: show the purchase prompt and pass on
 * activity results.
 */
package com.beldenex.timemachine.audio.payment;

import android.content.Intent;

import com.arellomobile.android.anlibsupport.app.AnLibActivity;

public interface IPaymentFragment {

    void showDialog(String fileName, boolean chooseName);

    boolean handleActivityResult(int requestCode, int resultCode, Intent data, AnLibActivity activity);

}

/*
 * Callbacks for billing initialization, purchase and status-query outcomes, which PaymentFragment
 * implements.
 */
package com.beldenex.timemachine.audio.payment;

interface BillingListener{

    void onPaid();

    void onInited();

    void onInitError(BillingException ex);

    void onBuyError();

    void onGetStatusError();

    void onStatusGot(boolean isSupported, boolean isBought);
}

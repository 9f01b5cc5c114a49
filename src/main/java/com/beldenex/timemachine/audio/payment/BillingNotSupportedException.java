/*
 * Subtype of BillingException whose type alone carries meaning: PaymentFragment.onInitError checks
 * for it with instanceof and then stops retrying, entering its ERROR state instead of
 * reinitializing.
 */
package com.beldenex.timemachine.audio.payment;

class BillingNotSupportedException extends BillingException {

    private static final long serialVersionUID = 1L;

    public BillingNotSupportedException() {
    }

    public BillingNotSupportedException(final String detailMessage, final Throwable throwable) {
        super(detailMessage, throwable);
    }

    public BillingNotSupportedException(final String detailMessage) {
        super(detailMessage);
    }

    public BillingNotSupportedException(final Throwable throwable) {
        super(throwable);
    }

}

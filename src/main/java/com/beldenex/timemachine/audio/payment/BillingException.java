/*
 * Checked exception type for billing failures; its constructors only pass message and cause on to
 * Exception, and a subclass marks the not-supported case.
 */
package com.beldenex.timemachine.audio.payment;

class BillingException extends Exception {

    private static final long serialVersionUID = 1L;

    public BillingException() {
    }

    public BillingException(final String detailMessage, final Throwable throwable) {
        super(detailMessage, throwable);
    }

    public BillingException(final String detailMessage) {
        super(detailMessage);
    }

    public BillingException(final Throwable throwable) {
        super(throwable);
    }

}

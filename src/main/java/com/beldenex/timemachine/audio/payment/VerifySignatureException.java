/*
 * A BillingException subtype that adds no state. Each of its four constructors passes its
 * arguments unchanged to the matching superclass constructor.
 */
package com.beldenex.timemachine.audio.payment;

class VerifySignatureException extends BillingException {

    private static final long serialVersionUID = 1L;

    public VerifySignatureException() {
        super();
    }

    public VerifySignatureException(String message, Throwable cause) {
        super(message, cause);
    }

    public VerifySignatureException(String detailMessage) {
        super(detailMessage);
    }

    public VerifySignatureException(Throwable e) {
        super(e);
    }

}

/*
 * Unchecked exception whose four constructors only pass message and cause on to RuntimeException.
 */
package com.beldenex.timemachine.audio;

public class DecodeException extends RuntimeException {
    public DecodeException() {
    }

    public DecodeException(String detailMessage) {
        super(detailMessage);
    }

    public DecodeException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public DecodeException(Throwable throwable) {
        super(throwable);
    }
}

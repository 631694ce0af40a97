/*
 * Unchecked exception that SmsServerUtils throws when the SMS server answers with status 422,
 * carrying the user-facing error text.
 */
package com.belneza.RADialer.sms;

public class SmsServerValidationException extends RuntimeException {

    /**
     * Fixed serialization ID for this Serializable exception type.
     */
    private static final long serialVersionUID = 2874241678855745454L;

    public SmsServerValidationException() {
        super();
    }

    public SmsServerValidationException(String detailMessage) {
        super(detailMessage);
    }

    public SmsServerValidationException(Throwable throwable) {
        super(throwable);
    }

    public SmsServerValidationException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}

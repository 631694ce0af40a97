/*
 * Unchecked exception for failed SMS server authentication; each constructor only passes its
 * message and cause on to RuntimeException.
 */
package com.belneza.RADialer.sms;

public class SmsServerAuthenticationException extends RuntimeException {

    /**
     * Fixed serial version, so serialised instances stay compatible.
     */
    private static final long serialVersionUID = 4328703966195668342L;

    public SmsServerAuthenticationException()
    {
    }

    public SmsServerAuthenticationException(final String detailMessage, final Throwable throwable)
    {
        super(detailMessage, throwable);
    }

    public SmsServerAuthenticationException(final String detailMessage)
    {
        super(detailMessage);
    }

    public SmsServerAuthenticationException(final Throwable throwable)
    {
        super(throwable);
    }
}

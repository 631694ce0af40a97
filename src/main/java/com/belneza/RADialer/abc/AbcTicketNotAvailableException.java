package com.belneza.RADialer.abc;

/**
 * Thrown to indicate that ABC authentication ticket is not available.
 */
public class AbcTicketNotAvailableException extends RuntimeException {
    /**
     * RuntimeException is Serializable, so this pins the stream version.
     */
    private static final long serialVersionUID = 1L;
}

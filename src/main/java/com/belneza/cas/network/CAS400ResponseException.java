/*
 * Signals an HTTP 400 reply; catch blocks for invalid-credentials exceptions also receive it.
 */
package com.belneza.cas.network;

public class CAS400ResponseException extends InvalidCASCredentialsException 
{    
    public CAS400ResponseException()
    {
        super("HTTP error: 400 Bad Request");
    }
    
    public CAS400ResponseException(String msg)
    {
        super(msg);
    }
}

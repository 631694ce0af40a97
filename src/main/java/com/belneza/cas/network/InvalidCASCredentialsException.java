/*
 * An unchecked failure for a rejected login; the protected constructor lets subtypes supply their
 * own message.
 */
package com.belneza.cas.network;

public class InvalidCASCredentialsException extends CASException 
{    
    public InvalidCASCredentialsException()
    {
        super("BelneZa Communicator login failed: invalid username/password.");
    }
    
    protected InvalidCASCredentialsException(String msg)
    {
        super(msg);
    }
}

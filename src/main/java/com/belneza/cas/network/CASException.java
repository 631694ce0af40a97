/*
 * An unchecked exception for CAS and SessionManager failures that keeps its own cause and two
 * optional numeric codes. The cause is stored in a private field and returned by the overridden
 * getCause, not passed to the superclass. toString appends the cause and any nonzero code, so zero
 * means unset.
 */
package com.belneza.cas.network;

public class CASException extends RuntimeException
{
    private Throwable cause;
	private long errorCode;
	private long responseCode;

    
    public CASException(String message)
    {
        super(message);
    }
    
    public CASException(String message, Throwable t)
    {
        super(message);
        cause = t;
    }
    
    public CASException(Throwable t)
    {
        // Uses the cause's message, or its toString when the message is null, so the message is
        // never null.
        super(t.getMessage() != null ? t.getMessage() : t.toString());
        cause = t;
    }
    
    @Override
    public Throwable getCause()
    {       
        return cause;
    }

    /**
     * @return the errorCode
     */
    public long getErrorCode() 
    {
        return errorCode;
    }

    /**
     * @param errorCode the errorCode to set
     */
    public void setErrorCode(long errorCode) 
    {
        this.errorCode = errorCode;
    }

    /**
     * @return the responseCode
     */
    public long getResponseCode() 
    {
        return responseCode;
    }

    /**
     * @param responseCode the responseCode to set
     */
    public void setResponseCode(long responseCode) 
    {
        this.responseCode = responseCode;
    }
    
    @Override
    public String toString()
    {
        String result = super.toString();
        if (cause != null)
        {
            result += ", Cause: "+cause.toString();
        }
        if (errorCode != 0)
        {
            result += ", errorCode: "+errorCode;
        }
        if (responseCode != 0)
        {
            result += ", responseCode: "+responseCode;
        }
        return result;
    }
    
}

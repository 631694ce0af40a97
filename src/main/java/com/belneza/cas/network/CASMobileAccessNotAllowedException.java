package com.belneza.cas.network;

public class CASMobileAccessNotAllowedException extends CASException 
{     
    public final static String DEFAULT_MESSAGE = "User not enabled for mobile Communicator access.";
    
    boolean unexpected = false;
    
    public CASMobileAccessNotAllowedException()
    {   // Thrown if user doesn't have mobile access.
        super(DEFAULT_MESSAGE);
    }
    
    public CASMobileAccessNotAllowedException(String msg)
    {   // Only throw when unable to check if user has mobile access
        super("Failed to validate mobile Communicator access. "+msg);
        unexpected = true;
    }
    
    public CASMobileAccessNotAllowedException(Throwable t)
    {   // Only throw when unable to check if user has mobile access
        super("Failed to validate mobile Communicator access. "+(t.getMessage() != null ? t.getMessage() : t.toString()), t);
        unexpected = true;
    }
    
    public boolean isUnexpected() {
        return unexpected;
    }
}

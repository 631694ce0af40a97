/*
 * Holds the result of a ticket request as an int code and a ticket string, both read through
 * getters. The constants name codes 0 to 17 that the code can be compared against.
 */
package com.belneza.RADialer.jni.transmgr;

public class AbcTicketRsp {
    public final static int CasReturnCode_Ok                = 0;
    public final static int CasReturnCode_InvalidServer     = 1;
    public final static int CasReturnCode_InvalidConfig     = 2;
    public final static int CasReturnCode_InvalidSession    = 3;
    public final static int CasReturnCode_InvalidAction     = 4;
    public final static int CasReturnCode_AuthFail          = 5;
    public final static int CasReturnCode_CasLoginFail      = 6;
    public final static int CasReturnCode_CasProcessFail    = 7;
    public final static int CasReturnCode_Unknown           = 8;
    public final static int CasReturnCode_TicketExpired     = 9;
    public final static int CasReturnCode_Accepted          = 10;
    public final static int CasReturnCode_InProgress        = 11;
    public final static int CasReturnCode_NeedCredential    = 12;
    public final static int CasReturnCode_HttpProcessFail   = 13;
    public final static int CasReturnCode_InvalidTicket     = 14;
    public final static int CasReturnCode_UnknownService    = 15;
    public final static int CasReturnCode_UnavailalbeService= 16;
    public final static int CasReturnCode_PasswordExpired   = 17;

    /**
     * The constructor sets this to -1, which is outside the 0 to 17 range of the constants, so -1
     * means no code has been set.
     */
    int         code;
    /**
     * Null until setTicket is called, and nothing ties it to the code, so check the code before
     * reading it.
     */
    String      ticket;
    

    AbcTicketRsp() {
        setCode(-1);
    }

    public void setCode(int  s) {
        code = s;
    }

    public int getCode() {
        return code;
    }

    public void setTicket(String b) {
    	ticket = b;
    }
    
    public String getTicket() {
        return ticket;
    }
}

/*
 * Stores one directory user's identity and phone details as nullable strings filled through
 * setters. getPhoneLabel maps a dialed number back to a localized label naming which of this
 * user's numbers it is.
 */
package com.belneza.RADialer.jni.transmgr;

import android.content.Context;

import com.belneza.RADialer.R;

/*
 * class representing a DirectoryUserEntry
 */
public class DirectoryUserEntry {
    private String  m_userId;
    private String  m_fullName;
    private String  m_dirNum;
    private String  m_enterpriseNum;
    private String  m_email;
    private String  m_imAddress;
    private String  m_cellNum;
    private String  m_homeNum;

    public void setUserId(String st) {
        m_userId = st;
    }

    public void setFullName(String st) {
        m_fullName = st;
    }
    
    public void setDirNum(String st) {
        m_dirNum = st;
    }
    
    public void setEnterpriseNum(String st) {
        m_enterpriseNum = st;
    }
    
    public void setEmail(String st) {
        m_email = st;
    }
    
    public void setImAddress(String st) {
        m_imAddress = st;
    }
    
    public void setCellNum(String st) {
        m_cellNum = st;
    }
    
    public void setHomeNum(String st) {
        m_homeNum = st;
    }
    
    public String getUserId() {
        return m_userId;
    }

    public String getFullName() {
        return m_fullName;
    }
    
    public String getDirNum() {
        return m_dirNum;
    }
    
    public String getEnterpriseNum() {
        return m_enterpriseNum;
    }
    
    public String getEmail() {
        return m_email;
    }
    
    public String getImAddress() {
        return m_imAddress;
    }
    
    public String getCellNum() {
        return m_cellNum;
    }
    
    public String getHomeNum() {
        return m_homeNum;
    }
    
    /**
     * Compares number with exact String.equals against the extension, enterprise, cell and home
     * numbers, in that order, and returns the label for the first match. Null fields are skipped,
     * and a null number matches nothing. Example: with m_dirNum and m_cellNum both "1234", the
     * number "1234" gets call_ext because the extension is checked first, while "12 34" gets the
     * custom label.
     */
    public String getPhoneLabel(Context context, String number) {
    	String phoneLabel;
    	if (m_dirNum != null && m_dirNum.equals(number)) {
			phoneLabel = context.getString(R.string.call_ext);
		}
		else if (m_enterpriseNum != null && m_enterpriseNum.equals(number)) {
			phoneLabel = context.getString(R.string.call_work);
		}
		else if (m_cellNum != null && m_cellNum.equals(number)) {
			phoneLabel = context.getString(R.string.call_cell);
		}
		else if (m_homeNum != null && m_homeNum.equals(number)) {
			phoneLabel = context.getString(R.string.call_home);
		}
		else {
			// Reached when no stored number equals the input, including when every field is null.
			phoneLabel = context.getString(R.string.custom);
		}
    	
    	return phoneLabel;
    }
}

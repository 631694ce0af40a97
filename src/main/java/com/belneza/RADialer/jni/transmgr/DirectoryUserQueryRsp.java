/*
 * Collects the results of a directory query as a list of DirectoryUserEntry objects, on top of the
 * status and reason inherited from AxSoapResponse.
 */
package com.belneza.RADialer.jni.transmgr;

import java.util.ArrayList;

/*
 * class representing the response for a DirectoryUserQueryProxy API
 */
public class DirectoryUserQueryRsp extends AxSoapResponse {

    private ArrayList<DirectoryUserEntry>   m_userList;

    DirectoryUserQueryRsp() {
        m_userList = new ArrayList<DirectoryUserEntry>();
    }

    /**
     * Copies the eight strings into a new entry and appends it through the single-entry overload,
     * so both paths fill the same list.
     */
    public void addDirectoryUserEntry(String m_userId, String m_fullName, String m_dirNum, String m_enterpriseNum, String m_email,
            String m_imAddress, String m_cellNum, String m_homeNum) {

        DirectoryUserEntry entry = new DirectoryUserEntry();
        entry.setUserId(m_userId);
        entry.setFullName(m_fullName);
        entry.setDirNum(m_dirNum);
        entry.setEnterpriseNum(m_enterpriseNum);
        entry.setEmail(m_email);
        entry.setImAddress(m_imAddress);
        entry.setCellNum(m_cellNum);
        entry.setHomeNum(m_homeNum);
        addDirectoryUserEntry(entry);
    }

    public void addDirectoryUserEntry(DirectoryUserEntry entry) {
        m_userList.add(entry);
    }

    /**
     * Returns the live list, so any change a caller makes shows up in this response.
     */
    public ArrayList<DirectoryUserEntry> getUserList() {
        return m_userList;
    }
}

/*
 * Gathers a provisioning reply: HTTP status and reason, local and remote addresses, FQDNs and TCP
 * port, the cell, enterprise and directory numbers, device limits, and a list of device entries.
 * Scalar values are set one at a time. Devices are appended either as ready entries or built from
 * raw fields. Callers read everything back through getters, and getDevList exposes the list
 * itself.
 */
package com.belneza.RADialer.jni.transmgr;

import java.util.ArrayList;

/*
 * class representing RacApp provision response
 */
public class ProvisioningRacAppRsp {

    // Http  
    private int     status = -1;            // http status
	private String  reason = null;          // http status reason

	
	// device list, exposed through getDevList()
    private ArrayList<ProvisioningRacDeviceEntry>             m_devList;

    private String  m_LocalAddr;
    private String  m_LocalFqdn;
    private String  m_RemoteAddr;
    private String  m_RemoteFqdn;
    /**
     * Stays 0 until setRemoteTcpPort is called, so a 0 here means the port was never filled.
     */
    private int     m_RemoteTcpPort;
    private String  m_CellNumber;
    private String  m_EntNum;
    private String  m_DirNum;
	/**
	 * Only stored: no method here compares the size of m_devList against it. It defaults to 0.
	 */
	private int     m_MaxAllowedDeviceCount;
	/**
	 * Defaults to false until setDeviceOverwriteAllowed runs.
	 */
	private boolean  m_isDeviceOverwriteAllowed;

    public void setStatus(int s) {
        status = s;
    }

    public int getStatus() {
        return status;
    }

    public void setStatusReason(String r) {
        reason = r;
    }

    public String getStatusReason() {
        return reason;
    }

    ProvisioningRacAppRsp() {
        m_devList = new ArrayList<ProvisioningRacDeviceEntry>();
    }

    public void setLocalAddr(String r) {
        m_LocalAddr = r;
    }

    public void setLocalFqdn(String r) {
        m_LocalFqdn = r;
    }

    public void setRemoteAddr(String r) {
        m_RemoteAddr = r;
    }

    public void setRemoteFqdn(String r) {
        m_RemoteFqdn = r;
    }

    public void setRemoteTcpPort(int r) {
        m_RemoteTcpPort = r;
    }

    public void setCellNumber(String r) {
        m_CellNumber = r;
    }
    
    public void setEntNum(String r) {
        m_EntNum = r;
    }
    
    public void setDirNum(String r) {
        m_DirNum = r;
    }

	public void setMaxAllowedDeviceCount(int s) {
		m_MaxAllowedDeviceCount = s;
	}

	public void setDeviceOverwriteAllowed(boolean s) {
		m_isDeviceOverwriteAllowed = s;
	}

    /**
     * Builds an entry from the raw fields and delegates to the single-entry overload. The boolean
     * is boxed for setPrimaryDevice, so entries built here never hold a null primary flag.
     */
    public void addDeviceListEntry(String m_devLabel, String m_devId, String m_deviceModelName, String m_romVersion,
            String m_mac, String m_imsi, String m_imei, String m_cellNumber, String m_cellNetwork, boolean m_primaryDev) {
        ProvisioningRacDeviceEntry entry = new ProvisioningRacDeviceEntry();

        entry.setDevLabel(m_devLabel);
        entry.setDevId(m_devId);
        entry.setDeviceModelName(m_deviceModelName);
        entry.setRomVersion(m_romVersion);
        entry.setMac(m_mac);
        entry.setImsi(m_imsi);
        entry.setImei(m_imei);
        entry.setCellNumber(m_cellNumber);
        entry.setCellNetwork(m_cellNetwork);
        entry.setPrimaryDevice(m_primaryDev);

        addDeviceListEntry(entry);
    }


    public void addDeviceListEntry(ProvisioningRacDeviceEntry entry) {
        m_devList.add(entry);
    }

    public String getLocalAddr() {
        return m_LocalAddr;
    }

    public String getLocalFqdn() {
        return m_LocalFqdn;
    }

    public String getRemoteAddr() {
        return m_RemoteAddr;
    }

    public String getRemoteFqdn() {
        return m_RemoteFqdn;
    }

    public int getRemoteTcpPort() {
        return m_RemoteTcpPort;
    }

    public String getCellNumber() {
        return m_CellNumber;
    }
    
    public String getEntNum() {
        return m_EntNum;
    }
    
    public String getDirNum() {
        return m_DirNum;
    }

	public int getMaxAllowedDeviceCount() {
		return m_MaxAllowedDeviceCount;
	}

	public boolean getDeviceOverwriteAllowed() {
		return m_isDeviceOverwriteAllowed;
	}

	/**
	 * Returns the live list, so callers that add or remove entries change this response.
	 */
	public ArrayList<ProvisioningRacDeviceEntry> getDevList() {
        return m_devList;
    }
}

/*
 * Holds one device's identifying strings (label, id, model, ROM version, MAC, IMSI, IMEI, cell
 * number and network) plus a primary flag. Each value is set and read through plain accessors with
 * no validation.
 */
package com.belneza.RADialer.jni.transmgr;

/*
 * class representing a device listed in ProvisioningRacAppRsp
 */
public class ProvisioningRacDeviceEntry {
    
    private String   m_devLabel;
    private String   m_devId;
    private String   m_deviceModelName;
    private String   m_romVersion;
    private String   m_mac;
    private String   m_imsi;
    private String   m_imei;
    private String   m_cellNumber;
    private String   m_cellNetwork;
    /**
     * A boxed Boolean, so it is null until setPrimaryDevice is called; unboxing that null, for
     * example in an if test, throws NullPointerException.
     */
    private Boolean  m_primaryDev;

    public void setDevLabel(String st) {
        m_devLabel = st;
    }

    public void setDevId(String st) {
        m_devId = st;
    }

    public void setDeviceModelName(String st) {
        m_deviceModelName = st;
    }
    
    public void setRomVersion(String st) {
        m_romVersion = st;
    }
    
    public void setMac(String st) {
        m_mac = st;
    }
    
    public void setImsi(String st) {
        m_imsi = st;
    }
    
    public void setImei(String st) {
        m_imei = st;
    }
    
    public void setCellNumber(String st) {
        m_cellNumber = st;
    }
    
    public void setCellNetwork(String st) {
        m_cellNetwork = st;
    }
    
    public void setPrimaryDevice(Boolean st) {
        m_primaryDev = st;
    }
    
    public String getDevLabel() {
        return m_devLabel;
    }

    public String getDevId() {
        return m_devId;
    }
    
    public String getDeviceModelName() {
        return m_deviceModelName;
    }
    
    public String getRomVersion() {
        return m_romVersion;
    }
    
    public String getMac() {
        return m_mac;
    }
    
    public String getImsi() {
        return m_imsi;
    }
    
    public String getImei() {
        return m_imei;
    }
    
    public String getCellNumber() {
        return m_cellNumber;
    }
    
    public String getCellNetwork() {
        return m_cellNetwork;
    }
    
    /**
     * Entries built by ProvisioningRacAppRsp's raw-field addDeviceListEntry always get a non-null
     * value here; entries added directly as objects may not.
     */
    public Boolean getPrimaryDevice() {
        return m_primaryDev;
    }
}

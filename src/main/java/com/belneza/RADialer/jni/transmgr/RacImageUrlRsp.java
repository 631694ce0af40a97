/*
 * Describes an available software image: its version, config version, download URL, update
 * priority and availability flag, on top of the inherited status and reason.
 */
package com.belneza.RADialer.jni.transmgr;

/*
 * class representing a rac image url response from the proxy
 */
public class RacImageUrlRsp extends AxSoapResponse {

    /**
     * Priority codes run from 0 to 5. setUpdatePriority accepts any int, so values outside this
     * range pass through unchanged.
     */
    public static final int RAMP_ProvisioningUpdatePriority__critical = 0;
    public static final int RAMP_ProvisioningUpdatePriority__high = 1;
    public static final int RAMP_ProvisioningUpdatePriority__normal = 2;
    public static final int RAMP_ProvisioningUpdatePriority__low = 3;
    public static final int RAMP_ProvisioningUpdatePriority__none = 4;
    public static final int RAMP_ProvisioningUpdatePriority__unknown = 5;

    private String  m_imageVersion;
    private String  m_configVersion;
    private String  m_imageUrl;
    /**
     * Defaults to 0, the same value as __critical, so an unset priority reads as critical.
     */
    private int     m_updatePriority;
    /**
     * False until setUpdateAvailable is called, and it is set independently of whether m_imageUrl
     * holds a value.
     */
    private boolean     m_updateAvailable;

    public void setImageVersion(String st) {
        m_imageVersion = st;
    }

    public void setConfigVersion(String st) {
        m_configVersion = st;
    }

    public void setImageUrl(String st) {
        m_imageUrl = st;
    }
    
    public void setUpdatePriority(int st) {
        m_updatePriority = st;
    }
    
    public void setUpdateAvailable(boolean st) {
        m_updateAvailable = st;
    }
    
    public String getImageVersion() {
        return m_imageVersion;
    }

    public String getConfigVersion() {
        return m_configVersion;
    }
    
    public String getImageUrl() {
        return m_imageUrl;
    }
    
    public int getUpdatePriority() {
        return m_updatePriority;
    }
    
    public boolean isUpdateAvailable() {
        return m_updateAvailable;
    }
}

package com.belneza.RADialer.cas;

/**
 * Voicemail part of the CAS status.
 */
public class CasVmStatus implements Cloneable {
    /**
     * The DN the server calls to play a voicemail on the phone.
     */
    private String mobileDn;
    private boolean mailboxOnline = false;
    /**
     * An extension-only user has no mobile voicemail; the fields below are then not set.
     */
    private boolean extensionOnlyUser = false;
    /**
     * The mailbox is on an external (SIP) voicemail server.
     */
    private boolean externalVm = false;
    private int unheardVmCount = 0;
    /**
     * Major version of the server; 18 and later stream voicemail to the app.
     */
    private int shorewareMajorVersion = 0;

    public String getMobileDn() {
        return mobileDn;
    }

    public void setMobileDn(String mobileDn) {
        this.mobileDn = mobileDn;
    }

    public boolean isMailboxOnline() {
        return mailboxOnline;
    }

    public void setMailboxOnline(boolean mailboxOnline) {
        this.mailboxOnline = mailboxOnline;
    }

    public boolean isExtensionOnlyUser() {
        return extensionOnlyUser;
    }

    public void setExtensionOnlyUser(boolean extensionOnlyUser) {
        this.extensionOnlyUser = extensionOnlyUser;
    }

    public boolean isExternalVm() {
        return externalVm;
    }

    public void setExternalVm(boolean externalVm) {
        this.externalVm = externalVm;
    }

    public int getUnheardVmCount() {
        return unheardVmCount;
    }

    public void setUnheardVmCount(int unheardVmCount) {
        this.unheardVmCount = unheardVmCount;
    }

    public int getShorewareMajorVersion() {
        return shorewareMajorVersion;
    }

    public void setShorewareMajorVersion(int shorewareMajorVersion) {
        this.shorewareMajorVersion = shorewareMajorVersion;
    }

    @Override
    public CasVmStatus clone() {
        try {
            return (CasVmStatus) super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen, the class is Cloneable.
            throw new AssertionError(e);
        }
    }
}

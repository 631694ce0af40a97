package com.belneza.RADialer.cas;

/**
 * Call handling mode (ring mode) part of the CAS status.
 */
public class CasChmStatus implements Cloneable {
    /**
     * Whether the user may change the mode.
     */
    private boolean chmEnabled = false;
    /**
     * The mode as the server numbers it: 0 standard, 1 in a meeting, 2 out of office, 3 extended
     * absence, 4 custom.
     */
    private int chmMode = 0;

    public boolean isChmEnabled() {
        return chmEnabled;
    }

    public void setChmEnabled(boolean chmEnabled) {
        this.chmEnabled = chmEnabled;
    }

    public int getChmMode() {
        return chmMode;
    }

    public void setChmMode(int chmMode) {
        this.chmMode = chmMode;
    }

    @Override
    public CasChmStatus clone() {
        try {
            return (CasChmStatus) super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen, the class is Cloneable.
            throw new AssertionError(e);
        }
    }
}

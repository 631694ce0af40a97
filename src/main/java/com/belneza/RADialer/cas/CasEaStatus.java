package com.belneza.RADialer.cas;

import java.util.Vector;

/**
 * External assignment part of the CAS status: whether the user's calls ring an external number
 * instead of the desk phone, and the numbers to choose from.
 */
public class CasEaStatus implements Cloneable {
    /**
     * Whether the site lets the user assign an external number.
     */
    private boolean allowed = false;
    /**
     * The user's primary number (extension).
     */
    private String primaryNumber;
    /**
     * Hashtables with "name", "number" and "displayNumber"; the one in use comes first.
     */
    private Vector eaValues;
    private boolean useExternalAssignment = false;

    public void setAllowed(boolean allowed) {
        this.allowed = allowed;
    }

    public String getPrimaryNumber() {
        return primaryNumber;
    }

    public void setPrimaryNumber(String primaryNumber) {
        this.primaryNumber = primaryNumber;
    }

    /**
     * Returns the stored Vector itself, not a copy: CasManager updates it in place.
     */
    public Vector getEaValues() {
        return eaValues;
    }

    public void setEaValues(Vector eaValues) {
        this.eaValues = eaValues;
    }

    public boolean getUseExternalAssignment() {
        return useExternalAssignment;
    }

    public void setUseExternalAssignment(boolean useExternalAssignment) {
        this.useExternalAssignment = useExternalAssignment;
    }

    /**
     * The copy has its own Vector, holding the same Hashtables.
     */
    @Override
    public CasEaStatus clone() {
        try {
            CasEaStatus copy = (CasEaStatus) super.clone();
            if (eaValues != null) {
                copy.eaValues = new Vector(eaValues);
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            // Cannot happen, the class is Cloneable.
            throw new AssertionError(e);
        }
    }
}

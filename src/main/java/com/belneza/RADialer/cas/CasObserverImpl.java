/*
 * Lets a class react to a few Communicator status events without writing the rest: each method
 * here returns at once and does nothing, so any event a subclass does not override is dropped.
 */
package com.belneza.RADialer.cas;

import com.belneza.cas.network.CASException;

import java.util.Vector;

/**
 * CasObserver that ignores every notification. Extend it and override only the notifications
 * of interest.
 */
public class CasObserverImpl implements CasObserver {

    /**
     * An override that updates views must move that work onto the UI thread, because CasManager
     * calls these methods from its worker threads.
     */
    @Override
    public void onCasError(String errorMessage, Exception e) {
    }

    @Override
    public void onStatusCommandCompletedSuccessfully() {
    }

    @Override
    public void onMobileAccessNotAllowed() {
    }

    @Override
    public void onExtensionOnlyUserChanged(boolean extensionOnlyUser) {
    }

    @Override
    public void onExternalVmChanged(boolean externalVm) {
    }

    /**
     * This arrives with every parsed status, so an override can see the same count many times in a
     * row.
     */
    @Override
    public void onUnheardVoicemailsChanged(int unheardVmCount) {
    }

    @Override
    public void onChmChanged(int chm) {
    }

    @Override
    public void onChmEnabledChanged(boolean enabled) {
    }

    @Override
    public void onSetChmCompletedSuccessfully(int chm) {
    }

    /**
     * An override must check e for null before using it.
     */
    @Override
    public void onSetChmFailed(String message, CASException e) {
    }

    @Override
    public void onAllowExternalAssignmentChanged(boolean allowExternalAssignment) {
    }

    @Override
    public void onEaChanged(String primaryNumber, boolean useEa, Vector eaValues) {
    }

    @Override
    public void onSetEaFailed(String message, CASException e) {
    }

    @Override
    public void onSetEaCompletedSuccessfully(String primaryNumber, boolean useEa, Vector eaValues) {
    }
}

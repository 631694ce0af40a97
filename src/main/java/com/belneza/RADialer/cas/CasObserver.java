package com.belneza.RADialer.cas;

import com.belneza.cas.network.CASException;

import java.util.Vector;

/**
 * Observer of the Communicator (CAS) status kept by CasManager. Register with
 * CasManager.registerObserver(). The methods are called on CasManager's worker threads, not on
 * the UI thread.
 */
public interface CasObserver {

    /**
     * A CAS operation (status update, credentials check) failed or was aborted.
     *
     * @param errorMessage Message to show, or null.
     * @param e            The failure, or null when the operation was aborted.
     */
    void onCasError(String errorMessage, Exception e);

    /**
     * A status update completed and every part of it was parsed.
     */
    void onStatusCommandCompletedSuccessfully();

    /**
     * The user may not use Communicator mobile access.
     */
    void onMobileAccessNotAllowed();

    /**
     * @param extensionOnlyUser New 'Extension Only User' value.
     */
    void onExtensionOnlyUserChanged(boolean extensionOnlyUser);

    /**
     * @param externalVm New 'External VM' value.
     */
    void onExternalVmChanged(boolean externalVm);

    /**
     * Called on every parsed status, changed or not.
     *
     * @param unheardVmCount Number of unheard voicemails.
     */
    void onUnheardVoicemailsChanged(int unheardVmCount);

    /**
     * @param chm New call handling (ring) mode, as the server numbers it (0 standard ... 4 custom).
     */
    void onChmChanged(int chm);

    /**
     * @param enabled Whether the user may change the call handling mode.
     */
    void onChmEnabledChanged(boolean enabled);

    /**
     * @param chm The mode that was set.
     */
    void onSetChmCompletedSuccessfully(int chm);

    /**
     * @param message Message to show, or null.
     * @param e       The failure, or null.
     */
    void onSetChmFailed(String message, CASException e);

    /**
     * @param allowExternalAssignment New 'Allow External Assignment' value.
     */
    void onAllowExternalAssignmentChanged(boolean allowExternalAssignment);

    /**
     * @param primaryNumber Primary number (the user's extension).
     * @param useEa         Whether the external assignment is in use.
     * @param eaValues      Hashtables with "name", "number" and "displayNumber".
     */
    void onEaChanged(String primaryNumber, boolean useEa, Vector eaValues);

    /**
     * @param message Message to show, or null.
     * @param e       The failure, or null.
     */
    void onSetEaFailed(String message, CASException e);

    /**
     * @param primaryNumber Primary number (the user's extension).
     * @param useEa         Whether the external assignment is now in use.
     * @param eaValues      The EA values, the chosen one first.
     */
    void onSetEaCompletedSuccessfully(String primaryNumber, boolean useEa, Vector eaValues);
}

package com.belneza.RADialer.cas;

import android.text.TextUtils;

import com.belneza.RADialer.RADialer;
import com.belneza.RADialer.RADialerUIEngine;
import com.belneza.RADialer.RegisterService;
import com.belneza.RADialer.jni.ax.AxLog;
import com.belneza.RADialer.jni.configmgr.configMgr;
import com.belneza.RADialer.jni.configmgr.configParams;
import com.belneza.cas.network.CASException;
import com.belneza.cas.network.CASRequestCanceledException;
import com.belneza.cas.network.CASResult;
import com.belneza.cas.network.ICASResponseListener;
import com.belneza.cas.network.android.AndroidSessionHost;
import com.belneza.cas.network.command.NormalizeCommand;
import com.belneza.cas.network.command.SetCHMCommand;
import com.belneza.cas.network.command.SetEACommand;
import com.belneza.cas.network.command.StatusCommand;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

/**
 * 
 * Responsible to maintain the status of Communicator (CAS). The status includes such information as if Communicator is
 * currently enabled, if extension only mode is enabled, if the user has any new voicemails, etc.
 */
public class CasManager {
    private ArrayList<CasObserver> observers = new ArrayList<>();
    /**
     * Maps a raw number to its normalized Hashtable with "phoneNumber" and "phoneNumberDisplay"
     * keys. It is guarded by its own monitor, not the manager's, and entries are never removed.
     */
    private HashMap<String, Hashtable> cachedNormalizedNumbers = new HashMap<>();
    private CasVmStatus lastVmStatus;
    private CasChmStatus lastChmStatus;
    private CasEaStatus lastEaStatus;
    private Date lastSuccessfulUpdateTime; // Date of last successful status update.
    private StatusCommand executingStatusCommand;
    private SetCHMCommand executingSetChmCommand;
    private SetEACommand executingSetEaCommand;
    /**
     * Filled lazily by initMobileNumber(). Once set it is never null.
     */
    public String mobileNumber;
    /**
     * Reset by every public updateStatus call and incremented by retryUpdateStatus.
     */
    private int statusRetryCount;
    private static final int MAX_STATUS_RETRIES = 3;
    /**
     * Singleton instance.
     */
    private static CasManager instance;

    /*
     * Constructor
     */
    private CasManager() {
    }


    /**
     * Thread-safe method used to return the singleton instance.
     *
     * @return Reference to the singleton instance.
     */
    public synchronized static CasManager getInstance() {
        // Lazily created. The static synchronized method ensures only one instance is built.
        if (instance == null) {
            instance = new CasManager();
        }
        return instance;
    }

    /**
     * Registers the specified observer.
     *
     * @param o Observer to register.
     * @return true if observer was successfully registered; false otherwise.
     */
    public synchronized boolean registerObserver(CasObserver o) {
        // Duplicates are detected with equals(). A second registration returns false and is not
        // added.
        if (observers.contains(o)) {
            return false;
        } else {
            observers.add(o);
            return true;
        }
    }

    /**
     * Unregisters the specified observer.
     *
     * @param o Observer to unregister.
     * @return true if observer was successfully unregistered; false otherwise.
     */
    public synchronized boolean unregisterObserver(CasObserver o) {
        // Returns false when the observer was not registered.
        return observers.remove(o);
    }

    /**
     * Determine the CAS credentials.
     */
    public void determineCredentials() {
        if (!RADialer.isCasInteractionAllowed()) {
            AxLog.d("CasManager.determineCredentials(): Ignored, CAS interaction currently not permitted.\n");
            return;
        }

        // If CAS username already set, nothing to do.
        String casUsername = configMgr.getStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_CAS_USR_NAME);
        if (!TextUtils.isEmpty(casUsername)) {
            AxLog.d("CasManager.determineCredentials(): Ignored, CAS username already set.\n");
            return;
        }

        AndroidSessionHost host = AndroidSessionHost.getInstance();
        if (host == null) {
            AxLog.w("CasManager.determineCredentials(): Failed. AndroidSessionHost not available.\n");
            return;
        }

        // If the user previously canceled the CAS credentials dialog, don't show it again.
        if (host.casGuessingState.casCredentialsDialogCanceled) {
            AxLog.d("CasManager.determineCredentials(): Ignored, CAS login dialog was previously canceled by the user.\n");
            return;
        }

        // If CAS credentials determination is already in progress, don't allow re-entrant.
        if (host.casGuessingState.guessCASCredentialsInProgress) {
            AxLog.d("CasManager.determineCredentials(): Ignored, a CAS credentials determination attempt is already in progress.\n");
            return;
        }

        AxLog.d("CasManager.determineCredentials(): Attempting to determine CAS credentials.\n");
        // Set before any CAS call so that a second concurrent call returns early. The finally
        // block clears it on every outcome, including unchecked exceptions.
        host.casGuessingState.guessCASCredentialsInProgress = true;
        try {
            // Any existing session is dropped before guessing credentials.
            host.clearActiveSession();
            AxLog.d("CasManager.clearActiveSession(): Successfully completed.\n");
            host.guessCredentials();
            AxLog.d("CasManager.determineCredentials(): Successfully completed.\n");
        } catch (CASRequestCanceledException e) {
            host.casGuessingState.casCredentialsDialogCanceled = true;
            AxLog.i("CasManager.determineCredentials(): User canceled CAS login dialog.\n");
        } catch (CASException e) {
            AxLog.w("CasManager.determineCredentials(): Failed. e=%s\n", e);
            // The error is reported to observers with a null message.
            notifyCasError(null, e);
        } catch (Exception e) {
            AxLog.w("CasManager.determineCredentials(): Failed. e=%s\n", e);
            notifyCasError(null, e);
        } finally {
            host.casGuessingState.guessCASCredentialsInProgress = false;
        }
    }

    /**
     * Abort all CAS request currently in progress.
     *
     * @param errorMessage Error message.
     */
    public void abortAll(String errorMessage) {
        // Which notifications are due is recorded under the lock. Observers are called only after
        // the lock is released, so a callback that calls back into this manager cannot deadlock.
        boolean notifyStatusAborted = false, notifySetChmAborted = false, notifySetEaAborted = false;

        // Abort status command.
        synchronized (this) {
            if (executingStatusCommand != null) {
                AxLog.d("CasManager.abortAll(): Aborting status command.\n");
                executingStatusCommand.abort();
                // Nulling the slots means late responses from the aborted commands fail their
                // identity checks and change nothing.
                executingStatusCommand = null;
                notifyStatusAborted = true;
            }

            // Abort set CHM command.
            if (executingSetChmCommand != null) {
                AxLog.d("CasManager.abortAll(): Aborting set CHM command.\n");
                executingSetChmCommand.abort();
                executingSetChmCommand = null;
                notifySetChmAborted = true;
            }

            // Abort set EA command.
            if (executingSetEaCommand != null) {
                AxLog.d("CasManager.abortAll(): Aborting set EA command.\n");
                executingSetEaCommand.abort();
                executingSetEaCommand = null;
                notifySetEaAborted = true;
            }
        }

        // Clear any active CAS client session.
        AndroidSessionHost host = AndroidSessionHost.getInstance();
        if (host != null) {
            try {
                // The session is cleared outside the lock. A failure is only logged, and observers
                // are still notified below.
                host.clearActiveSession();
            } catch (CASException e) {
                AxLog.d("CasManager.abortAll(): Failed to clear the active session.\n");
            }
        }

        // Notify observers that we aborted the individual operations.
        if (notifyStatusAborted) {
            // Observers get the caller's message with a null exception for each command that was
            // actually running.
            notifyCasError(errorMessage, null);
        }
        if (notifySetChmAborted) {
            notifySetChmFailed(errorMessage, null);
        }
        if (notifySetEaAborted) {
            notifySetEaFailed(errorMessage, null);
        }
    }

    /**
     * Visits all of the observers.
     *
     * @param visitor Object to call on all of the observers.
     */
    private void visitObservers(ObserverVisitor visitor) {
        // Copy the observer list in a thread-safe manner.
        ArrayList<CasObserver> clonedObservers;
        synchronized (this) {
            // Observers are iterated over a snapshot taken under the lock. They can register or
            // unregister during a callback without affecting this loop, and null entries are
            // skipped.
            clonedObservers = (ArrayList<CasObserver>) observers.clone();
        }

        // Visit all of the observers.
        for (CasObserver o : clonedObservers) {
            if (o != null) {
                visitor.visit(o);
            }
        }
    }

    /**
     * Notifies observers that a CAS operation completed with an error.
     *
     * @param errorMessage Error message, or null.
     * @param e            Exception that occurred.
     */
    private void notifyCasError(final String errorMessage, final Exception e) {
        visitObservers(new ObserverVisitor() {
            @Override
            public void visit(CasObserver o) {
                o.onCasError(errorMessage, e);
            }
        });
    }

    /**
     * Notifies observers that the status CAS request has completed successfully.
     */
    private void notifyStatusCommandCompletedSuccessfully() {
        // Reloads the main menu before observers are notified, if the activity exists.
        updateBelneZaConfig(true);

        visitObservers(new ObserverVisitor() {
            @Override
            public void visit(CasObserver o) {
                o.onStatusCommandCompletedSuccessfully();
            }
        });
    }

    private void updateBelneZaConfig(boolean isMCMAllowed) {
        RADialer activity = RADialer.getInstance();
        if (activity != null) {
            activity.reloadMainMenu();
        }
    }

    /**
     * Notifies observers that mobile access is not allowed.
     */
    private void notifyMobileAccessNotAllowed() {
        updateBelneZaConfig(false);

        visitObservers(new ObserverVisitor() {
            @Override
            public void visit(CasObserver o) {
                o.onMobileAccessNotAllowed();
            }
        });
    }

    /**
     * Notifies observers that the state of the 'Extension Only User' property has changed.
     *
     * @param newVal New 'Extension Only User' property value.
     */
    private void notifyExtensionOnlyUserChanged(final boolean newVal) {
        visitObservers(new ObserverVisitor() {
            @Override
            public void visit(CasObserver o) {
                o.onExtensionOnlyUserChanged(newVal);
            }
        });
    }

    /**
     * Notifies observers that the state of the 'External VM' property has changed.
     *
     * @param extVM New 'External VM' property value.
     */
    private void notifyExternalVmChanged(final boolean extVM) {
        visitObservers(new ObserverVisitor() {
            @Override
            public void visit(CasObserver o) {
                o.onExternalVmChanged(extVM);
            }
        });
    }

    /**
     * Notifies observers that the number of unheard voicemails has changed.
     *
     * @param unheardVmCount Number of unheard voicemails.
     */
    private void notifyUnheardVoicemailsChanged(final int unheardVmCount) {
        visitObservers(new ObserverVisitor() {
            @Override
            public void visit(CasObserver o) {
                o.onUnheardVoicemailsChanged(unheardVmCount);
            }
        });
    }

    /**
     * Notifies observers that the CHM (ring mode) value has changed.
     *
     * @param newChm New CHM value.
     */
    private void notifyChmChanged(final int newChm) {
        visitObservers(new ObserverVisitor() {
            @Override
            public void visit(CasObserver o) {
                o.onChmChanged(newChm);
            }
        });
    }

    /**
     * Notifies observers that the CHM enabled state has changed.
     *
     * @param enabled New enabled state for the CHM feature.
     */
    private void notifyChmEnabledChanged(final boolean enabled) {
        visitObservers(new ObserverVisitor() {
            @Override
            public void visit(CasObserver o) {
                o.onChmEnabledChanged(enabled);
            }
        });
    }

    /**
     * Notifies observers that the CHM setting completed successfully.
     */
    private void notifySetChmCompletedSuccessfully(final int chmValue) {
        visitObservers(new ObserverVisitor() {
            @Override
            public void visit(CasObserver o) {
                o.onSetChmCompletedSuccessfully(chmValue);
            }
        });
    }

    /**
     * Notifies observers that the CHM setting failed.
     *
     * @param errorMessage Error message, or null.
     * @param e            Exception that occurred.
     */
    private void notifySetChmFailed(final String errorMessage, final CASException e) {
        visitObservers(new ObserverVisitor() {
            @Override
            public void visit(CasObserver o) {
                o.onSetChmFailed(errorMessage, e);
            }
        });
    }

    /**
     * Notifies observers that the state of the 'Allow External Assignment' property has changed.
     *
     * @param allowExtAssign New 'External Assignment' property value.
     */
    private void notifyAllowExternalAssignmentChanged(final boolean allowExtAssign) {
        visitObservers(new ObserverVisitor() {
            @Override
            public void visit(CasObserver o) {
                o.onAllowExternalAssignmentChanged(allowExtAssign);
            }
        });
    }

    /**
     * Notifies observers that the state of the 'Use External Assignment' property has changed.
     *
     * @param primaryNumber Primary (mobile) number.
     * @param useEa         New 'Use External Assignment' property value.
     * @param eaValues      Normalized EA values.
     */
    private void notifyEaChanged(final String primaryNumber, final boolean useEa, final Vector eaValues) {
        visitObservers(new ObserverVisitor() {
            @Override
            public void visit(CasObserver o) {
                o.onEaChanged(primaryNumber, useEa, eaValues);
            }
        });
    }

    /**
     * Notifies observers that the EA setting failed.
     *
     * @param errorMessage Error message.
     * @param e            Exception that occurred.
     */
    private void notifySetEaFailed(final String errorMessage, final CASException e) {
        visitObservers(new ObserverVisitor() {
            @Override
            public void visit(CasObserver o) {
                o.onSetEaFailed(errorMessage, e);
            }
        });
    }

    /**
     * Notifies observers that the EA setting completed successfully.
     *
     * @param primaryNumber Primary (mobile) number.
     * @param useEa         New 'Use External Assignment' property value.
     * @param eaValues      Normalized EA values.
     */
    private void notifySetEaCompletedSuccessfully(final String primaryNumber, final boolean useEa, final Vector eaValues) {
        visitObservers(new ObserverVisitor() {
            @Override
            public void visit(CasObserver o) {
                o.onSetEaCompletedSuccessfully(primaryNumber, useEa, eaValues);
            }
        });
    }

    private void notifyMailboxOnlineChanged(final boolean isMailboxOnline) {
    }

    /**
     * Convenience method used to return the CAS CHM status immediately.
     *
     * @return Instance of the CasChmStatus object, or null if last CHM status has not yet been retrieved.
     */
    public synchronized CasChmStatus getLastChmStatus() {
        // Create a defensive copy for the caller.
        return (lastChmStatus == null) ? null : lastChmStatus.clone();
    }

    /**
     * Convenience method used to return the CAS EA status immediately.
     *
     * @return Instance of the CasEaStatus object, or null if last EA status has not yet been retrieved.
     */
    public synchronized CasEaStatus getLastEaStatus() {
        // Create a defensive copy for the caller.
        return (lastEaStatus == null) ? null : lastEaStatus.clone();
    }

    /**
     * Convenience method used to return the CAS voicemail status immediately.
     *
     * @return Instance of the CASVMStatus object, or null if last voicemail status has not yet been retrieved.
     */
    public synchronized CasVmStatus getLastVmStatus() {
        // Create a defensive copy for the caller.
        return (lastVmStatus == null) ? null : lastVmStatus.clone();
    }

    /**
     * Returns the date of the last successful status update.
     *
     * @return Instance of a Date object.
     */
    public synchronized Date getLastSuccessfulUpdateTime() {
        // Create a defensive copy for the caller.
        return (lastSuccessfulUpdateTime == null) ? null : (Date) lastSuccessfulUpdateTime.clone();
    }

    /**
     * Updates the CAS status if the last successful update was more than 'maxMs' milliseconds ago.
     *
     * @param maxMs                Number of milliseconds.
     * @param overrideUserCanceled If true, perform the CAS update even if the login was previously canceled by the user.
     * @return true if update was performed; false if it was ignored.
     */
    public boolean updateStatusIfOlderThan(long maxMs, boolean overrideUserCanceled) {
        // Determine when the last successful status update occurred.
        Date lastUpdate;
        boolean updated = false;

        synchronized (this) {
            // Only the timestamp read needs the lock. The update itself takes the lock inside
            // updateStatus.
            lastUpdate = lastSuccessfulUpdateTime;
        }

        // Determine if the last update is older than the specified maximum.
        if (lastUpdate == null) {
            AxLog.d("CasManager.updateStatusIfOlderThan(): Updating CAS status. lastUpdate=null\n");
            updated = updateStatus(false, overrideUserCanceled);
        } else {
            Date now = new Date();
            long msAgo = now.getTime() - lastUpdate.getTime();
            // The comparison is strict. Example: maxMs 60000 and a last update exactly 60000 ms
            // ago gives no update. A negative age from a clock moved back also gives no update.
            if (msAgo > maxMs) {
                AxLog.d("CasManager.updateStatusIfOlderThan(): Updating CAS status. msAgo=%d maxMs=%d\n", msAgo, maxMs);
                updated = updateStatus(false, overrideUserCanceled);
            } else {
                AxLog.d("CasManager.updateStatusIfOlderThan(): No need to update CAS status. msAgo=%d maxMs=%d\n", msAgo, maxMs);
            }
        }

        return updated;
    }

    /**
     * Updates the status information from CAS.
     *
     * @param forceEvenIfAlreadyRunning When set to true, force the CAS status commanded to execute even if one is already running. When set to false, the call will be ignored if one is already running.
     * @param overrideUserCanceled      If true, perform the CAS update even if the login was previously canceled by the user.
     */
    public synchronized boolean updateStatus(boolean forceEvenIfAlreadyRunning, boolean overrideUserCanceled) {
        // Checks the local feature setting and the 'allow mobile access' value by default.
        return updateStatus(forceEvenIfAlreadyRunning, overrideUserCanceled, true);
    }

    /**
     * Updates the status information from CAS.
     *
     * @param forceEvenIfAlreadyRunning When set to true, force the CAS status commanded to execute even if one is already running. When set to false, the call will be ignored if one is already running.
     * @param overrideUserCanceled      If true, perform the CAS update even if the login was previously canceled by the user.
     * @param isCheckLocalFeature       If true, also check the local feature setting.
     */
    public synchronized boolean updateStatus(boolean forceEvenIfAlreadyRunning, boolean overrideUserCanceled, boolean isCheckLocalFeature) {
        // Checks the 'allow mobile access' admin value by default.
        return updateStatus(forceEvenIfAlreadyRunning, overrideUserCanceled, isCheckLocalFeature, true);
    }

    /**
     * Updates the status information from CAS.
     *
     * @param forceEvenIfAlreadyRunning When set to true, force the CAS status commanded to execute even if one is already running. When set to false, the call will be ignored if one is already running.
     * @param overrideUserCanceled      If true, perform the CAS update even if the login was previously canceled by the user.
     * @param isCheckLocalFeature       If true, also check the local feature setting.
     * @param checkAllowMobileAccess    If true, check admin value for the 'allow mobile access'.
     */
    public synchronized boolean updateStatus(boolean forceEvenIfAlreadyRunning, boolean overrideUserCanceled, boolean isCheckLocalFeature, boolean checkAllowMobileAccess) {
        // Every external status request starts a fresh retry count.
        statusRetryCount = 0;
        return updateStatusImpl(forceEvenIfAlreadyRunning, overrideUserCanceled, isCheckLocalFeature, checkAllowMobileAccess);
    }

    /**
     * Updates the status information from CAS.
     *
     * @param forceEvenIfAlreadyRunning When set to true, force the CAS status commanded to execute even if one is already running. When set to false, the call will be ignored if one is already running.
     * @param overrideUserCanceled      If true, perform the CAS update even if the login was previously canceled by the user.
     * @param isCheckLocalFeature       If true, also check the local feature setting.
     * @param checkAllowMobileAccess    If true, check admin value for the 'allow mobile access'.
     */
    private boolean updateStatusImpl(boolean forceEvenIfAlreadyRunning, boolean overrideUserCanceled, boolean isCheckLocalFeature, boolean checkAllowMobileAccess) {
        // If app is not configured for CAS integration, nothing to do.
        if (!RADialer.isCasInteractionAllowed(isCheckLocalFeature)) {
            AxLog.d("CasManager.updateStatusImpl(): Ignored, CAS interaction currently not permitted.\n");
            return false;
        }

        // Get the Android session host.
        AndroidSessionHost host = AndroidSessionHost.getInstance();
        if (host == null) {
            AxLog.w("CasManager.updateStatusImpl(): Failed. AndroidSessionHost not available.\n");
            return false;
        }

        // If user already canceled login, don't retry unless we've been asked to override it.
        if (host.isCasLoginCanceledByUser()) {
            if (overrideUserCanceled) {
                AxLog.d("CasManager.updateStatusImpl(): Overriding previously canceled CAS login.\n");
                host.setCasLoginCanceledByUser(false);
            } else {
                AxLog.d("CasManager.updateStatusImpl(): Ignored, CAS login was previously canceled by user.\n");
                return false;
            }
        }

        // If another status command is currently running, abort it.
        if (executingStatusCommand != null) {
            // A finished command that was never cleared does not block a new request. Only a live
            // one does.
            if (executingStatusCommand.isAlive()) {
                if (!forceEvenIfAlreadyRunning) {
                    AxLog.d("CasManager.updateStatusImpl(): Ignored, since a status command is already running.\n");
                    return false;
                } else {
                    AxLog.d("CasManager.updateStatusImpl(): Aborting the currently executing status command.\n");
                    // The field is overwritten right after this. The aborted command's handler
                    // then fails the identity check and cannot clear the new command.
                    executingStatusCommand.abort();
                }
            }
        }

        AxLog.d("CasManager.updateStatusImpl(): Running CAS status command.\n");
        executingStatusCommand = new StatusCommand();
        ICASResponseListener responseHandler = new StatusResponseHandler(executingStatusCommand, checkAllowMobileAccess);
        executingStatusCommand.getStatus(host, responseHandler);

        return true;
    }

    /**
     * Retries the CAS status update.
     */
    private void retryUpdateStatus() {
        int retries;
        synchronized (this) {
            // The count is read and incremented under the manager's lock, the same lock
            // updateStatus uses when it resets the count.
            retries = statusRetryCount + 1;
            statusRetryCount = retries;
        }

        // Compared against MAX_STATUS_RETRIES. Once reached, observers get an error and no further
        // request is made.
        if (retries >= MAX_STATUS_RETRIES) {
            AxLog.w("CasManager.retryUpdateStatus(): Failed. Max retries reached. statusRetryCount=%d\n", statusRetryCount);
            String msg = String.format("Failed to get complete Communicator status in %d retries.", retries);
            notifyCasError(msg, null);
        } else {
            synchronized (this) {
                updateStatusImpl(false, false, true, true);
            }
        }
    }

    /**
     * Initializes the mobileNumber field with the cellular number of the associated BelneZa device.
     */
    private void initMobileNumber() {
        // Computed once. Afterwards mobileNumber is never null: a missing or invalid configured
        // number becomes "".
        if (mobileNumber == null) {
            mobileNumber = configMgr.getStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RAMP_DEV_CELLNUM);
            if (mobileNumber != null) {
                // Example: "abc" fails the first-character test and is replaced by "".
                if (!isValidPhoneNumber(mobileNumber)) {
                    mobileNumber = "";
                }
            } else {
                // Not configured.
                mobileNumber = "";
            }
        }
    }

    /**
     * Returns true if the specified string is considered a valid phone number.
     *
     * @param s String to test.
     * @return true if the string is a valid phone number; false otherwise.
     */
    public static boolean isValidPhoneNumber(String s) {
        boolean valid = false;
        // Only the first character is checked. Example: "+1 555" and "(555) 1" pass; "x123", ""
        // and null fail.
        if (!TextUtils.isEmpty(s)) {
            char firstChar = s.charAt(0);
            valid = (firstChar == '+' || firstChar == '(' || ((firstChar >= '0') && (firstChar <= '9')));
        }
        return valid;
    }

    /**
     * Returns true if the specified string is considered a valid result string (not empty and not 'null').
     *
     * @param s String to test.
     * @return true if the string is a valid string; false otherwise.
     */
    public static boolean isValidResultString(String s) {
        // The four-character text "null" is treated the same as an empty string.
        return !TextUtils.isEmpty(s) && !s.equals("null");
    }


    /**
     * Sets the ring mode.
     *
     * @param chmValue New ring mode.
     * @return true if command was executed, or false if it was ignored. The return value does not indicate whether the command succeeded.
     */
    public synchronized boolean setChm(int chmValue) {
        // If app is not configured for CAS integration, nothing to do.
        if (!RADialer.isCasInteractionAllowed()) {
            AxLog.d("CasManager.setChm(): Ignored, CAS interaction currently not permitted.\n");
            return false;
        }

        // Get the Android session host.
        AndroidSessionHost host = AndroidSessionHost.getInstance();
        if (host == null) {
            AxLog.w("CasManager.setChm(): Failed. AndroidSessionHost not available.\n");
            return false;
        }

        // If user already canceled login, override it.
        if (host.isCasLoginCanceledByUser()) {
            AxLog.d("CasManager.setChm(): Overriding previously canceled CAS login.\n");
            // A set request always comes from the user, so an earlier canceled login is cleared
            // instead of blocking the request.
            host.setCasLoginCanceledByUser(false);
        }

        // If another setChm command is currently running, ABORT IT! (User has changed his mind.)
        if (executingSetChmCommand != null) {
            if (executingSetChmCommand.isAlive()) {
                AxLog.d("CasManager.setChm(): Aborting the currently executing set CHM command.\n");
                // The aborted command's handler will no longer match executingSetChmCommand. Its
                // late response notifies observers but leaves the new command's slot alone.
                executingSetChmCommand.abort();
            }
        }

        executingSetChmCommand = new SetCHMCommand();
        ICASResponseListener responseHandler = new SetChmResponseHandler(executingSetChmCommand, chmValue);
        executingSetChmCommand.setCHM(host, responseHandler, chmValue);

        return true;
    }

    /**
     * Enables or disables (blanks) the external number.
     *
     * @param useEa If true, the external number becomes active; if false, it becomes blank.
     * @param number New external number to use.
     * @return true if command was executed, or false if it was ignored. The return value does not indicate whether the command succeeded.
     */
    public synchronized boolean setEa(boolean useEa, String number) {
        // If app is not configured for CAS integration, nothing to do.
        if (!RADialer.isCasInteractionAllowed()) {
            AxLog.d("CasManager.setEa(): Ignored, CAS interaction currently not permitted.\n");
            return false;
        }

        // Get the Android session host.
        AndroidSessionHost host = AndroidSessionHost.getInstance();
        if (host == null) {
            AxLog.w("CasManager.setEa(): Failed. AndroidSessionHost not available.\n");
            return false;
        }

        // If user already canceled login, override it.
        if (host.isCasLoginCanceledByUser()) {
            AxLog.d("CasManager.setEa(): Overriding previously canceled CAS login.\n");
            host.setCasLoginCanceledByUser(false);
        }

        // If another setEa command is currently running, ABORT IT! (User has changed his mind.)
        if (executingSetEaCommand != null) {
            if (executingSetEaCommand.isAlive()) {
                AxLog.d("CasManager.setEa(): Aborting the currently executing set EA command.\n");
                // Same rule as setChm: the replaced command's late response cannot clear the new
                // command's slot.
                executingSetEaCommand.abort();
            }
        }

        executingSetEaCommand = new SetEACommand();
        ICASResponseListener responseHandler = new SetEaResponseHandler(executingSetEaCommand, useEa, number);
        // The use flag is sent to CAS as 2 when enabling and 0 when disabling.
        executingSetEaCommand.setEA(host, responseHandler, useEa ? 2 : 0, number);

        return true;
    }

    /**
     * Normalizes an array of phone numbers.
     *
     * @param numbers Input phone numbers (String objects).
     * @return Normalized phone numbers (String objects). Note: Will return null if an error occurs.
     */
    private Vector<Hashtable> normalizePhoneNumbers(final Vector<String> numbers) {
        final Vector<Hashtable> result = new Vector<>();
        // Check if all phone numbers are already in the cache of normalized numbers.
        synchronized (cachedNormalizedNumbers) {
            // The cache is all-or-nothing. One miss stops the scan, and the whole list is sent to
            // CAS again, even the numbers that were cached.
            for (String number : numbers) {
                Hashtable cachedNormalized = cachedNormalizedNumbers.get(number);
                if (cachedNormalized == null) {
                    AxLog.d("CasManager.normalizePhoneNumbers(): Number not in cache. number=%s\n", number);
                    break;
                }

                result.add(cachedNormalized);
            }
        }

        // If all cached values were used, no need to do anything more.
        if (numbers.size() == result.size()) {
            return result;
        }

        AxLog.d("CasManager.normalizePhoneNumbers(): One or more phone numbers were not in the cache, use CAS for normalization.\n");
        // Drops any partial cache hits so that result can hold the CAS answers in the same order
        // as numbers.
        result.clear();
        final Object signal = new Object();
        ICASResponseListener responseHandler = new ICASResponseListener() {
            @Override
            public void commandResponseSuccess(CASResult response) {
                Vector normalizedNumbers = (Vector) response.get("phoneNumbers");
                // On a count mismatch nothing is stored or cached. result stays empty, so the
                // caller returns null after it wakes.
                if (normalizedNumbers.size() != numbers.size()) {
                    AxLog.w("CasManager.normalizePhoneNumbers(): CAS did not return all normalized phone numbers. normalizedNumbers.size=%d numbers.size=%d\n",
                            normalizedNumbers.size(), numbers.size());
                } else {
                    // Store the normalized numbers in the result and the cache.
                    synchronized (cachedNormalizedNumbers) {
                        for (int i = 0; i < numbers.size(); i++) {
                            Hashtable normalized = (Hashtable) normalizedNumbers.elementAt(i);
                            result.add(normalized);
                            String number = numbers.elementAt(i);
                            cachedNormalizedNumbers.put(number, normalized);
                        }
                    }
                }

                // Wake up the waiting caller.
                synchronized (signal) {
                    signal.notify();
                }
            }

            @Override
            public void commandResponseFail(CASException exception) {
                AxLog.w("CasManager.normalizePhoneNumbers(): CAS request to normalize phone numbers failed. exception=%s numbers=%s\n",
                        exception, numbers);
                // Only a failure with a non-zero response code falls back to the raw numbers.
                // These are cached as their own normalized and display forms. With code 0 nothing
                // is added, so the caller gets null.
                if (exception.getResponseCode() != 0L) {
                    AxLog.w("CasManager.normalizePhoneNumbers(): Treating numbers that failed CAS normalization as 'normalized'. numbers=%s\n",
                            numbers);
                    synchronized (cachedNormalizedNumbers) {
                        for (int i = 0; i < numbers.size(); i++) {
                            String number = numbers.elementAt(i);
                            Hashtable normalized = new Hashtable();
                            normalized.put("phoneNumber", number);
                            normalized.put("phoneNumberDisplay", number);
                            result.add(normalized);
                            cachedNormalizedNumbers.put(number, normalized);
                        }
                    }
                }

                // Wake up the waiting caller.
                synchronized (signal) {
                    signal.notify();
                }
            }
        };

        // Send the request and wait (up to 10 seconds) for the response.
        NormalizeCommand normalizeCommand = new NormalizeCommand();
        // The monitor is taken before the request is sent, so a callback that arrives at once has
        // to wait to notify until wait() below releases the monitor. This keeps the wake-up from
        // being lost.
        synchronized (signal) {
            normalizeCommand.normalize(AndroidSessionHost.getInstance(), responseHandler, numbers);
            try {
                // Waits at most 10 s. On a timeout, or when a callback added nothing, result stays
                // shorter than numbers, and the size check below returns null.
                signal.wait(10000L);
            } catch (InterruptedException e) {
                // Restores the interrupt flag for callers higher up, then gives up with null,
                // which parseEa treats as a normalization failure.
                Thread.currentThread().interrupt();
                return null;
            }
        }

        if (result.size() == numbers.size()) {
            AxLog.d("CasManager.normalizePhoneNumbers(): Normalized all numbers.\n");
        } else {
            AxLog.w("CasManager.normalizePhoneNumbers(): Failed to retrieve normalized phone numbers from CAS.\n");
            return null;
        }
        return result;
    }

    /**
     * Callback applied to each registered observer.
     */
    private interface ObserverVisitor {
        public void visit(CasObserver observer);
    }
    /**
     * Response handler for the CAS status command.
     */
    private class StatusResponseHandler implements ICASResponseListener {
        private StatusCommand statusCommand;
        private boolean checkAllowMobileAccess;

        /**
         * Constructor
         *
         * @param cmd                  Status command object.
         * @param checkAllowMobileAccess If true, check admin value for the 'allow mobile access'.
         */
        public StatusResponseHandler(StatusCommand cmd, boolean checkAllowMobileAccess) {
            this.statusCommand = cmd;
            this.checkAllowMobileAccess = checkAllowMobileAccess;
        }

        /**
         * Status command responded successfully some time in the future.
         *
         * @param response Contains CAS response data.
         */
        @Override
        public void commandResponseSuccess(final CASResult response) {
            // Use a worker thread to prevent EA normalization CAS requests from blocking the original message thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (response == null) {
                        AxLog.w("CasManager.StatusResponseHandler.commandResponseSuccess(): Failed. CAS result is null.\n");
                        notifyCasError(null, null);
                        return;
                    }

                    // A cmdStatus of 201 means mobile access is not allowed. The flag is stored on
                    // the app even when checkAllowMobileAccess is false.
                    boolean isAllowMobileAccess = response.get("cmdStatus").equals(201) ? false : true;
                    AndroidSessionHost host = AndroidSessionHost.getInstance();
                    if (host != null) {
                        host.getApp().isAllowMobileAccess = isAllowMobileAccess;
                    }
                    // Returns before parsing, so no status fields, update time or retry are
                    // applied for this response.
                    if (checkAllowMobileAccess && !isAllowMobileAccess) {
                        AxLog.w("CasManager.StatusResponseHandler.commandResponseSuccess(): MCMAllowed is false.\n");
                        notifyMobileAccessNotAllowed();
                        return;
                    }

                    // Since the command executed successfully, it no longer is executing.
                    synchronized (CasManager.this) {
                        // Identity check: a response from a command that was aborted or replaced
                        // must not clear the newer command's slot.
                        if (statusCommand == executingStatusCommand) {
                            executingStatusCommand = null;
                        }
                    }

                    // Parse the response from CAS.
                    if (parseResult(response)) {
                        AxLog.d("CasManager.StatusResponseHandler.commandResponseSuccess(): Status successfully updated.\n");
                        synchronized (CasManager.this) {
                            lastSuccessfulUpdateTime = new Date();
                        }
                        notifyStatusCommandCompletedSuccessfully();
                    } else {
                        AxLog.d("CasManager.StatusResponseHandler.commandResponseSuccess(): Incomplete status received. Retrying.\n");
                        // An incomplete response (any part null) triggers another status request
                        // instead of a success notification.
                        retryUpdateStatus();
                    }
                }
            }).start();
        }

        /**
         * Status command responded with an error some time in the future.
         *
         * @param e Command fail exception.
         */
        @Override
        public void commandResponseFail(CASException e) {
            if (e instanceof CASRequestCanceledException) {
                AxLog.d("CasManager.StatusResponseHandler.commandResponseFailed(): Login canceled by user.\n");
            } else {
                AxLog.w("CasManager.StatusResponseHandler.commandResponseFailed(): Status command failed. e=%s\n", e);
            }

            // Since the command no longer is executing, null it out. This will enable another status command to be run.
            synchronized (CasManager.this) {
                // Same identity rule as on success. A replaced command's failure only notifies
                // observers and leaves the running command alone.
                if (statusCommand == executingStatusCommand) {
                    executingStatusCommand = null;
                }
            }
            notifyCasError(null, e);
        }

        /**
         * Parses the results of the status request and invokes observers.
         *
         * @param response Contains CAS response data.
         * @return true if all results were parsed; false otherwise.
         */
        private boolean parseResult(CASResult response) {
            // Parse the result for each of the main areas of responsibility of the status manager.
            Object CHMValue = response.get("CHM");
            Object currentMode = response.get("CurrentMode");
            CasChmStatus chmResult = parseChm(CHMValue, currentMode);

            Object allowExternalAssignment = response.get("AllowExternalAssignment");
            Object eaValues = response.get("EAList");
            Object primaryNumber = response.get("priNumber");
            Object externalNumber = response.get("extNumber");
            Object useExternalAssignment = response.get("useExtAssn");
            CasEaStatus eaResult = parseEa(allowExternalAssignment, eaValues, primaryNumber, externalNumber, useExternalAssignment);

            Object extensionOnly = response.get("extOnly");
            Object unheardVoicemails = response.get("unheardVM");
            Object externalVM = response.get("externalVM");
            Object mobileDn = response.get("mobileDN");
            Object mailboxOnline = response.get("MailboxOnline");
            Object shorewareVersion = response.get("serverBuild");
            CasVmStatus vmResult = parseVm(extensionOnly, externalVM, unheardVoicemails, mobileDn, mailboxOnline, shorewareVersion);

            boolean result = true;
            // Update internal CAS status values.
            synchronized (CasManager.this) {
                // CHM status is stored by parseChm itself, so only a null result counts here. EA
                // and VM results are stored only when present, and the earlier value is kept
                // otherwise.
                if (chmResult == null) {
                    result = false;
                }
                if (eaResult != null) {
                    lastEaStatus = eaResult;
                } else {
                    result = false;
                }
                if (vmResult != null) {
                    lastVmStatus = vmResult;
                } else {
                    result = false;
                }
            }
            return result;
        }

        /**
         * Parses the voicemail response.
         *
         * @param extensionOnly     Extension-only property - true means extension-only user; false means mobile client user.
         * @param externalVM        External VM property.
         * @param unheardVoicemails Number of new unheard voicemails for the user. Only valid if extensionOnly is false.
         * @param mobileDn          Mobile DN associated with this CAS session.
         * @param mailboxOnline     Whether the mailbox is marked as online.
         * @param shorewareVersion  The ShoreWare server version.
         * @return Instance of the found results. Will be null if any of the responses are not found or are empty.
         */
        private CasVmStatus parseVm(Object extensionOnly, Object externalVM, Object unheardVoicemails, Object mobileDn, Object mailboxOnline, Object shorewareVersion) {
            CasVmStatus result = null;
            // mailboxOnline is not required. Every other field must be present, including the
            // server version, even though only non-extension-only users use it.
            if (extensionOnly == null || externalVM == null || unheardVoicemails == null || mobileDn == null || shorewareVersion == null) {
                if (statusRetryCount == 0) {
                    AxLog.d("CasManager.StatusResponseHandler.parseVm(): Failed. Some results are null. Will retry. extensionOnly=%s externalVM=%s unheardVoicemails=%s mobileDn=%s mailboxOnline=%s shorewareVersion=%s\n",
                            extensionOnly, externalVM, unheardVoicemails, mobileDn, mailboxOnline, shorewareVersion);
                } else {
                    AxLog.w("CasManager.StatusResponseHandler.parseVm(): Failed. Some results are null. extensionOnly=%s externalVM=%s unheardVoicemails=%s mobileDn=%s mailboxOnline=%s shorewareVersion=%s statusRetryCount=%d\n",
                            extensionOnly, externalVM, unheardVoicemails, mobileDn, mailboxOnline, shorewareVersion, statusRetryCount);
                }
                return result;
            }

            result = new CasVmStatus();

            // mobile DN
            String mobileDn1 = (String) mobileDn;
            result.setMobileDn(mobileDn1);

            // mailbox status
            boolean isMailboxOnline = false;
            // A missing MailboxOnline value counts as offline.
            if (mailboxOnline != null) {
                isMailboxOnline = (Boolean) mailboxOnline;
            }
            result.setMailboxOnline(isMailboxOnline);
            CasVmStatus oldStatus;
            synchronized (CasManager.this) {
                oldStatus = lastVmStatus;
            }
            if (oldStatus == null || oldStatus.isMailboxOnline() != isMailboxOnline) {
                notifyMailboxOnlineChanged(isMailboxOnline);
            }

            // Extension-only user
            boolean extOnlyUser = (Boolean) extensionOnly;
            result.setExtensionOnlyUser(extOnlyUser);
            // An unset config value (-1) counts as false, so the first response that reports true
            // sends a change notification.
            boolean oldVal = false;
            int extOnlyUserOld = (int) configMgr.getIntValue(configMgr.RAConfigGroupCAS, configParams.RA_S_BELNEZA_EXT_ONLY);
            if (extOnlyUserOld != -1) {
                oldVal = extOnlyUserOld > 0;
            }
            // The new value is stored before the comparison, so later responses compare against
            // the last one received.
            configMgr.setIntValue(configMgr.RAConfigGroupCAS, configParams.RA_S_BELNEZA_EXT_ONLY, extOnlyUser ? 1 : 0);
            if (extOnlyUser != oldVal) {
                notifyExtensionOnlyUserChanged(extOnlyUser);
            }
            // For extension-only users the remaining VM fields are not parsed.

            if (!extOnlyUser) {

                boolean extVM = (Boolean) externalVM;
                result.setExternalVm(extVM);
                oldVal = false;
                int extVMOld = (int) configMgr.getIntValue(configMgr.RAConfigGroupCAS, configParams.RA_S_BELNEZA_EXTERNAL_VM);
                if (extVMOld != -1) {
                    oldVal = extVMOld > 0;
                }
                configMgr.setIntValue(configMgr.RAConfigGroupCAS, configParams.RA_S_BELNEZA_EXTERNAL_VM, extVM ? 1 : 0);
                if (extVM != oldVal) {
                    notifyExternalVmChanged(extVM);
                }

                // Unheard voicemail count
                int unheardVoicemailCount = (Integer) unheardVoicemails;
                result.setUnheardVmCount(unheardVoicemailCount);
                // The unheard count is sent to observers and the UI engine on every successful
                // parse, whether or not it changed.
                notifyUnheardVoicemailsChanged(unheardVoicemailCount);

                RegisterService service = RegisterService.getService();
                if (service != null) {
                    RADialerUIEngine engine = service.getUIEngine();
                    if (engine != null) {
                        engine.notifyNewVoicemail(unheardVoicemailCount);
                    }
                }

                // ShoreWare version
                String shorewareVersionStr = (String) shorewareVersion;
                // Only the text before the first dot becomes the major version. Example: "14.2"
                // gives 14. A string with no dot leaves the major version unset.
                int firstDotIndex = shorewareVersionStr.indexOf('.');
                if (firstDotIndex != -1) {
                    int majorVersion = Integer.parseInt(shorewareVersionStr.substring(0, firstDotIndex));
                    result.setShorewareMajorVersion(majorVersion);
                }
            }

            return result;
        }

        /**
         * Parses the external assignment response.
         *
         * @param allowExternalAssignment True if this site allows external mobile assignments.
         * @param eaValues                If allowExternalAssignment is true, a Vector of Hashtables containing the predefined EA values. Designed to normalize the EA values for use by the UI. The normalized values are the output of parseEA.
         * @param primaryNumber           If allowExternalAssignment is true, the cellular number of the associated BelneZa device.
         * @param externalNumber          If allowExternalAssignment is true, possibly-blank CAS EA 1 value.
         * @param useExternalAssignment   If allowExternalAssignment is true, True if you should send the external number to Communicator. False if you should leave it blank.
         * @return Instance of the found results. Will be null if any of the responses are not found or are empty.
         */
        private CasEaStatus parseEa(Object allowExternalAssignment, Object eaValues, Object primaryNumber, Object externalNumber, Object useExternalAssignment) {
            CasEaStatus result = null;
            // This is the only field required in all cases. The other EA fields are required only
            // when external assignment is allowed.
            if (allowExternalAssignment == null) {
                AxLog.w("CasManager.StatusResponseHandler.parseEa(): Failed, some results were null. allowExternalAssignment=%s\n",
                        allowExternalAssignment);
                return null;
            }

            result = new CasEaStatus();

            // Allow external assignment property
            boolean allowExtAssign = (Boolean) allowExternalAssignment;
            result.setAllowed(allowExtAssign);
            // An unset config value (-1) counts as true, so the first response that reports false
            // sends a change notification.
            boolean oldValEA = true;
            int allowExtAssignOld = (int) configMgr.getIntValue(configMgr.RAConfigGroupCAS, configParams.RA_S_CAS_IS_ALLOW_EA);
            if (allowExtAssignOld != -1) {
                oldValEA = allowExtAssignOld > 0;
            }
            // The new value is stored before the comparison result is used, so the next response
            // compares against this one.
            configMgr.setIntValue(configMgr.RAConfigGroupCAS, configParams.RA_S_CAS_IS_ALLOW_EA, allowExtAssign ? 1 : 0);
            if (allowExtAssign != oldValEA) {
                notifyAllowExternalAssignmentChanged(allowExtAssign);
            }

            // Primary number (cell number)
            String mPrimaryNumber = (String) primaryNumber;
            if (primaryNumber != null) {
                result.setPrimaryNumber(mPrimaryNumber);
            }

            // If external assignments are not allowed, work with what we have.
            // If external assignments are allowed, validate everything.
            if (allowExtAssign) {
                if (eaValues == null || primaryNumber == null || externalNumber == null || useExternalAssignment == null) {
                    AxLog.w("CasManager.StatusResponseHandler.parseEa(): Failed, some results were null. eaValues=%s primaryNumber=%s externalNumber=%s useExternalAssignment=%s\n",
                            eaValues, primaryNumber, externalNumber, useExternalAssignment);
                    return null;
                }

                // EA values (predefined EA values)
                Vector mEaValues = (Vector) eaValues;

                // External assignment 1 (e.g. home number)
                String mExternalNumber = (String) externalNumber;

                // Use external assignment property
                boolean mUseExternalAssignment = (Boolean) useExternalAssignment;

                // Build a vector of the phone numbers to normalize.
                Vector<String> numbers = new Vector<>();

                // Track how many indices we've bumped the normalized values. If we have a mobile number, there is an
                // extra one. If using the custom number, there may be an extra one (depends on if the custom value
                // is blank or not).
                int normalizedEa1Index = 0;

                // Step 1 - Add mobile number (first array item).
                initMobileNumber();
                // After initMobileNumber() this is always true, even when the stored number is "".
                // The mobile number is therefore always entry 0 of the list to normalize.
                if (mobileNumber != null) {
                    numbers.addElement(mobileNumber);
                    ++normalizedEa1Index;
                }

                // Step 2 - Add custom EA1 number.
                if (mUseExternalAssignment && isValidResultString(mExternalNumber)) {
                    numbers.addElement(mExternalNumber);
                    ++normalizedEa1Index;
                }

                // Step 3 - Add EA values.
                for (int i = 0; i < mEaValues.size(); i++) {
                    numbers.addElement((String) ((Hashtable) mEaValues.elementAt(i)).get("number"));
                }

                // Normalize the numbers using CAS.
                Vector<Hashtable> normalizedNumbers = normalizePhoneNumbers(numbers);
                // A null means CAS did not answer in time or did not normalize every number. The
                // whole EA result is dropped, so parseResult reports an incomplete status.
                if (normalizedNumbers == null) {
                    AxLog.w("CasManager.StatusResponseHandler.parseEa(): Failed to normalize phone numbers.\n");
                    return null;
                }

                // Get the normalized mobile number.
                String normalizedMobileNumber = null;
                if (mobileNumber != null) {
                    Hashtable normalizedMobileNumberItem = normalizedNumbers.elementAt(0);
                    normalizedMobileNumber = (String) normalizedMobileNumberItem.get("phoneNumber");
                }

                // Get the normalized external number.
                Vector normalizedEaValues = new Vector();
                String normalizedExternalNumber = "";
                String normalizedExternalNumberDisplay = "";
                if (mUseExternalAssignment && isValidResultString(mExternalNumber)) {
                    // initMobileNumber() always leaves mobileNumber non-null, so the mobile number
                    // is at index 0 and the external number is at index 1.
                    Hashtable normalizedExternalItem = normalizedNumbers.elementAt((mobileNumber == null) ? 0 : 1);
                    String externalPhoneLabel = (String) normalizedExternalItem.get("phoneNumber");
                    normalizedExternalNumber = (String) normalizedExternalItem.get("phoneNumber");
                    normalizedExternalNumberDisplay = (String) normalizedExternalItem.get("phoneNumberDisplay");

                    // Check to see if the external number exists in the EA
                    // list. If it does, get its name.
                    if (eaValues != null) {
                        for (int i = 0; i < mEaValues.size(); i++) {
                            Hashtable eaItem = (Hashtable) mEaValues.elementAt(i);
                            String name = (String) eaItem.get("name");
                            String phone = (String) eaItem.get("number");

                            if (mExternalNumber.equals(phone)) {
                                // An empty EA name keeps the normalized number as the label.
                                if (!name.equals("")) {
                                    externalPhoneLabel = name;
                                }
                                break;
                            }
                        }
                    }

                    // When in use, the external number is always the first entry of the list given
                    // to observers.
                    Hashtable newItem = new Hashtable();
                    newItem.put("name", externalPhoneLabel);
                    newItem.put("number", normalizedExternalNumber);
                    newItem.put("displayNumber", normalizedExternalNumberDisplay);
                    normalizedEaValues.addElement(newItem);
                }

                // Get the normalized EA values.
                for (int i = 0; i < mEaValues.size(); i++) {
                    Hashtable oldItem = (Hashtable) mEaValues.elementAt(i);
                    // The offset skips the entries added before the EA list. Example: mobile
                    // number plus a valid external number gives normalizedEa1Index 2, so EA entry
                    // 0 is at normalizedNumbers[2]. Without an external number it is at [1].
                    Hashtable normalizedItem = normalizedNumbers.elementAt(i + normalizedEa1Index);
                    String normalizedNumber = (String) normalizedItem.get("phoneNumber");
                    String normalizedNumberDisplay = (String) normalizedItem.get("phoneNumberDisplay");

                    // Do not add the EA value if it's the same as the mobile number or the
                    // external assignment number.
                    if (normalizedNumber.equals(normalizedMobileNumber)
                            || (mUseExternalAssignment
                            && isValidResultString(mExternalNumber)
                            && normalizedNumber.equals(normalizedExternalNumber)
                            && normalizedNumberDisplay.equals(normalizedExternalNumberDisplay))) {
                        continue;
                    }

                    Hashtable newItem = new Hashtable();
                    // The stored "number" keeps the raw EA value. Only "displayNumber" takes the
                    // normalized form. The external entry above stores its normalized number
                    // instead.
                    newItem.put("name", (String) oldItem.get("name"));
                    newItem.put("number", (String) oldItem.get("number"));
                    newItem.put("displayNumber", normalizedNumberDisplay);
                    normalizedEaValues.addElement(newItem);
                }

                // Update the result values.
                result.setEaValues(normalizedEaValues);
                result.setUseExternalAssignment(mUseExternalAssignment);

                // Determine whether permit notifying observers.
                boolean changed = false;
                synchronized (CasManager.this) {
                    if (lastEaStatus == null) {
                        changed = true;
                    } else if (lastEaStatus.getUseExternalAssignment() != mUseExternalAssignment) {
                        changed = true;
                    } else if (lastEaStatus.getEaValues() != null && lastEaStatus.getEaValues().size() != normalizedEaValues.size()) {
                        changed = true;
                    } else {
                        // Only the first entry's "number" is compared. A list of the same size
                        // whose first entry is unchanged counts as unchanged, and no notification
                        // is sent.
                        String currentEa = null;
                        if (!normalizedEaValues.isEmpty()) {
                            currentEa = (String) ((Hashtable) normalizedEaValues.elementAt(0)).get("number");
                        }

                        String lastEa = null;
                        if (lastEaStatus.getEaValues() != null) {
                            Vector lastEaValues = lastEaStatus.getEaValues();
                            if (!lastEaValues.isEmpty()) {
                                lastEa = (String) ((Hashtable) lastEaValues.elementAt(0)).get("number");
                            }

                            if (currentEa == null && lastEa != null) {
                                changed = true;
                            }
                            if (lastEa == null && currentEa != null) {
                                changed = true;
                            }

                            if (currentEa != null && lastEa != null && !currentEa.equals(lastEa)) {
                                changed = true;
                            }
                        }
                    }
                }

                // Notify observers.
                if (changed) {
                    notifyEaChanged(mPrimaryNumber, mUseExternalAssignment, normalizedEaValues);
                }
            }

            return result;
        }

        /**
         * Parses the ring-mode response.
         *
         * @param chmValue    Ring mode number (CHM value).
         * @param currentMode Whether the CHM feature is currently enabled.
         * @return Instance of the found results. Will be null if any of the responses are not found or are empty.
         */
        private CasChmStatus parseChm(Object chmValue, Object currentMode) {
            CasChmStatus result = null;
            if (chmValue == null || currentMode == null) {
                AxLog.w("CasManager.StatusResponseHandler.parseChm(): Failed to parse CHM, some responses were null. chmValue=%s currentMode=%s\n", chmValue, currentMode);
                return null;
            }
            // An unset config value (-1) counts as enabled, so the first response that reports
            // disabled sends a change notification.
            boolean oldVal = true;
            long curModeOld = configMgr.getIntValue(configMgr.RAConfigGroupCAS, configParams.RA_S_CAS_IS_CHM_ENABLE);
            if (curModeOld != -1) {
                oldVal = curModeOld > 0;
            }

            int oldChm;
            synchronized (CasManager.this) {
                if (lastChmStatus != null) {
                    oldChm = lastChmStatus.getChmMode();
                } else {
                    // Start off with a value that indicates this is the first time we are processing a CHM value.
                    // This will cause the first state of the CHM value to be recognized by the observers.
                    oldChm = -1;
                }
            }

            result = new CasChmStatus();
            boolean curMode = (Boolean) currentMode;
            result.setChmEnabled(curMode);
            // Convert to int configuration storage
            configMgr.setIntValue(configMgr.RAConfigGroupCAS, configParams.RA_S_CAS_IS_CHM_ENABLE, curMode ? 1 : 0);
            int newChm = (int) chmValue;
            result.setChmMode(newChm);

            synchronized (CasManager.this) {
                lastChmStatus = result;
            }

            if (curMode != oldVal) {
                notifyChmEnabledChanged(curMode);
            }

            AxLog.w("CasManager.StatusResponseHandler.parseChm():" + "old:" + oldChm + " new:" + newChm);
            if (newChm != oldChm) {
                notifyChmChanged(newChm);
            }

            return result;
        }
    }

    /**
     * Response handler for the CAS set CHM command.
     */
    private class SetChmResponseHandler implements ICASResponseListener {
        private SetCHMCommand cmd;
        private int chmValue;

        /**
         * Constructor
         *
         * @param cmd      SetChm command object.
         * @param chmValue Value used in the setChm request.
         */
        public SetChmResponseHandler(SetCHMCommand cmd, int chmValue) {
            this.cmd = cmd;
            this.chmValue = chmValue;
        }

        /**
         * SetChm command responded successfully some time in the future.
         *
         * @param response Contains CAS response data.
         */
        @Override
        public void commandResponseSuccess(CASResult response) {
            // A 0 value means success.
            int cmdStatus = (Integer) response.get("cmdStatus");
            // Any non-zero cmdStatus is reported as a failure with no message or exception.
            if (cmdStatus == 0) {
                // Update the CHM mode.
                synchronized (CasManager.this) {
                    if (lastChmStatus == null) {
                        // When no status has been read yet, a default status is created just to
                        // hold the CHM mode that was set.
                        lastChmStatus = new CasChmStatus();
                    }
                    lastChmStatus.setChmMode(chmValue);
                }

                notifySetChmCompletedSuccessfully(chmValue);
            } else {
                notifySetChmFailed(null, null);
            }

            // The executing slot is cleared after observers are notified. The identity check
            // leaves a newer command's slot alone.
            synchronized (CasManager.this) {
                if (cmd == executingSetChmCommand) {
                    executingSetChmCommand = null;
                }
            }
        }

        /**
         * SetChm command responded with an error some time in the future.
         *
         * @param e Command fail exception.
         */
        @Override
        public void commandResponseFail(CASException e) {
            notifySetChmFailed(null, e);
            synchronized (CasManager.this) {
                if (cmd == executingSetChmCommand) {
                    executingSetChmCommand = null;
                }
            }
        }
    }

    /**
     * Response handler for the CAS set EA command.
     */
    private class SetEaResponseHandler implements ICASResponseListener {
        private SetEACommand cmd;
        private boolean useEa;
        private String number;

        /**
         * Constructor
         *
         * @param cmd   setEa command object.
         * @param useEa Whether use EA.
         * @param number Phone number set to be the EA value. It won't be used when disabling EA.
         */
        public SetEaResponseHandler(SetEACommand cmd, boolean useEa, String number) {
            this.cmd = cmd;
            this.useEa = useEa;
            this.number = number;
        }

        /**
         * setEa command responded successfully some time in the future.
         *
         * @param response Contains CAS response data.
         */
        @Override
        public void commandResponseSuccess(CASResult response) {
            // A 0 value means success.
            int cmdStatus = (Integer) response.get("cmdStatus");
            if (cmdStatus == 0) {
                String primaryNumber;
                Vector eaValues;

                // Update the EA value.
                synchronized (CasManager.this) {
                    if (lastEaStatus == null) {
                        lastEaStatus = new CasEaStatus();
                    }
                    primaryNumber = lastEaStatus.getPrimaryNumber();
                    lastEaStatus.setUseExternalAssignment(useEa);

                    eaValues = lastEaStatus.getEaValues();
                    if (useEa) {
                        if (eaValues != null) {
                            Hashtable found = null;
                            int i;
                            // The loop variable outlives the loop, so after a break i is the index
                            // of the match used by remove(i).
                            for (i = 0; i < eaValues.size(); i++) {
                                Hashtable item = (Hashtable) eaValues.elementAt(i);
                                if (number.equals((String) item.get("number"))) {
                                    found = item;
                                    break;
                                }
                            }
                            if (found != null) {
                                // The chosen number is moved to the front of the list. The first
                                // entry is the current external number for the change check in
                                // parseEa.
                                eaValues.remove(i);
                            } else {
                                found = new Hashtable();
                                found.put("number", number);
                            }
                            eaValues.add(0, found);
                        } else {
                            // The new Vector built here is only passed to observers. It is not
                            // stored in lastEaStatus.
                            eaValues = new Vector();
                            Hashtable item = new Hashtable();
                            item.put("number", number);
                            eaValues.add(0, item);
                        }
                    }
                }
                notifySetEaCompletedSuccessfully(primaryNumber, useEa, eaValues);

                // Refresh the local status from CAS.
                if (useEa) {
                    // Only enabling triggers a refresh from CAS. Disabling just flips the flag and
                    // keeps the existing list.
                    updateStatus(false, false);
                }
            } else {
                notifySetEaFailed(null, null);
            }

            synchronized (CasManager.this) {
                if (cmd == executingSetEaCommand) {
                    executingSetEaCommand = null;
                }
            }
        }

        /**
         * setEa command responded with an error some time in the future.
         *
         * @param e Command fail exception.
         */
        @Override
        public void commandResponseFail(CASException e) {
            notifySetEaFailed(null, e);
            synchronized (CasManager.this) {
                if (cmd == executingSetEaCommand) {
                    executingSetEaCommand = null;
                }
            }
        }
    }
}

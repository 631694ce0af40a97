/*
 * Shows the call handling modes as a checkable list, lets the user pick one, and keeps the checked
 * row in step with the mode reported by the CasManager singleton. onResume registers a ChmObserver
 * and applies the last cached status, and onPause unregisters it, so status callbacks reach the
 * screen only while it is resumed. Tapping a row asks the manager to set that mode and shows a
 * spinner; the observer's completion or failure callback clears isSettingChm, hides the spinner
 * and rechecks the row. Pull-to-refresh, page selection and sliding completion each request a
 * status update, subject to CAS access and presence checks.
 */
package com.belneza.RADialer.ui.mainscreen;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.belneza.RADialer.CheckableListAdapter;
import com.belneza.RADialer.PresenceUIEngine;
import com.belneza.RADialer.R;
import com.belneza.RADialer.RADialer;
import com.belneza.RADialer.RegisterService;
import com.belneza.RADialer.cas.CasChmStatus;
import com.belneza.RADialer.cas.CasManager;
import com.belneza.RADialer.cas.CasObserverImpl;
import com.belneza.RADialer.jni.ax.AxLog;
import com.belneza.RADialer.ui.PullToRefreshListView;
import com.belneza.RADialer.ui.slidingmenu.framework.ActionBar;
import com.belneza.RADialer.ui.slidingmenu.framework.SlidingBaseActivity;
import com.belneza.RADialer.util.NewRelicHelpers;
import com.belneza.cas.network.CASException;

public class CHMScreen extends AbstractCasScreen implements AdapterView.OnItemClickListener {

    protected static final String TAG = "CHMSCreen";

    /**
     * Indexed by mode number: entry 0 is the unknown mode with -1 for no image, and entries 1 to 5
     * match list rows 0 to 4, the same shift by one that handleChmUpdated applies.
     */
    public static ChmInfo[] CHM_INFO = { new ChmInfo(R.string.chm_unknown, -1),
            new ChmInfo(R.string.chm_standard, R.drawable.chm_standard_icon),
            new ChmInfo(R.string.chm_in_a_meeting, R.drawable.chm_inameeting_icon),
            new ChmInfo(R.string.chm_out_of_office, R.drawable.chm_outofoffice_icon),
            new ChmInfo(R.string.chm_extended_absence, R.drawable.chm_extendedabsence_icon),
            new ChmInfo(R.string.chm_custom, R.drawable.chm_custom_icon) };

    PullToRefreshListView mCHMListView;
    protected CheckableListAdapter mCHMAdapter = null;
    private static Context mContext;
    CasManager casManager = null;
    /**
     * Set to true after setChm accepts a request, and reset when the observer reports completion
     * or failure; while it is true, onChmChanged updates are ignored.
     */
    protected boolean isSettingChm;
    private ChmObserver chmObserver = new ChmObserver();

    public CHMScreen(SlidingBaseActivity activity, int id) {
        super(CHMScreen.class, id, activity);
    }


    /**
     * Mode numbers start at 1 for the first row, so mode 3 checks row 2, while mode 0 or any
     * negative value clears the check with -1; the work is posted to the UI thread because it
     * touches the adapter and the list view.
     */
    protected void handleChmUpdated(final int newChm) {
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                hideSpinner();

                int checkedItemPosition = newChm - 1;// convert new CHM to list position.
                if (checkedItemPosition >= 0) {
                    mCHMAdapter.setItemChecked(checkedItemPosition);
                } else {
                    mCHMAdapter.setItemChecked(-1);
                }
                mCHMAdapter.notifyDataSetChanged();

                mCHMListView.onRefreshComplete();
            }
        });
    }

    /**
     * Order must match getChmNames so that row i gets name i and icon i; neither array includes
     * the unknown mode, which is why positions are mode minus one.
     */
    protected int[] getChmImages() {
        int iconImages[] = new int[] { R.drawable.chm_standard_icon, R.drawable.chm_inameeting_icon,
                R.drawable.chm_outofoffice_icon, R.drawable.chm_extendedabsence_icon, R.drawable.chm_custom_icon };
        return iconImages;
    }

    protected String[] getChmNames(Context context) {

        Resources res = context.getResources();
        final String[] names = { res.getString(R.string.chm_standard), res.getString(R.string.chm_in_a_meeting),
                res.getString(R.string.chm_out_of_office), res.getString(R.string.chm_extended_absence),
                res.getString(R.string.chm_custom) };
        return names;
    }

    /**
     * Only a disabled state produces a message; being enabled again shows nothing.
     */
    private void handleChmEnabledChanged(boolean chmEnabled) {
        if (! chmEnabled)
            showErrorToast("Call handling mode changes are not permitted.");
    }


    /**
     * Explicit details take precedence over the exception message, and the generic text is used
     * when neither is present.
     */
    protected void handleSetChmFailed(String details, CASException exception) {
        if (details == null && exception != null)
            details = exception.getMessage();

        String reason = null;
        if (details != null) {
            reason = String.format("Failed to change call handling mode. %s", details);
        } else {
            reason = "Failed to change call handling mode.";
        }
        showErrorToast(reason);

        // Resets the checked row to the last reported mode, or clears it when no status has been
        // received, because handleChmUpdated(0) maps to position -1.
        CasChmStatus status = CasManager.getInstance().getLastChmStatus();
        if (status != null) {
            handleChmUpdated(status.getChmMode());
        } else {
            handleChmUpdated(0);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onResume() {
        super.onResume();

        AxLog.d("CHMScreen.onResume()\n");

        // Kept in a field so that onPageSelected can tell whether onResume has run yet, since it
        // stays null until then.
        casManager = CasManager.getInstance();
        casManager.registerObserver(chmObserver);

        // The status is null before the first update arrives, and in that case the list keeps
        // whatever row it already shows.
        CasChmStatus status = casManager.getLastChmStatus();
        if (status != null) {
            handleChmUpdated(status.getChmMode());
            handleChmEnabledChanged(status.isChmEnabled());
        }
    }

    @Override
    public void onPageSelected () {

        super.onPageSelected();

        if (casManager != null) {
            // Asks for a refresh if the cached status is older than 2000 ms; the spinner appears
            // only when this returns true and there is no cached status yet to display.
            if (casManager.updateStatusIfOlderThan(2 * 1000, true) &&
                    (casManager.getLastChmStatus() == null)) {

                showSpinner();
            }
        }
    }


    @Override
    public void onPause() {
        super.onPause();

        AxLog.d("CHMScreen.onPause()\n");

        // Once the observer is removed no completion callback can arrive, so the spinner is hidden
        // here instead of being left running.
        CasManager.getInstance().unregisterObserver(chmObserver);
        hideSpinner();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        mRootView = inflater.inflate(R.layout.call_handling_mode_layout, container, false);
        mCHMListView = (PullToRefreshListView) mRootView.findViewById(R.id.ListSetCHM);

        // mContext is static and is overwritten on each inflation; showToast and the refresh
        // listener read it.
        mContext = getActivity();

        mCHMAdapter = new CheckableListAdapter(mContext, getChmNames(getContext()), -1, getChmImages());
        mCHMListView.setAdapter(mCHMAdapter);
        mCHMListView.setOnItemClickListener(this);

        mCHMListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                AxLog.d("CHMScreen.onCreateContentView.OnRefreshListener.onRefresh(): Pull-down refresh.\n");

                RegisterService service = RegisterService.getService();
                PresenceUIEngine peUIEngine = service.getUIEngine().getPeUIEngine();
                // Refresh is blocked when presence is enabled and its state equals 8.
                boolean blockedByPresences = peUIEngine.isPresenceEnabled() && 
                        (peUIEngine.getPresenceState() == 8);

                // Only the CAS-access case shows a toast, and a presence block ends the refresh
                // silently; in both cases hideSpinner also stops the pull-to-refresh indicator.
                if (! RADialer.isCasInteractionAllowed(false) || blockedByPresences) {
                    // Unable to issue a command while CAS communication is disallowed or presence blocks it.
                    if (! RADialer.isCasInteractionAllowed(false)) {
                        AxLog.w("CHMScreen.onRefresh(): Failed. CAS interaction currently not allowed.\n");
                        showToast(mContext.getString(R.string.cas_not_accessible));
                    }
                    hideSpinner();
                    return;
                }

                // The result arrives later through ChmObserver, which hides the spinner on success
                // or error.
                CasManager.getInstance().updateStatus(true, true, false);
            }
        });
        return mRootView;
    }

    protected void showToast(String errorMessage) {
        Toast t = Toast.makeText(mContext, errorMessage, Toast.LENGTH_SHORT);
        t.show();
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // On true the screen waits for onSetChmCompletedSuccessfully or onSetChmFailed; on false
        // the failure is reported at once and the row is reset to the last known mode.
        boolean success = CasManager.getInstance().setChm(position);
        if (true == success) {
            isSettingChm = true;
            NewRelicHelpers.recordSetCallHandlingModeAttemptFromChmScreen(position);
            showSpinner();
        } else {
            handleSetChmFailed(null, null);
        }
    }

    @Override
    public void loadHeader() {

        createHeader(R.layout.screen_header_no_right_icon);
    }


    @Override
    public void setContentMenu() {

        super.setHomeAction(new ActionBar.MenuCallBack() {

            @Override
            public void doAction() {
                RADialer activity = (RADialer) getActivity();
                if (activity != null) {
                    activity.switchToPreviousContentView();
                }
            }
        });

        mActionBar.setTitle(R.id.tv_primary_title);
        mActionBar.setPrimaryTitle(mTitleId);
    }


    @Override
    public void onScreenSlidingCompleted() {
        // Uses the same 2000 ms threshold as onPageSelected, but shows the spinner whenever a
        // request is issued, even if a cached status exists.
        if (CasManager.getInstance().updateStatusIfOlderThan(2 * 1000, true)) {
            showSpinner();
        }
    }


    /**
     * Also ends the pull-to-refresh indicator; mCHMListView is null until onCreateContentView
     * runs, hence the check inside the posted runnable.
     */
    @Override
    protected void hideSpinner() {
        super.hideSpinner();
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (mCHMListView != null)
                    mCHMListView.onRefreshComplete();
            }
        });
    }


    /**
     * Receives CAS manager callbacks only while registered between onResume and onPause, and
     * routes them to the screen's spinner, toast and list handlers.
     */
    private class ChmObserver extends CasObserverImpl {

        @Override
        public void onStatusCommandCompletedSuccessfully () {
            hideSpinner();
        }

        @Override
        public void onCasError(String details, Exception exception) {
            hideSpinner();

            if (details == null && exception != null)
                details = exception.getMessage();
            // Guarantees the toast never receives a null message.
            if (details == null)
                details = "Unknown CAS error";

            showErrorToast(details);
        }

        @Override
        public void onChmChanged(int chm) {
            // Pushed mode changes are dropped while a set request is pending, so the result of
            // that request decides the checked row.
            if (!isSettingChm) {
                handleChmUpdated(chm);
            }
        }

        @Override
        public void onChmEnabledChanged(boolean chmEnabled) {
            handleChmEnabledChanged(chmEnabled);
        }

        @Override
        public void onSetChmCompletedSuccessfully(int chm) {
            // The flag is cleared before the row is updated so that later onChmChanged updates
            // apply again.
            isSettingChm = false;
            hideSpinner();
            handleChmUpdated(chm);
        }

        @Override
        public void onSetChmFailed(String details, CASException exception) {
            // Clears the pending flag, then shows the failure and restores the last reported mode
            // through handleSetChmFailed.
            isSettingChm = false;
            hideSpinner();
            handleSetChmFailed(details, exception);
        }

        @Override
        public void onMobileAccessNotAllowed() {
            // Keeps the base handling and additionally stops the spinner, since no status result
            // will follow.
            super.onMobileAccessNotAllowed();
            hideSpinner();
        }
    }

    /**
     * Pairs a string resource with a drawable resource for one mode; imageId is -1 when the mode
     * has no icon.
     */
    public static class ChmInfo {
        public int descriptionId;
        public int imageId;
        public ChmInfo(int descriptionId, int imageId) {
            this.descriptionId = descriptionId;
            this.imageId = imageId;
        }
    }
    public static CHMScreen ch = null;
}

package com.belneza.RADialer.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.PopupWindow;

import com.belneza.RADialer.RegisterService;
import com.belneza.RADialer.VideoManager;
import com.belneza.RADialer.jni.ax.AxLog;

import java.util.ArrayList;

/**
 * Centralize class for managing dialog.
 * Dialog will be held in a list.
 */
public class DialogManager {
    /**
     * Created on first use and kept for the process.
     */
    private static DialogManager mInstance;
    private ArrayList<Dialog> mShowingDialogs = new ArrayList<>();
    private ArrayList<PopupWindow> mShowingPopups = new ArrayList<>();

    public static int STATE_SHOW_DIALOG = 0;
    public static int STATE_SHOW_TOAST = 1;
    public static int STATE_SHOW_NOTHING = 2;

    public static DialogManager getInstance() {
        if (mInstance == null) {
            mInstance = new DialogManager();
        }

        return mInstance;
    }

    public void addPopUp(PopupWindow mPopup) {
        // Null and duplicate entries are ignored; stale entries are pruned after each add.
        if (mPopup != null && !mShowingPopups.contains(mPopup)) {
            mShowingPopups.add(mPopup);
            checkValidPopups();
        }
    }

    public void addDialog(Dialog dialog) {
        if (dialog != null && !mShowingDialogs.contains(dialog)) {
            mShowingDialogs.add(dialog);
            checkValidDialogs();
        }
    }

    /**
     * Shows the dialog, or a custom toast instead while the video screen
     * or the connecting dialog is showing.
     * @return STATE_SHOW_DIALOG if dialog is shown
     */
    public int showDialog(AlertDialog.Builder builder, String title, String content) {
        int result = STATE_SHOW_NOTHING;
        // Requires the service to be running, because the result is used without a null check.
        VideoManager videoManager = RegisterService.getService().getVideoManager();
        // show toast
        if (videoManager.isVideoScreenShowing() ||
                videoManager.isConnectingDialogShowing()) {
            // The returned state is whatever showCustomToast reports.
            result = videoManager.showCustomToast(title, content);
            // show dialog
        } else {
            AlertDialog dialog = builder.create();
            // Registered before show(), so at this point the new dialog is not yet showing.
            addDialog(dialog);
            dialog.show();

            result = STATE_SHOW_DIALOG;
        }

        return result;
    }

    /**
     * Removes popups that are no longer showing from the list,
     * leaving the last entry unchecked.
     */
    private void checkValidPopups() {
        // The last entry is the one just added and may not be showing yet, so it is kept.
        for (int i = 0, mSize = mShowingPopups.size() - 1; i < mSize; ) {
            PopupWindow mPopup = mShowingPopups.get(i);
            if ( mPopup == null || !mPopup.isShowing()) {
                mShowingPopups.remove(i);
                // Shrinking the bound without advancing i keeps the index in step after a removal.
                mSize--;
            } else {
                i++;
            }
        }
    }

    /**
     * Removes dialogs that are no longer showing from the list,
     * leaving the last entry unchecked.
     */
    private void checkValidDialogs() {
        // The same pruning as for popups. The newest dialog is skipped because addDialog runs
        // before show().
        for (int i = 0, mSize = mShowingDialogs.size() - 1; i < mSize; ) {
            Dialog dialog = mShowingDialogs.get(i);
            if (dialog == null || !dialog.isShowing()) {
                mShowingDialogs.remove(i);
                mSize--;
            } else {
                i++;
            }
        }
    }

    public void hideAllDialogs() {
        for (PopupWindow mPopup : mShowingPopups) {
            if ((mPopup != null) && (mPopup.isShowing())) {
                mPopup.dismiss();
            }
        }
        mShowingPopups.clear();

        for (Dialog dialog : mShowingDialogs) {
            if ((dialog != null) ) {
                try {
                    if( dialog.isShowing()) {
                        dialog.dismiss();
                    }
                } catch (IllegalArgumentException e) {
                    AxLog.w("Dialogmanger.hideAllDialogs(): Failed to dismiss dialog");
                }
            }
        }
        mShowingDialogs.clear();
    }

    public void showHiddenDialogs() {
    }
}

package com.belneza.RADialer.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;

import java.util.HashMap;

/**
 * Shows a dialog built by a screen as a support DialogFragment, so it is kept over activity
 * re-creation. Dialogs are shown and removed by id: the fragment tag is made from the id alone, so
 * showing an id again replaces the dialog that has it, and removeDialog needs no listener.
 *
 * The wrapper is a retained fragment holding its listener. The screens that implement the listener
 * are retained too, so after re-creation the same listener builds the dialog again. A wrapper that
 * comes back without a listener (the process was restarted) shows nothing and removes itself.
 */
public class DialogFragmentWrapper extends DialogFragment {

    /**
     * Builds the dialog for an id given to showDialog. Returning null shows nothing.
     */
    public interface OnCreateDialogFragmentListener {
        public Dialog onCreateDialog(int id);
    }

    private static final String TAG_PREFIX = "DialogFragmentWrapper:";

    /**
     * Wrappers whose add transaction is committed but not yet run, by tag. The manager does not
     * find them by tag until then.
     */
    private static final HashMap<String, DialogFragmentWrapper> sPending = new HashMap<String, DialogFragmentWrapper>();

    private OnCreateDialogFragmentListener mListener;
    private int mId;
    private FragmentManager mPendingManager;
    private Dialog mCreatedDialog;
    private boolean mRemoveCommitted = false;

    public DialogFragmentWrapper() {
    }

    /**
     * Shows the dialog that listener builds for id, replacing any dialog shown with the same id.
     * A null manager (the screen is not attached) shows nothing.
     */
    public static void showDialog(FragmentManager fragmentManager, OnCreateDialogFragmentListener listener, int id) {
        if (fragmentManager == null || listener == null) {
            return;
        }
        removeDialog(fragmentManager, id);

        DialogFragmentWrapper fragment = new DialogFragmentWrapper();
        fragment.mListener = listener;
        fragment.mId = id;
        fragment.mPendingManager = fragmentManager;
        fragment.setRetainInstance(true);

        String tag = getTag(id);
        sPending.put(tag, fragment);
        // Allowing state loss lets background callbacks show a dialog while the activity is
        // stopped; it then appears when the activity comes back.
        fragmentManager.beginTransaction().add(fragment, tag).commitAllowingStateLoss();
    }

    /**
     * Closes the dialog shown with id, if any. A null manager does nothing.
     */
    public static void removeDialog(FragmentManager fragmentManager, int id) {
        if (fragmentManager == null) {
            return;
        }
        String tag = getTag(id);
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment instanceof DialogFragmentWrapper) {
            ((DialogFragmentWrapper) fragment).requestRemove();
        }
        // A replacement shown in the same pass is not found by tag yet.
        DialogFragmentWrapper pending = sPending.get(tag);
        if (pending != null && pending.mPendingManager == fragmentManager) {
            sPending.remove(tag);
            pending.requestRemove();
        }
    }

    private static String getTag(int id) {
        return TAG_PREFIX + id;
    }

    private void requestRemove() {
        if (isAdded()) {
            commitRemove();
        } else {
            // Not added yet: without a listener it removes itself as soon as it comes up.
            mListener = null;
        }
    }

    private void commitRemove() {
        if (!mRemoveCommitted && getFragmentManager() != null) {
            mRemoveCommitted = true;
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        String tag = getTag(mId);
        if (sPending.get(tag) == this) {
            sPending.remove(tag);
        }
        mPendingManager = null;
    }

    @Override
    public LayoutInflater getLayoutInflater(Bundle savedInstanceState) {
        // The dialog is asked for here, before the base class needs it, so that a null dialog can
        // still turn this fragment into one that shows nothing.
        if (getShowsDialog()) {
            mCreatedDialog = (mListener != null) ? mListener.onCreateDialog(mId) : null;
            if (mCreatedDialog == null) {
                setShowsDialog(false);
                commitRemove();
            }
        }
        return super.getLayoutInflater(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = mCreatedDialog;
        mCreatedDialog = null;
        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The base class would force this fragment's cancelable flag onto the dialog and take its
        // cancel listener, undoing what the screen set up. Only the parts needed are done here.
        boolean showsDialog = getShowsDialog();
        setShowsDialog(false);
        super.onActivityCreated(savedInstanceState);
        setShowsDialog(showsDialog);

        Dialog dialog = getDialog();
        if (showsDialog && dialog != null) {
            dialog.setOwnerActivity(getActivity());
            dialog.setOnDismissListener(this);
            if (savedInstanceState != null) {
                Bundle dialogState = savedInstanceState.getBundle("android:savedDialogState");
                if (dialogState != null) {
                    dialog.onRestoreInstanceState(dialogState);
                }
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Only the dialog now shown closes the fragment. A dialog dropped with the old view on
        // re-creation reports its dismissal later, when a new dialog is already showing.
        if (dialog == getDialog()) {
            commitRemove();
        }
    }
}

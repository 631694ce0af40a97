package com.belneza.RADialer.ui;

import android.content.Context;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

import com.belneza.RADialer.dialog.DialogManager;
import android.preference.TwoStatePreference;

/**
 * Used for setting any text strings in the Settings menu.
 */
public class RADEditTextPreference extends EditTextPreference {

    public RADEditTextPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Construct the RADEditTextPreference layout.
     * @param context - application context.
     * @param attrs - XML preference.
     */
    public RADEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Construct the RADEditTextPreference layout.
     * @param context - application context.
     */
    public RADEditTextPreference(Context context) {
        super(context);
    }

    /**
     * Display the RADEditTextPreference layout.
     * @param chkbox - CheckBox preference parent.
     */
    public void show(TwoStatePreference chkbox) {
        // The check box argument is not used. A null state opens the dialog without restored
        // input.
        showDialog(null);
    }

    @Override
    protected void showDialog(Bundle state) {
        super.showDialog(state);

        // Registering after super ensures getDialog() returns the dialog just created.
        DialogManager.getInstance().addDialog(getDialog());
    }
}

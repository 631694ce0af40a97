package com.belneza.RADialer.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

/**
 * EditText that gives up focus when back is pressed while the keyboard is up.
 */
public class FocusControlEditText extends FontEditText {

    public FocusControlEditText(Context context) {
        super(context);
    }

    public FocusControlEditText(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public FocusControlEditText(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);

    }

    // this function is to clear the focus of the edit text when the keyboard is hidden.
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent keyEvent) {
        // clear the current focus on the back key
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            clearFocus();
        }

        // The event is still passed on, so the back key also closes the keyboard as usual.
        return super.onKeyPreIme(keyCode, keyEvent);
    }
}

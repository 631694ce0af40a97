/*
 * Sets the app's typeface on an EditText. Each of the three platform constructors, used from code
 * and by XML inflation, ends with RADialer.initFont, so the font is applied however the view is
 * created.
 */
package com.belneza.RADialer.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.belneza.RADialer.RADialer;

/**
 * EditText in the app's typeface.
 */
public class FontEditText extends EditText {

    public FontEditText(Context context) {
        super(context);
        RADialer.initFont(context, this);
    }

    public FontEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        RADialer.initFont(context, this);
    }

    public FontEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        RADialer.initFont(context, this);
    }
}

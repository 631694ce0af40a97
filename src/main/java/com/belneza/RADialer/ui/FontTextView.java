/*
 * Sets the app's typeface on a TextView. Each of the three platform constructors, used from code
 * and by XML inflation, ends with RADialer.initFont, so the font is applied however the view is
 * created.
 */
package com.belneza.RADialer.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.belneza.RADialer.RADialer;

/**
 * TextView in the app's typeface.
 */
public class FontTextView extends TextView {

    public FontTextView(Context context) {
        super(context);
        RADialer.initFont(context, this);
    }

    public FontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        RADialer.initFont(context, this);
    }

    public FontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        RADialer.initFont(context, this);
    }
}

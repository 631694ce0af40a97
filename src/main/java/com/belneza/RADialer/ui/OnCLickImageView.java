package com.belneza.RADialer.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image in a list row that takes clicks of its own (the buddy detail and group chat icons). The
 * rows set a new click listener on every bind.
 */
public class OnCLickImageView extends ImageView {

    public OnCLickImageView(Context context) {
        super(context);
    }

    public OnCLickImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OnCLickImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}

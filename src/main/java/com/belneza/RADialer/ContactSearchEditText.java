/*
 * Shows the left compound drawable (the magnifying glass) only while the field is empty and
 * removes it once text is entered, checking before each draw.
 */
package com.belneza.RADialer;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.EditText;

public class ContactSearchEditText extends EditText {

	private boolean mMagnifyingGlassShown = true;
	
	private Drawable mMagnifyingGlass;

	public ContactSearchEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Index 0 of getCompoundDrawables is the left drawable, captured once here so it can be
		// put back after being cleared.
		mMagnifyingGlass = getCompoundDrawables()[0];
	}
	
	@Override
	public boolean onPreDraw() {
        boolean isEmpty = TextUtils.isEmpty(getText());
        if (mMagnifyingGlassShown != isEmpty) {
        	// only show or hide the magnifying glass when the empty state changes
        	mMagnifyingGlassShown = isEmpty;
            if (mMagnifyingGlassShown) {
            	setCompoundDrawables(mMagnifyingGlass, null, null, null);
            } else {	
            	setCompoundDrawables(null, null, null, null);
            }
        } else {
        	return super.onPreDraw();
        }
        // Returning false after a change cancels this draw pass so the next pass draws with the
        // updated drawables.
        return false;
    }
}

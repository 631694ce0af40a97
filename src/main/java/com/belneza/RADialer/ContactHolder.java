package com.belneza.RADialer;

import android.widget.TextView;

/**
 * Per-row view cache of the contacts list: the text views plus the photo and status icons that
 * ContactManagerLoaderByName fills. The loader uses the holder itself as a map key, so equality
 * stays identity.
 */
public class ContactHolder {
	public PhotoHolder photoHolder = new PhotoHolder();
	public TextView tvContactName;
	public TextView tvCompanyName;
	public TextView tvCompanyTitle;
	public TextView tvPersonalIndicator;
}

/*
 * Plain holder of public image view references, one relative layout and a name string, with no
 * behaviour of its own.
 */
package com.belneza.RADialer;

import android.widget.ImageView;
import android.widget.RelativeLayout;

public class PhotoHolder {
	public ImageView qcbContactPhoto = null;
	public ImageView imgStatus = null;
	public ImageView imgLocation = null;
	public ImageView imgDetail = null;
	public ImageView imgNewMessage = null;
	public ImageView imNewVoiceMail = null;
	public RelativeLayout contactPresenceRelative;
	public String holderName;
}

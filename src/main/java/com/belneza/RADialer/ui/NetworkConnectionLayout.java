/*
 * Shows one network connection status panel by inflating network_connection_status_view into this
 * RelativeLayout and caching its child views once, in the constructor. Both methods use those
 * cached fields. setPopUp restyles the panel for a white pop-up. updateUI refreshes it from a
 * ConnectionObject in one of three ways: not provisioned, with both result sections hidden;
 * success, with voice and data checkboxes; or failure, with error text and an optional
 * last-connection time.
 */
package com.belneza.RADialer.ui;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.belneza.RADialer.ConnectionObject;
import com.belneza.RADialer.R;
import com.belneza.RADialer.RADialer;
import com.belneza.RADialer.jni.commmgr.ComManager;

public class NetworkConnectionLayout extends RelativeLayout {
	
	String tag = "NetworkStatusScreen";
		
	private ComManager comMng;

	private FontTextView txtConnectionState;
	private FontTextView txtConnectionType;
	private FontTextView txtErrorDescription;
	private FontTextView txtLastConnection;
	private FontTextView txtTimer;
	
	private CheckBox chkVoice;
	private CheckBox chkData;		
	
	private ImageView imgConnectionType;

	private LinearLayout linSuccess;
	private LinearLayout linFailure;
	private LinearLayout linHeader;
	

	public NetworkConnectionLayout(Context context) {
		super(context);
		// inflate attaches the layout's children to this view, so it must come before the
		// findViewById lookups below or they return null.
		inflate(context, R.layout.network_connection_status_view, this);
		
	    txtConnectionState = (FontTextView) findViewById(R.id.txt_connection_state);
	    txtConnectionType = (FontTextView) findViewById(R.id.txt_connection_type);
	    txtErrorDescription = (FontTextView) findViewById(R.id.txt_error_description);
	    txtLastConnection = (FontTextView) findViewById(R.id.txt_last_connection);
	    txtTimer = (FontTextView) findViewById(R.id.txt_timer);

	    chkVoice = (CheckBox) findViewById(R.id.chk_voice_status);
	    chkData = (CheckBox) findViewById(R.id.chk_enterprise_status);
	    
	    imgConnectionType = (ImageView) findViewById(R.id.img_connection_type);
	    
	    linSuccess = (LinearLayout) findViewById(R.id.linear_success);
	    linFailure = (LinearLayout) findViewById(R.id.linear_failure);
	    
	    linHeader = (LinearLayout) findViewById(R.id.network_status_header);


	}
	
	/**
	 * Only true does anything: the panel switches to black text on white and the header is shown.
	 * False leaves colours and header visibility as they are, so this cannot undo an earlier
	 * pop-up call.
	 */
	public void setPopUp(boolean popup){
		if(popup){
			setBackgroundColor(Color.WHITE);
			txtConnectionState.setTextColor(Color.BLACK);
			txtConnectionType.setTextColor(Color.BLACK);
			txtErrorDescription.setTextColor(Color.BLACK);
			txtLastConnection.setTextColor(Color.BLACK);
			txtTimer.setTextColor(Color.BLACK);
			chkVoice.setTextColor(Color.BLACK);
			chkData.setTextColor(Color.BLACK);
			linHeader.setVisibility(View.VISIBLE);
		}
	}
	
	
	public void updateUI(ConnectionObject connectionObject) {
		// When not provisioned, the method returns before reading connectionObject, and the state
		// text and checkboxes keep whatever they showed before.
		if(!RADialer.isProvisioned()){
			imgConnectionType.setImageResource(R.drawable.actionbar_enterpriseoff);
			txtConnectionType.setText("Not Provisioned");	
			linFailure.setVisibility(View.GONE);
			linSuccess.setVisibility(View.GONE);
			return;
		}
		
		if (connectionObject.bWifi){
			imgConnectionType.setImageResource(R.drawable.midcall_wifi_icon);
		}else{
			imgConnectionType.setImageResource(R.drawable.midcall_cell_icon);
		}
		// An empty connectionType overrides the Wi-Fi or cell icon chosen above. For example,
		// bWifi true with connectionType "" shows "No Connection" with the enterprise-off icon.
		if (!TextUtils.isEmpty(connectionObject.connectionType)){
			txtConnectionType.setText(connectionObject.connectionType);
		}else{
			txtConnectionType.setText("No Connection");	
			imgConnectionType.setImageResource(R.drawable.actionbar_enterpriseoff);
		}
		
		if (!TextUtils.isEmpty(connectionObject.registration_status)){
			txtConnectionState.setText(connectionObject.registration_status);
		}else{
			txtConnectionState.setText("");
		}

		if (connectionObject.bSuccessful){
			chkVoice.setChecked(connectionObject.bVoice);
			// On success the data checkbox is always checked, while the voice checkbox follows
			// bVoice.
			chkData.setChecked(true);
			
			linFailure.setVisibility(View.GONE);
			linSuccess.setVisibility(View.VISIBLE);
		}else{
			if (!TextUtils.isEmpty(connectionObject.error_str)){
				txtErrorDescription.setText(connectionObject.error_str);
			}else{
				txtErrorDescription.setText("");
			}
			
			// The "last connection" label and the timer are shown or hidden together, and only
			// when time_str is non-empty. This keeps the label from appearing without a time.
			if (!TextUtils.isEmpty(connectionObject.time_str)){
				txtLastConnection.setVisibility(View.VISIBLE);
				txtTimer.setVisibility(View.VISIBLE);
				
				txtTimer.setText(connectionObject.time_str);
			}else{
				txtLastConnection.setVisibility(View.GONE);
				txtTimer.setVisibility(View.GONE);
			}

			
			linSuccess.setVisibility(View.GONE);
			linFailure.setVisibility(View.VISIBLE);
		}
	}
}

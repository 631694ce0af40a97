/*
 * Builds and shows one change-password dialog at a time, checks the two entered passwords, and
 * sends a valid change to the ABC session. The static createDialog factories create an instance
 * holding the current credentials and session, then call the private createDialog. That method
 * inflates the layout, adds a centered title with a divider, wires the show-password checkbox and
 * the OK and Cancel buttons, shows the dialog and hands it to DialogManager. The static isShown
 * flag is shared by all instances: it blocks a second dialog while one is open. It is cleared by
 * cancelling, by the Cancel button, by a successful OK and by onClick.
 */
package com.belneza.RADialer.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.belneza.RADialer.R;
import com.belneza.RADialer.dialog.DialogManager;
import com.belneza.RADialer.jni.ax.AxUtils;
import com.belneza.RADialer.jni.cas.ABCSession;
import com.belneza.RADialer.jni.configmgr.configMgr;
import com.belneza.RADialer.jni.configmgr.configParams;
import com.belneza.RADialer.jni.rastunnel.RASTunnel;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Dialog that lets the user enter and confirm a new password and then
 * requests the password change through the ABC session.
 */
public class ChangePasswordDialog implements DialogInterface.OnClickListener {

	public EditText mNewPasswordET;
	public EditText mNewPasswordConfirmET;
    /**
     * Because this is static, the one-dialog rule holds across instances; while it is true,
     * createDialog returns null.
     */
    public static boolean isShown = false;

	private Activity mContext;
	private String currentPassword;
	private String currentUsername;
	private ABCSession abcSession;

	public ChangePasswordDialog(Activity context, String currentUsername,
			String currentPassword, ABCSession abcSession) {
		mContext = context;
		this.currentPassword = currentPassword;
		this.currentUsername = currentUsername;
		this.abcSession = abcSession;
	}
	
	/**
	 * Returns null when a dialog is already shown or no inflater is available; otherwise the
	 * returned dialog is already showing.
	 */
	public static AlertDialog createDialog(Activity context, String currentUsername,
			String currentPassword, ABCSession abcSession) {
		ChangePasswordDialog alert = new ChangePasswordDialog(context, 
				currentUsername, currentPassword, abcSession);
		return alert.createDialog(context);
	}
	
	/**
	 * Uses the fragment's activity as the owning context for both the instance and the views, so
	 * the fragment must be attached to an activity.
	 */
	public static AlertDialog createDialog(Fragment fragment, String currentUsername,
			String currentPassword, ABCSession abcSession) {
		ChangePasswordDialog alert = new ChangePasswordDialog(fragment.getActivity(),
				currentUsername, currentPassword, abcSession);
		return alert.createDialog(fragment.getActivity());
	}
	
	/**
	 * Returns a LinearLayout that holds a ScrollView, which holds a horizontally centered TextView
	 * styled with resId, so a long title can scroll.
	 */
	private View createAlignCenterTextView(String str, int resId)
	{
		LinearLayout linearLayout = new LinearLayout(mContext);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		
		ScrollView scrollView = new ScrollView(mContext);
		linearLayout.addView(scrollView, layoutParams);
		
		layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		TextView textView = new TextView(mContext);
		textView.setGravity(Gravity.CENTER_HORIZONTAL);
		scrollView.addView(textView, layoutParams);
		textView.setText(str);
		textView.setTextAppearance(mContext, resId);
		textView.setVerticalScrollBarEnabled(true);

		return linearLayout;    	
	}


	private void setCustomTitle(AlertDialog dialog, int strId) {
		setCustomTitle(dialog, mContext.getString(strId));
	}
	
	/**
	 * The outer layout is switched to vertical so the 2-pixel divider sits below the title. The
	 * divider is inset 2 pixels on the left and right and 6 pixels from the top.
	 */
	private void setCustomTitle(AlertDialog dialog, String str) {
		LinearLayout linearLayout = (LinearLayout)createAlignCenterTextView(str, android.R.style.TextAppearance_Large);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		
		View line = new View(mContext);
		line.setBackgroundResource(R.drawable.divider_horizontal_dark_opaque);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 2);
		layoutParams.rightMargin = 2;
		layoutParams.leftMargin = 2;
		layoutParams.topMargin = 6;
		linearLayout.addView(line, layoutParams);

		dialog.setCustomTitle(linearLayout);
	}

	private AlertDialog createDialog(Context context) {
	    AlertDialog dialog = null;
        
	    if(!isShown) {
	        isShown = true;
	        LayoutInflater factory = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    
	        if (factory != null) {
	            
	            final View changePassVw = factory.inflate(
	                    R.layout.password_change, null);
	            
	            // Cancelling the dialog clears isShown so the dialog can be opened again.
	            AlertDialog.Builder builder = new AlertDialog.Builder(context)
	            .setView(changePassVw)
	            .setOnCancelListener(new DialogInterface.OnCancelListener() {
	                @Override
	                public void onCancel(DialogInterface d) {
	                    ChangePasswordDialog.isShown = false;
	                }
	            });        
	            
	            dialog = builder.create();

	            setCustomTitle(dialog, R.string.alert_dialog_password_change);
	            
	            final Button btnOk = (Button) changePassVw.findViewById(R.id.btn_ok);
	            
	            Button btnCancel = (Button) changePassVw
	                    .findViewById(R.id.btn_cancel);
	            
	            // Checking the box removes the transformation so both fields show plain text;
	            // unchecking masks them again with a new PasswordTransformationMethod.
	            CheckBox showPass = (CheckBox) changePassVw.findViewById(R.id.checkbox_show_password);
	            showPass.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        TextView newPasswordTV = (TextView) changePassVw.findViewById(R.id.new_password_confirmation_edit);
                        TextView newPasswordConfirmationTV = (TextView) changePassVw.findViewById(R.id.new_password_edit);
                        CheckBox checkbox = (CheckBox) v;
                        
                        if (checkbox.isChecked()) {
                            newPasswordTV.setTransformationMethod(null);
                            newPasswordConfirmationTV.setTransformationMethod(null);
                        } else {
                            newPasswordTV.setTransformationMethod(new PasswordTransformationMethod());
                            newPasswordConfirmationTV.setTransformationMethod(new PasswordTransformationMethod());
                        }
                    }
                });
	            
    	        // Final copy so the button listeners can dismiss this dialog.
    	        final AlertDialog shownDialog = dialog;
    
    	        btnOk.setOnClickListener(new View.OnClickListener() {
    
    	            @Override
    	            public void onClick(View v) {
    	                
    	                // The soft keyboard is hidden before validation, whichever branch follows.
    	                final InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
    	                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    	                
    	                TextView newPasswordTV = (TextView) changePassVw.findViewById(R.id.new_password_confirmation_edit);
    	                String newPassword = newPasswordTV.getText().toString();

    	                TextView newPasswordConfirmationTV = (TextView) changePassVw.findViewById(R.id.new_password_edit);
    	                String newPasswordConfirmation = newPasswordConfirmationTV.getText().toString();
    	                
    	                // The checks run in order and the first failure sets the toast: empty new
    	                // password, then empty confirmation, then mismatch. For example, "abc" and
    	                // "abd" pass both emptiness checks and fail on the match.
    	                Toast toast = null;
    	                if (newPassword == null || newPassword.length() == 0) {
    	                    toast = Toast.makeText(mContext, "Please enter your new password", Toast.LENGTH_SHORT);
    	                } else if (newPasswordConfirmation == null || newPasswordConfirmation.length() == 0) {
    	                    toast = Toast.makeText(mContext, "Please enter your new password confirmation", Toast.LENGTH_SHORT);
    	                } else if (!newPasswordConfirmation.equals(newPassword)) {
    	                    toast = Toast.makeText(mContext, "The new entered password and the confirmed one do not match", Toast.LENGTH_SHORT);
    	                }
    	                if (toast != null) {
    	                    toast.setGravity(Gravity.CENTER, 0, 0);
    	                    toast.show();
    	                } else {
                            // Only when every check passes is the flag cleared, the dialog closed
                            // and the change sent. The change uses the password the dialog was
                            // created with as the current one.
                            ChangePasswordDialog.isShown = false;
    	                    shownDialog.dismiss();
    	        
    	                    doPasswordChange(currentPassword, newPassword);
    	                }
    	            }
    	        });
    	        
    	        // The Cancel button clears the flag and closes the dialog without contacting the
    	        // server.
    	        btnCancel.setOnClickListener(new View.OnClickListener() {
    
    	            @Override
    	            public void onClick(View v) {
                        ChangePasswordDialog.isShown = false;
    	                shownDialog.dismiss();
    	            }
    	        });            
    	        
    	        
    	        dialog.show();
    
    	        DialogManager.getInstance().addDialog(dialog);
	              
	        }
	    }      
	    return dialog;
	}
	
    /**
     * Sends only the host of the configured ABC server address. A value with a scheme and a host
     * is reduced to the host. A value that parses with no host, or fails to parse, is sent
     * unchanged, and a parse failure is only logged. The tunnel's connection state is passed along
     * with the request.
     */
    private void doPasswordChange(String currentPassword, String newPassword) {

		RASTunnel rasTunnel = new RASTunnel();
		   
		String serverAddress = configMgr.getStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_ABCSERVER_ADDRESS);
		
		try {
			URI uri = new URI(serverAddress);
			
			if (uri.getHost() != null) {
				serverAddress = uri.getHost();
			}			
		}			
		catch (URISyntaxException e) {
			AxUtils.safeLog(1, 1, "ChangePasswordDialog.doPasswordChange(): Could not create URI from abc server address given by SMR\n");	
		}
				
	    abcSession.changePassword(currentUsername, currentPassword, newPassword, serverAddress, rasTunnel.IsRastTunnelConnected());
	}

	/**
	 * Dialog button callback: it only clears isShown, because the layout's own buttons are wired
	 * separately in createDialog.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
        ChangePasswordDialog.isShown = false;
	}
}

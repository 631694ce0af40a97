package com.belneza.RADialer.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.belneza.RADialer.R;
import com.belneza.RADialer.RegisterService;
import com.belneza.RADialer.dialog.DialogManager;
import com.belneza.RADialer.jni.ax.AxUtils;
import com.belneza.RADialer.jni.callcontrol.CcApi;
import com.belneza.RADialer.jni.configmgr.configMgr;
import com.belneza.RADialer.jni.configmgr.configParams;
import com.belneza.RADialer.util.NewRelicHelpers;

/** 
 * Class responsible for showing the dialog containing reverse dial notifications coming from the Reverse Dial Service Provider
 */
public class ReverseDialNotificationManager {
	
	public static String tag = "ReverseDialNotificationManager";
	
	/**
	 * Create the notification dialog using the context and reverse dial message object
	 * @param cxt the context
	 * @param rvObj the reverse dial message object
	 * @return an AlertDialog object for the reverse dial notification dialog
	 */
	public static AlertDialog createNotificationDialog(Context cxt, CcApi.reverseDialMsgObj rvObj)
	{
		// Returns null without building a dialog, so callers must handle a null result from either
		// overload.
		if (cxt == null || rvObj == null) {
			AxUtils.axLog(8, 1, tag + " context or reverseDialMsgObj is NULL");
			return null;
		}
		return createNotificationDialog(cxt, rvObj.statusCode, rvObj.callId, rvObj.party, rvObj.reason);
	}
	
	/**
	 * Determine whether the RV notification needs to be turned off after the provided status
	 * @param status the provided statuscode
	 * @return true if the notification has to be turned off
	 */
	public static boolean needRVNotificationOff(int status)
	{
		// True only for statuses 7, 11 and 12; every other status, including the ones that build a
		// dialog below, gives false.
		switch (status)
		{
		case 7:
		case 11:
		case 12:
			return true;
		}
		return false;
	}

	/**
	 * True only for statuses 1 and 9, the two dialogs below that have no buttons and swallow the
	 * back key.
	 */
	public static boolean canCloseRvNotificationWhenCallEnds(int status) {
		return (status == 1 || 
				status == 9);
	}
	
	public static String getReverseAccessNumber() {
		String revAccessNumber = configMgr.getStringValue (configMgr.RAConfigGroupCallControl, configParams.RA_S_CC_CELL_REVERSEACCESSNUMBER);
		if (revAccessNumber == null) {
			revAccessNumber = "";
		}
		// Separators are stripped first so that the country code length below lines up with digits
		// only.
		revAccessNumber = revAccessNumber.replace("+", "");
		revAccessNumber = revAccessNumber.replace("-", "");
		String localCountryCode = configMgr.getStringValue (configMgr.RAConfigGroupCallControl, configParams.RA_S_CELL_LOCAL_COUNTRY_CODE);
		String nationNumberCode = configMgr.getStringValue (configMgr.RAConfigGroupCallControl, configParams.RA_S_CELL_NAT_NUM_CODE);
		int localCountryCodeLen = 0;
		if (localCountryCode != null) {
			localCountryCodeLen = localCountryCode.length();
		}
		// Only the country code's length is used: that many leading characters are dropped without
		// checking they match. Example: "+1-555-0100" becomes "15550100"; with country code "1"
		// and national code "0" the result is "05550100".
		revAccessNumber = (nationNumberCode != null? nationNumberCode:"") + revAccessNumber.substring(Math.min(localCountryCodeLen, revAccessNumber.length()));
		return revAccessNumber;
	}
	
	/**
	 * Create the dialog containing the reverse dial notifications coming from the Reverse Dial Service Provider
	 * @param cxt the context
	 * @param status the status of the service provider reverse dial notification
	 * @param callerID the callerID of the current ongoing call
	 * @param party  the party
	 * @param reason the reason
	 * @return a reference to the AlertDialog instance
	 */
	public static AlertDialog createNotificationDialog(Context cxt, int status, int callerID, String party, String reason)
	{
		AxUtils.axLog(8, 1, tag + " status=" + status + " callID=" + callerID + " party=" + party + " reason=" + reason);
		AlertDialog.Builder builder = new AlertDialog.Builder(cxt);
		
		builder.setTitle(R.string.title_reverse_dial_dialog);
		
		// Inflate the warning layout used as the dialog content
		LayoutInflater inflater = (LayoutInflater) cxt.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		// The warning layout is reused, and its checkbox is hidden in every case that shows a
		// dialog.
		View v = inflater.inflate(R.layout.voice_quality_warning, null);
		CheckBox cbIsShow = (CheckBox) v.findViewById(R.id.cbShowWarning);
		cbIsShow.setText(cxt.getString(R.string.warning_reverse_dial_title));
		TextView viewMsg = (TextView)v.findViewById(R.id.tv_warning);
		String msg;
		
		// Only statuses 1, 6, 8, 9 and 10 produce a dialog. Any other status turns reverse dial
		// notifications off and returns null without registering anything.
		switch (status) {
			case 1:
				// tell the user to dial this number: reverseAccessNumber: xxxxxxx
				msg = String.format(cxt.getString(R.string.reverse_dial_request_sent_message), getReverseAccessNumber());
				cbIsShow.setVisibility(View.GONE);
				viewMsg.setText(msg);
				builder.setView(v);
				// disable the back key 
				builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
		
				    @Override
				    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				    	// Only BACK is consumed; returning false lets every other key through to
				    	// the default handling.
				    	if (keyCode == KeyEvent.KEYCODE_BACK) {
				    		return true;
				    	}
				    	
				        return false;
				    }
				});
				break;	
			
			case 6:
				msg = cxt.getString(R.string.rv406_not_accepted);
				cbIsShow.setVisibility(View.GONE);
				// This message is rendered as HTML, while statuses 1, 9 and 10 set plain text.
				viewMsg.setText(Html.fromHtml(msg));
				builder.setView(v);
				builder.setPositiveButton(R.string.alert_dialog_continue, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// make call
						RegisterService.getService().getUIEngine().makeCall(party, false, 4,
								1);
						NewRelicHelpers.recordCallAttemptFromReverseDialNotificationDialog(party, 4);
					}
				});
				// A null listener still dismisses the dialog, so Cancel only closes it.
				builder.setNegativeButton(R.string.alert_dialog_cancel, null);
				break;
				
			case 10:
				String reasonMsg;
				if(reason != null) {
					reasonMsg = reason;
				}else {
					// This fallback is a fixed English string, not a resource.
					reasonMsg = "Unknown reason";
				}
				cbIsShow.setVisibility(View.GONE);
				viewMsg.setText(reasonMsg);
				builder.setView(v);
				builder.setPositiveButton(R.string.alert_dialog_ok, null);
				break;
				
			case 9:
				// IHO mode - reverse dial request sent, tell user to dial this reverseAccessNumber: xxxxxxx
				msg = String.format(cxt.getString(R.string.reverse_dial_handout_request_sent_message),
						getReverseAccessNumber());
				cbIsShow.setVisibility(View.GONE);
				viewMsg.setText(msg);
				builder.setView(v);
				// disable the back key
				builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							return true;
						}

						return false;
					}
				});
				break;
			case 8:
				msg = cxt.getString(R.string.no_active_tunnel_cellular_message);
				cbIsShow.setVisibility(View.GONE);
				viewMsg.setText(Html.fromHtml(msg));
				builder.setView(v);
				builder.setPositiveButton(R.string.alert_dialog_continue, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						RegisterService.getService().getUIEngine().makeCall(party, false, 4,
								1);
						NewRelicHelpers.recordCallAttemptFromReverseDialNotificationDialog(party, 4);
					}
				});
				builder.setNegativeButton(R.string.alert_dialog_cancel, null);
				break;
            default:
                    RegisterService.getService().getUIEngine().setRvNotificationOff(true);
                    return null;
		}
		AlertDialog dialog = builder.create();
		// Only dialogs that were actually created are registered; both null-return paths skip
		// this.
		DialogManager.getInstance().addDialog(dialog);
		return dialog;
	}
}

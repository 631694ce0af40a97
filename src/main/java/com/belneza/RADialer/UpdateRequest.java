/*
 * Asks TransMgrApi whether an app image newer than the device's current version exists, and keeps
 * the outcome for callers. checkForUpdate() fills in the result code, failure reason, image URL
 * and stored response, and the getters read them afterwards.
 */
package com.belneza.RADialer;

import com.belneza.RADialer.jni.transmgr.RacImageUrlRsp;
import com.belneza.RADialer.jni.transmgr.TransMgrApi;

public class UpdateRequest extends RAMRRequest {

	private String apkUrl = "";
	private int checkUpdateResult;
	private String checkUpdateFailedReason;
	public static final int NO_NEW_VERSION = -2;

	public int getCheckUpdateResult() {
		return checkUpdateResult;
	}

	public String getCheckUpdateFailedReason() {
		return checkUpdateFailedReason;
	}

	// set by checkForUpdate()
	RacImageUrlRsp racImageUrlRsp = null;

	public UpdateRequest() {
		checkUpdateResult = 0;
		checkUpdateFailedReason = null;
	}

	/**
	 * Falls back to the device's own app version until checkForUpdate() has stored a response.
	 */
	public String getImageVersion() {
		String result = RegisterService.getService().getAxDevice().getAppVersion();
		if (racImageUrlRsp != null) {
			result = racImageUrlRsp.getImageVersion();
		}
		return result;
	}

	public void setImageUrl(String url) {
		apkUrl = url;
	}

	public String getImageUrl() {
		return apkUrl;
	}

	/**
	 * Result codes are -1 when there is no response, 0 with the image URL when an update exists,
	 * and NO_NEW_VERSION (-2) when none does. Otherwise the code is the response's nonzero status,
	 * with its reason.
	 */
	public boolean checkForUpdate() {
		boolean updateAvailable = false;
		String imageVersion = RegisterService.getService().getAxDevice().getAppVersion();
		racImageUrlRsp = TransMgrApi.GetRacImageUrlProxy(null, 0, imageVersion);
		if (racImageUrlRsp == null) {
			checkUpdateResult = -1;
			checkUpdateFailedReason = "No RAMP response returned!";
		} else if (racImageUrlRsp.getStatus()  == 0){
			if (racImageUrlRsp.isUpdateAvailable()) {
				checkUpdateResult = 0;
				apkUrl = racImageUrlRsp.getImageUrl();
				updateAvailable = true;
			} else {
				checkUpdateResult = NO_NEW_VERSION;
				checkUpdateFailedReason = RegisterService.getService().getString(R.string.alert_dialog_update_no_new_image);
			}
		} else {
			checkUpdateResult = racImageUrlRsp.getStatus();
			checkUpdateFailedReason = racImageUrlRsp.getReason();
		}
		return updateAvailable;
	}

}

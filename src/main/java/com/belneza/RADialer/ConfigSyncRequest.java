package com.belneza.RADialer;

import com.belneza.RADialer.jni.configmgr.configMgr;
import com.belneza.RADialer.jni.configmgr.configParams;
import com.belneza.RADialer.jni.transmgr.RacConfigRsp;
import com.belneza.RADialer.jni.transmgr.TransMgrApi;

/**
 * Fetches the client configuration from the server again, as the second stage of provisioning
 * does once the device is registered.
 */
public class ConfigSyncRequest extends RAMRRequest {

	/**
	 * 0 on success, -1 when no response came, otherwise the server status.
	 */
	private int configSyncResult = 0;
	private String configSyncReason = null;
	private boolean configSyncClientDisabled = false;

	public int getConfigSyncResult() {
		return configSyncResult;
	}

	public String getConfigSyncReason() {
		return configSyncReason;
	}

	public boolean getConfigSyncClientDisabled() {
		return configSyncClientDisabled;
	}

	public boolean sync() {
		RacConfigRsp response = TransMgrApi.GetRacConfigProxy(0, true);
		if (response == null) {
			configSyncResult = -1;
			configSyncReason = "No RAMP response returned. ";
			return false;
		}
		configSyncResult = response.getStatus();
		configSyncReason = response.getReason();
		configSyncClientDisabled = response.getClientDisabled();
		// As in Provision: a server that disables the client deprovisions an app that was
		// provisioned, so the next start asks for provisioning again.
		if (configSyncResult != 0 && configSyncClientDisabled && RADialer.isProvisioned()) {
			configMgr.setIntValue(configMgr.RAConfigGroupCommon, configParams.RA_APP_PROVISIONED, 0);
		}
		return configSyncResult == 0;
	}

}

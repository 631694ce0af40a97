package com.belneza.RADialer;

import com.belneza.RADialer.cas.CasManager;
import com.belneza.RADialer.jni.ax.AxUtils;
import com.belneza.RADialer.jni.configmgr.configMgr;
import com.belneza.RADialer.jni.configmgr.configParams;
import com.belneza.RADialer.jni.transmgr.TransMgrApi;

/**
 * Hands the user's Communicator (CAS) login to the server, which needs it to issue the tickets
 * for the Communicator features. update() sends it and, when the server accepts it, keeps it as
 * the CAS login of this client.
 */
public class CASPasswordUpdateRequest extends RAMRRequest {

	private boolean updatePasswordRequestResult = false;
	private String userId = "";
	private String casId = "";
	private String password = "";

	public void setUserId(String id) {
		userId = id;
	}

	public void setCasId(String casId) {
		this.casId = casId;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean getRequestResult() {
		return updatePasswordRequestResult;
	}

	public void update() {
		updatePasswordRequestResult = (TransMgrApi.CASPasswordUpdate(userId, casId, password) == 0);
		if (updatePasswordRequestResult) {
			// Stored the way AndroidSessionHost stores a login that worked, so the CAS session
			// uses it from now on.
			configMgr.setStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_CAS_USR_NAME, casId);
			configMgr.setStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_CAS_USR_PASSWD, AxUtils.encryptData(password));
			configMgr.setIntValue(configMgr.RAConfigGroupCommon, configParams.RA_S_CAS_USRER_PASSWORD_SAVE, 1);
			// The user has just logged in, so an earlier canceled login no longer holds.
			CasManager.getInstance().updateStatus(true, true);
		}
	}

}

/*
 * Changes the presence user id and password by stopping the presence API, asking the presence UI
 * engine to apply them, and on success saving them to config before starting the API again.
 * Callers fill the fields through the setters, call update(), then read the outcome with
 * getRequestResult(). When the new presence id differs from the stored one, or none is stored, the
 * local IM database is deleted, the engine's filter and order are reset, and the saved self
 * display name is removed.
 */
package com.belneza.RADialer;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.belneza.RADialer.IMDatabase.IMDatabase;
import com.belneza.RADialer.jni.ax.AxUtils;
import com.belneza.RADialer.jni.configmgr.configMgr;
import com.belneza.RADialer.jni.configmgr.configParams;
import com.belneza.RADialer.jni.peEngine.PeApi;

public class PresencePasswordUpdateRequest extends RAMRRequest {
	
	/**
	 * Stays false until an update() call succeeds.
	 */
	private boolean updatePasswordRequestResult = false;
	private String userId = "";
	private String presenceId = "";
	private String password = "";
	private boolean rememberPassword = false;
	
	public void setUserId(String id) {
		userId = id;
	}
	
	public void setPresenceId(String presenceId) {
		this.presenceId = presenceId;
	}
	
	public void setPassword(String password) {
		this.password = password;
	}
	
	public void setRememberPassword(boolean rememberPassword) {
		this.rememberPassword = rememberPassword;
	}
	
	public boolean getRequestResult() {
		return updatePasswordRequestResult;
	}

	public String getUserId() {
		return userId;
	}
	
	public String getPresenceId() {
		return presenceId;
	}
	
	public String getPassword() {
		return password;
	}
	
	public boolean isRememberPassword() {
		return rememberPassword;
	}

	public void update() {
		RegisterService registerService = RegisterService.getService();
		PeApi peApi = registerService.getPeApi();
		// The API is stopped before the update and started again at the end of the method.
		peApi.Stop(false);
		updatePasswordRequestResult = registerService.getUIEngine().getPeUIEngine().updatePresencePassword(userId, presenceId, password);
		if (updatePasswordRequestResult) {
            String oldPresenceID = configMgr.getStringValue(configMgr.RAConfigGroupPeEngine,configParams.RA_S_PE_USRER_NAME);
            // A missing stored id counts as a change, so the local data is cleared.
            if( oldPresenceID == null || !oldPresenceID.equals(presenceId)){                    
                IMDatabase imdb = IMDatabase.getInstance();
                imdb.deleteDatabase();
                imdb.closeDatabase();
                registerService.getUIEngine().getPeUIEngine().resetFilterAndOrder();
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(registerService);
                SharedPreferences.Editor edit = sharedPreferences.edit();
                // Putting null removes the key from SharedPreferences.
                edit.putString( "self_presence_display_name", null );
                edit.commit();
            }

			// Written after the comparison above, so that check sees the old id.
			configMgr.setStringValue(configMgr.RAConfigGroupPeEngine, configParams.RA_S_PE_USRER_NAME, presenceId);
			// The password is stored encrypted only when it should be remembered; otherwise an
			// empty string is stored, and the save flag records 1 or 0 to match.
			if (rememberPassword) {
				String strPasswordEncrypted = AxUtils.encryptData(password);
				configMgr.setStringValue(configMgr.RAConfigGroupPeEngine, configParams.RA_S_PE_USRER_PASSWORD, strPasswordEncrypted);
			} else {
				configMgr.setStringValue(configMgr.RAConfigGroupPeEngine, configParams.RA_S_PE_USRER_PASSWORD, "");
			}
			configMgr.setIntValue(configMgr.RAConfigGroupPeEngine, configParams.RA_I_PE_USRER_PASSWORD_SAVE, (rememberPassword ? 1 : 0));
		}
        // Runs whether or not the update succeeded, so each Stop above is followed by a Start.
        peApi.Start();
	}

}

/*
 * Runs CAS sign-in on Android. It builds the active Session from stored configuration, tries saved
 * or configured credentials, and falls back to asking the user. To ask, it sends broadcasts to
 * CASReceiver and blocks the calling thread on a CASCredentials object until the dialog side
 * completes it. The shared state lives on the application object (active session, pending
 * CASCredentials, mobile-access and registered flags), so the methods read and write it rather
 * than fields here. initSession creates the session and runs guessCredentials when no user name
 * was saved; retryCASLogin and onSessionManagerCallFailed first fall back from a persisted home
 * server to the configured server before prompting again.
 */
package com.belneza.cas.network.android;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.belneza.RADialer.CASCredentials;
import com.belneza.RADialer.CASReceiver;
import com.belneza.RADialer.RADialer;
import com.belneza.RADialer.RADialerApp;
import com.belneza.RADialer.RegisterService;
import com.belneza.RADialer.jni.ax.AxHTTPClientAndroid;
import com.belneza.RADialer.jni.ax.AxLog;
import com.belneza.RADialer.jni.ax.AxUtils;
import com.belneza.RADialer.jni.configmgr.configMgr;
import com.belneza.RADialer.jni.configmgr.configParams;
import com.belneza.cas.network.AuthenticateCAS;
import com.belneza.cas.network.CAS400ResponseException;
import com.belneza.cas.network.CASException;
import com.belneza.cas.network.CASRequestCanceledException;
import com.belneza.cas.network.ILogger;
import com.belneza.cas.network.ISessionHost;
import com.belneza.cas.network.IUtils;
import com.belneza.cas.network.InvalidCASCredentialsException;
import com.belneza.cas.network.Session;

import java.net.URLEncoder;
import java.util.Vector;

public class AndroidSessionHost implements ISessionHost{

	public final static String CAS_INTENT_SHOW_LOGIN_DIALOG = "Cas.trigger_show_login_dialog";
	public final static String CAS_INTENT_DISMISS_LOGIN_DIALOG = "Cas.trigger_dismiss_login_dialog";
	public final static String CAS_INTENT_TRIGGER_COMMUNICATOR_LOGIN = "Cas.trigger_communicator_login";
	public final static String CAS_INTENT_VALIDATE_FAILED = "Cas.trigger_validate_failed";
	public final static String CAS_INTENT_MOBILE_ACCESS_NOT_ALLOWED = "Cas.trigger_mobile_access_not_allowed";
	
	/**
	 * Counts constructions across every instance; it is updated under the class lock so concurrent
	 * constructors still get distinct counts, and it only feeds the error log below.
	 */
	private static int createCounter = 0;
	
	private ILogger logger = new AndroidLogger();
	private IUtils utils = new AndroidUtils();
	/**
	 * Set only when the user cancels the dialog in retryCASLogin; while true, retryCASLogin
	 * returns false without prompting. A successful stored guess or the setter clears it.
	 */
	private boolean casLoginCanceledByUser = false;
	/**
	 * guessCASCredentialsInProgress is true only while initSession is inside guessCredentials;
	 * casCredentialsDialogCanceled is reset when a candidate credential validates.
	 */
	public final GuessingState casGuessingState = new GuessingState();

	private RADialerApp app;
	private Context mContext;
	
	/**
	 * Source for getSequenceID; it is read and incremented only under the instance lock.
	 */
	private long sequenceId = 0;
	
	public AndroidSessionHost(Context c) {
		mContext = c;
		// The cast requires the application context to be a RADialerApp; any other type throws
		// ClassCastException here.
		app = (RADialerApp) mContext.getApplicationContext();
		
		//Detect misuse in case AndroidSessionHost for some reason is instantiated more 
		//than once. This class is expected to be Singleton.
		synchronized(AndroidSessionHost.class) {
			++createCounter;
			if (createCounter > 1) {
				AxLog.e("AndroidSessionHost.AndroidSessionHost(): Likely bug. AndroidSessionHost was created more than once. createCounter=%d\n", createCounter);
			}
		}
	}
	
	/**
	 * Looks up the host through the dialer instance and returns null when there is none, rather
	 * than creating one.
	 */
	public static AndroidSessionHost getInstance() {
		RADialer dialer = RADialer.getInstance();
		return dialer != null ? dialer.getSessionHost() : null;
	}

	public boolean isAllowMobileAccess(){
		return app.isAllowMobileAccess;
	}
	@Override
	public Session getActiveSession() {
		return app.activeSession;
	}

	@Override
	public ILogger getLogger() {
		return logger;
	}
	
	@Override
	public IUtils getUtils() {
		return utils;
	}
	
	public RADialerApp getApp(){
		return app;
	}
	
	/**
	 * Sends a GET when json is null and a POST with json as the body otherwise. An HTTP 400
	 * becomes CAS400ResponseException, any other HTTP error becomes a CASException with a
	 * connectivity message, and every other exception is wrapped in CASException.
	 */
	@Override
	public String runFGCASRequest(String url, String json) {		
		logger.d("AndroidSessionHost.runFGCASRequest()", "url=" + url);
		
		try {
			AxHTTPClientAndroid axca = new AxHTTPClientAndroid();
			// The catch clauses below depend on request errors arriving as
			// HttpRequestErrorException.
			axca.setRaiseExceptionOnError(true);
			String responseJSON = null;
			if(json == null) {
				responseJSON = axca.IssueGetRequest(url, true);

			} else {
				responseJSON = axca.IssuePostRequest(url, "", json, true);
			}

			return responseJSON;
		} catch (AxHTTPClientAndroid.HttpRequestErrorException e){
			if(e.getResult().responseCode == 400)
				throw new CAS400ResponseException();

			throw new CASException("Unable to process the request due to lost connectivity. Please try again.");
		}catch (Exception e) {			
			throw new CASException(e);
		}
	}
	
	public void guessCredentials() throws CASRequestCanceledException, CASException {
		// Reloads the app reference before reading or creating the active session.
		app = (RADialerApp) mContext.getApplicationContext();
		if(app.activeSession == null)
		{
			// A newly created session starts unregistered.
			app.activeSession = createSession();
			app.isCommunicatorRegistered = false;
		}
		Vector<Credential> candidates = new Vector<Credential>();
		
		//Assuming the CAS server is in the same domain as the user, so we can construct a 
		//reasonable configuration item for the user name.
		String domain = configMgr.getStringValue(configMgr.RAConfigGroupCAS, configParams.RA_S_CAS_DEFAULT_DOMAIN);
		boolean bUserPresenceEnabled = false;
		// -1 leaves presence disabled; any positive value enables it.
		int val = (int) configMgr.getIntValue(configMgr.RAConfigGroupPeEngine, configParams.RA_I_PE_ENABLED);
		if (val != -1)
			bUserPresenceEnabled = val > 0 ? true : false;
		if(bUserPresenceEnabled)
		{
			String presenceUserId = 
				configMgr.getStringValue(configMgr.RAConfigGroupPeEngine, configParams.RA_S_PE_USRER_NAME);
			
			if (presenceUserId != null && presenceUserId.length() > 0)
			{
				String presencePassword = 
					configMgr.getStringValue(configMgr.RAConfigGroupPeEngine, configParams.RA_S_PE_USRER_PASSWORD);
				String password = "";
				if (presencePassword != null && presencePassword.length() != 0)
					password = AxUtils.decryptData(presencePassword);
				if (domain != null && domain.length() > 0)
					candidates.addElement(new Credential(domain + '\\' + presenceUserId, password));
				candidates.addElement(new Credential(presenceUserId, password));
			}
		}	
		String radUsername = configMgr.getStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RAMP_USR_ID);
		// A first character of NUL counts as an empty name.
		if (radUsername != null && radUsername.length() > 0 && radUsername.charAt(0) != 0)
		{
			String password = "";
			try
			{
				String radPassword = configMgr.getStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RAMP_CAS_USR_PASSWD);
				if (radPassword != null && radPassword.length() != 0)
					password = AxUtils.decryptData(radPassword);
			} catch (Exception e) {}

			if (domain != null && domain.length() > 0)
				candidates.addElement(new Credential(domain + '\\' + radUsername, password));
			candidates.addElement(new Credential(radUsername, password));
		}
		// -2 lies below any result seen, so the first negative result (for example -1) is
		// recorded. Its user name later prefills the prompt. A tie keeps the earlier candidate.
		int bestResult = -2;
		String bestUserName = null;
		String bestPassword = null;
		for(int i = 0; i < candidates.size(); i++) {
			Credential c = candidates.elementAt(i);
			// The candidate is placed in the active session before validation, so
			// validateCredentials(this) runs against it.
			setCASUserName(app.activeSession, c.userName);
			app.activeSession.password = c.password;
			try {
				int result = AuthenticateCAS.validateCredentials(this);
				if (result == 1)
				{
					logger.t("AndroidSessionHost.guessCredentials()", 
							"Successfully guessed CAS credentials. userName=" + c.userName);
					
					// Saves the working user name, the encrypted password and a save flag of 1, so
					// a later createSession finds them and initSession skips guessing.
					configMgr.setStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_CAS_USR_NAME, c.userName);
					String strPasswordEncrypted = AxUtils.encryptData( c.password);
					configMgr.setStringValue( configMgr.RAConfigGroupCommon,
							configParams.RA_S_CAS_USR_PASSWD, strPasswordEncrypted);
					configMgr.setIntValue( configMgr.RAConfigGroupCommon,
							configParams.RA_S_CAS_USRER_PASSWORD_SAVE, 1);	
					casLoginCanceledByUser = false;
					casGuessingState.casCredentialsDialogCanceled = false;
					app.isAllowMobileAccess = true;
					onAuthenticationSuccessful();
					return;
				}
				else  if (result > bestResult) {
					bestUserName = c.userName;
					if (result >= 0)
					{
						bestPassword = c.password;						
						// Result 0 shows the mobile-access notice and then throws. Because the
						// catch below rethrows CASException, this ends guessing without prompting.
						if(result == 0) //CAS Authentication Succeeded But Mobile Access Not Allowed
						{
							onMobileAccessNotAllowed();
						}
						throw new CASException("");
					} else
						bestResult = result;
				} 
			} catch (InvalidCASCredentialsException e) {
				logger.t("AndroidSessionHost.guessCredentials()", 
						"Wrongly guessed CAS credentials. userName=" + c.userName);
			} catch (CASException e) {
				throw e;
			} catch (Exception e) {
				throw new CASException(e);
			}				
		}
		// Repeats until validation succeeds, the user cancels, the thread is interrupted or an
		// exception escapes. An empty user name simply prompts again.
		while(true) {
			logger.t("AndroidSessionHost.guessCredentials()", "Prompting user for CAS credentials.");

			// The first prompt is prefilled with the best guessed name. The fields are then
			// cleared, so later prompts start with null values.
			app.casCredentials = new CASCredentials(bestUserName, bestPassword);
			bestUserName = null;
			bestPassword = null;
			// Before replacing the broadcast mechanism, a proper dialog must be
			// shown to the user
			Intent intent = new Intent(mContext, CASReceiver.class);
			intent.setAction(CAS_INTENT_SHOW_LOGIN_DIALOG);
			mContext.sendBroadcast(intent);
			
			try {
				// Blocks this thread until the dialog side completes app.casCredentials.
				app.casCredentials.waitForProducer();
			} catch (InterruptedException ie) {
				// dismiss the dialog in case we get interrupted
				intent = new Intent(mContext, CASReceiver.class);
				intent.setAction(CAS_INTENT_DISMISS_LOGIN_DIALOG);
				mContext.sendBroadcast(intent);
				// Catching InterruptedException clears the thread's interrupt status, so it is set
				// again before returning. The method then returns normally with the last tried
				// credentials still in the session.
				Thread.currentThread().interrupt();
				return;
			} catch (CASException e) {
				throw e;
			} catch (Exception e) {
				throw new CASException(e);
			}
			
			if (app.casCredentials.getCanceled()) {
				logger.t("AndroidSessionHost.guessCredentials()", "User canceled CAS credentials dialog.");
				// A cancel here does not set casLoginCanceledByUser, so a later retryCASLogin can
				// still prompt.
				throw new CASRequestCanceledException();
			}
			else {
				String casUserName = app.casCredentials.getUserName();
				if (casUserName != null && casUserName.length() > 0 && casUserName.charAt(0) != 0)
				{
					setCASUserName(app.activeSession, casUserName);
					app.activeSession.password = app.casCredentials.getPassword();			
					try	{
						int result = AuthenticateCAS.validateCredentials(this);
						// 1 means success, 0 means valid credentials without mobile access, and
						// any other result logs and loops back to prompt again.
						if (result == 1) {
							logger.t("AndroidSessionHost.guessCredentials()", 
									"User provided valid CAS credentials. casUserName=" + casUserName);
							app.isAllowMobileAccess = true;
							onAuthenticationSuccessful();
							return;
						}
						else if(result == 0) {
							logger.t("AndroidSessionHost.guessCredentials()", "User provided valid CAS credentials but account is not enabled for mobile Communicator. casUserName=" + casUserName);
							onMobileAccessNotAllowed();
							throw new CASException("");
						}
						
						logger.t("AndroidSessionHost.guessCredentials()", 
								"Invalid CAS credentials provided by user. casUserName=" + casUserName);	
					} catch (CASException e) {
						logger.w("AndroidSessionHost.guessCredentials()", 
								"Failed to validate CAS credentials. casUserName='" + casUserName + "' e=" + e.getMessage());						
						// This catch also receives the empty-message exception thrown for result
						// 0, and that one is rethrown unchanged. A non-empty message is first
						// shown through onValidateFailed, which blocks, and is then replaced by an
						// empty-message CASException.
						String alertMessage = e.getMessage();
						if(alertMessage != null && alertMessage.length() > 0)
						{
							onValidateFailed(alertMessage);
							e = new CASException("");
						}
						throw e;
					}
				}
				else {
					logger.d("AndroidSessionHost.guessCredentials()", "Empty CAS user name, prompting again.");
				}
			} 
		}		
	}

	/**
	 * The name is stored URL-encoded, and the short form drops everything up to the encoded
	 * backslash.
	 */
	private void setCASUserName(Session activeSession, String userName) {
		String encodedUserName = URLEncode(userName);
		activeSession.userName = encodedUserName;
		activeSession.userNameShort = getUserNameShort(encodedUserName); 
	}

	static String getUserNameShort(String encodedUserName) {
		int delim = encodedUserName.indexOf("%5C");
		return delim >= 0? encodedUserName.substring(delim + 3, encodedUserName.length()) : encodedUserName;
	}

	/**
	 * Uses the persisted home server when it is non-empty and the configured CAS server otherwise.
	 * A stored user name, even an empty one, is copied in with its decrypted password. A
	 * decryption failure is swallowed and leaves the password as "".
	 */
	protected Session createSession() {
		Session session = new Session();
		String address = getHomeServer();
		if(TextUtils.isEmpty(address))
			address = getConfigCasServer();
		session.serverName = address;
		session.serverPort = configMgr.getStringValue(configMgr.RAConfigGroupCAS, configParams.RA_S_CAS_SMLOGIN_PORT);
		session.cas_port = configMgr.getStringValue(configMgr.RAConfigGroupCAS, configParams.RA_S_CAS_PORT);
		
		String CASUsername = configMgr.getStringValue( configMgr.RAConfigGroupCommon, 
				configParams.RA_S_CAS_USR_NAME);
		if (CASUsername != null)
		{
			setCASUserName(session, CASUsername);
			String password = "";
			try	{
				String casPasswordValue = configMgr.getStringValue( configMgr.RAConfigGroupCommon,
						configParams.RA_S_CAS_USR_PASSWD);
				if (casPasswordValue != null && casPasswordValue.length() != 0)
					password = AxUtils.decryptData(casPasswordValue);
			}
			catch (Exception e) {}
			
			session.password = password; 
		}
		
		return session;
	}
	
	/**
	 * Loads the persisted CAS credentials or will create an empty session object
	 */
	@Override
	public boolean initSession() {
		// Always replaces any existing active session with a fresh one.
		app.activeSession = createSession();
		String casUserName = app.activeSession.userName;
		// If saved CAS user name is empty, try to guess credentials and
		// prompt user if necessary.
		if (casUserName == null || casUserName.length() == 0) {
			try {
				casGuessingState.guessCASCredentialsInProgress = true;
				guessCredentials();
			} catch (RuntimeException e) {
				logger.w("AndroidSessionHost.initSession()", 
						"Failed. Exception in guessCredentials(). e=" + e.toString());
				// On a runtime exception the half-built session is dropped and registration reset
				// before rethrowing. An interrupted guess returns normally, so initSession still
				// returns true with the session kept.
				app.activeSession = null;
				app.isCommunicatorRegistered = false;
				throw e;
			} finally {
				// Cleared in finally so the flag drops whether guessing returns, throws or is
				// interrupted.
				casGuessingState.guessCASCredentialsInProgress = false;
			}
		}	
		return true;
	}
	
	@Override
	public boolean retryCASLogin() {
		boolean retry = true;
		Session activeSession = app.activeSession;
		if (!TextUtils.isEmpty(activeSession.userName)
				&& !TextUtils.isEmpty(activeSession.password)) {
			// We have already guessed/obtained the credentials so no need to
			// bring up the Login Dialog. Check if the CAS home server has been
			// modified.
			String persistedHomeServer = getHomeServer();
			if (!TextUtils.isEmpty(persistedHomeServer)) {
				String server = activeSession.getServer();
				// getServer may be null, for example before any request set it; serverName is the
				// fallback.
				if(server == null)
					server = activeSession.serverName;
				String configuredCASServer = getConfigCasServer();

				// Failed to connect to the persisted CAS server (homeServer),
				// so get CAS login info from the configured
				// CAS server.
				if (server.equalsIgnoreCase(persistedHomeServer)
						&& !server.equalsIgnoreCase(configuredCASServer)) {
					// The home server is cleared and the session pointed at the configured server,
					// with its URI reset, and true is returned so the caller retries.
					setHomeServer("");
					activeSession.serverName = configuredCASServer;
					activeSession.setUri(null);
					return retry;
				}
			}
		}

		if (casLoginCanceledByUser == true) {
			logger.d("AndroidSessionHost.retryCASLogin()",
					"The previous login request was canceled, "
							+ "won't show CAS login dialog again.\n");
			return false;
		}
		// The new object goes on the app before the broadcast, and this thread waits on that same
		// object.
		CASCredentials r = new CASCredentials();
		app.casCredentials = r;
		// Before replacing the broadcast mechanism below, you must ensure you
		// have added a proper replacement for your dialog
		Intent i = new Intent(mContext, CASReceiver.class);
		i.setAction(CAS_INTENT_SHOW_LOGIN_DIALOG);
		mContext.sendBroadcast(i);

		try {
			r.waitForProducer();
		} catch (InterruptedException ie) {
			// dismiss the dialog in case we get interrupted
			i = new Intent(mContext, CASReceiver.class);
			i.setAction(CAS_INTENT_DISMISS_LOGIN_DIALOG);
			mContext.sendBroadcast(i);
			Thread.currentThread().interrupt();
			return false;
		} catch (CASException e) {
			throw e;
		} catch (Exception e) {
			throw new CASException(e);
		}

		if (r.getCanceled() == true) {
			logger.t("AndroidSessionHost.retryCASLogin", "User canceled the login dialog.\n");
			casLoginCanceledByUser = true;
			return false;
		}

		
		// The entered name is neither validated nor checked for emptiness here; returning true
		// leaves validation to the caller's retry.
		setCASUserName(app.activeSession, r.getUserName());
		app.activeSession.password = r.getPassword();
		
		return retry;
	}

	@Override
	public void onMobileAccessNotAllowed() {
		
		logger.d("AndroidSessionHost", "AndroidSessionHost.onMobileAccessNotAllowed");
		boolean showDialog = app.isAllowMobileAccess;
		app.isAllowMobileAccess = false;
		RADialer activity= RADialer.getInstance();
		if(activity != null)
		activity.reloadMainMenu();
		CASCredentials r = new CASCredentials();
		app.casCredentials = r;
		if(showDialog)
		{
			Intent i = new Intent(mContext, CASReceiver.class);
			i.setAction(CAS_INTENT_MOBILE_ACCESS_NOT_ALLOWED);
			mContext.sendBroadcast(i);
		}
		try {
			r.waitForProducer();
		} catch (InterruptedException ie) {
			// dismiss the dialog in case we get interrupted
			Intent i = new Intent(mContext, CASReceiver.class);
			i.setAction(CAS_INTENT_DISMISS_LOGIN_DIALOG);
			mContext.sendBroadcast(i);
			Thread.currentThread().interrupt();
			return;
		} catch (CASException e) {
			throw e;
		} catch (Exception e) {
			throw new CASException(e);
		}
	
		Intent intent = new Intent(mContext, RADialer.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("hide_tab", 5);
		RegisterService.getService().startActivity(intent);
	}
	/**
	 * Broadcasts the alert text under the "alert" extra, then blocks until the dialog side
	 * completes the new CASCredentials. An interrupt dismisses the dialog and returns.
	 */
	public void onValidateFailed(String alertMessage) {
		final String ALERT = "alert";
		CASCredentials r = new CASCredentials();
		app.casCredentials = r;
		Intent i = new Intent(mContext, CASReceiver.class);
		i.setAction(CAS_INTENT_VALIDATE_FAILED);
		i.putExtra(ALERT, alertMessage);
		mContext.sendBroadcast(i);
		try {
			r.waitForProducer();
		} catch (InterruptedException ie) {
			// dismiss the dialog in case we get interrupted
			i = new Intent(mContext, CASReceiver.class);
			i.setAction(CAS_INTENT_DISMISS_LOGIN_DIALOG);
			mContext.sendBroadcast(i);
			Thread.currentThread().interrupt();
			return;
		} catch (CASException e) {
			throw e;
		} catch (Exception e) {
			throw new CASException(e);
		}	
	}
	
	@Override
	public void onAuthenticationSuccessful() {
		String  homeServer = app.activeSession.getServer();
		app.isCommunicatorRegistered = true;

		if(homeServer == null)
			homeServer = app.activeSession.serverName;
			
		// If authentication was redirected to a CAS server other than the
		// configured CAS server, persist it as the CAS home server.
		if (homeServer.equalsIgnoreCase(getConfigCasServer())) {
			setHomeServer("");
		}
		else if (!homeServer.equalsIgnoreCase(getHomeServer())) {
			logger.d("AndroidSessionHost.onAuthenticationSuccessful()", 
					"Authentication redirected to a different server. Persisting new CAS home server. homeServer=" + homeServer);
			setHomeServer(homeServer);
		}		
	}

	@Override
	public boolean onSessionManagerCallFailed(Exception e) {
		if (app.activeSession.serverName != null
				&& app.activeSession.serverName
						.equalsIgnoreCase(getHomeServer())) {
			String configuredCASServer = getConfigCasServer();

			// Failed to connect to the persisted CAS server (homeServer),
			// so get CAS login info from the configured
			// CAS server. (If the current serverName in the cached session
			// doesn't already match the configured CAS server.)
			if (!app.activeSession.serverName.equalsIgnoreCase(configuredCASServer)) {
				logger.d("AndroidSessionHost.onSessionManagerCallFailed()", 
					"Failed attempt to call persisted CAS home server. " + 
					"Retrying with configured CAS server. activeSession.serverName='" +
					app.activeSession.serverName + "' configuredCASServer=" + configuredCASServer);
				setHomeServer("");
				app.activeSession.serverName = configuredCASServer;
				app.activeSession.setUri(null);
				return true;
			}
		}
		
		return false;
	}

	private String getConfigCasServer() {
		return configMgr.getStringValue(configMgr.RAConfigGroupCAS, configParams.RA_S_CAS_SERVER);
	}
	
	private String getHomeServer() {
		return configMgr.getStringValue(configMgr.RAConfigGroupCAS, configParams.RA_S_CAS_SERVER_LOCAL);
	}
	
	/**
	 * An empty string means no home server; createSession and retryCASLogin test for it with
	 * isEmpty.
	 */
	private void setHomeServer(String value) {
		configMgr.setStringValue(configMgr.RAConfigGroupCAS, configParams.RA_S_CAS_SERVER_LOCAL, value);
	}
	
	/*
	 * URL-encodes the value as UTF-8, so a "\\" becomes "%5C".
	 * Returns null if encoding fails.
	 */
	String URLEncode(String string)
	{
		String ret = null;
		try
		{
			ret = URLEncoder.encode(string, "UTF-8");
		}
		catch(Exception e)
		{
			AxLog.w("AndroidSessionHost.URLEncode(): Failed. Exception in URLEncoder.encode(). e=%s value='%s'\n", e, string);
		}
		return ret;
	}
	@Override
	public void clearActiveSession() {
		// Refuses to drop a session that still has an active command and throws CASException
		// instead.
		if (app.activeSession != null && app.activeSession.hasActiveCommand())
			throw new CASException("AndroidSessionHost.clearActiveSession() called when a command is active!");
		app.activeSession = null;
		app.isCommunicatorRegistered = false;
	}

	@Override
	public synchronized String getSequenceID() {
		return Long.toString(sequenceId++);
	}
	
	class Credential {
		public String userName;
		public String password;

		public Credential(String userName, String password) {
			this.userName = userName;
			this.password = password;
		}
	}
	
	public class GuessingState {
		public boolean casCredentialsDialogCanceled = false;
		public boolean guessCASCredentialsInProgress = false;
	}

	@Override
	public String getClientID() {
		// The client ID is a fixed prefix followed by the version reported by the service's device
		// object.
		return "SRAC-Android-" + RegisterService.getService().getAxDevice().getAppVersion();
	}

	public boolean isCasLoginCanceledByUser() {
		return casLoginCanceledByUser;
	}

	/**
	 * Passing false lets retryCASLogin show the login dialog again after a cancel.
	 */
	public void setCasLoginCanceledByUser(boolean casLoginCanceledByUser) {
		this.casLoginCanceledByUser = casLoginCanceledByUser;
	}
	
	
}

package com.belneza.RADialer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.belneza.RADialer.IMDatabase.IMDatabase;
import com.belneza.RADialer.IMDatabase.IMMessage;
import com.belneza.RADialer.IMDatabase.IMSession;
import com.belneza.RADialer.IMDatabase.Participant;
import com.belneza.RADialer.contact.ContactManager;
import com.belneza.RADialer.jni.ax.AxLog;
import com.belneza.RADialer.jni.callcontrol.CcApi;
import com.belneza.RADialer.jni.configmgr.configMgr;
import com.belneza.RADialer.jni.configmgr.configParams;
import com.belneza.RADialer.jni.peEngine.PeApi;
import com.belneza.RADialer.jni.peEngine.PeApiAckData;
import com.belneza.RADialer.jni.peEngine.PeApiBuddy;
import com.belneza.RADialer.jni.peEngine.PeApiDiscoveryInfo;
import com.belneza.RADialer.jni.peEngine.PeApiGroup;
import com.belneza.RADialer.jni.peEngine.PeApiIMComposing;
import com.belneza.RADialer.jni.peEngine.PeApiIMSession;
import com.belneza.RADialer.jni.peEngine.PeApiIMSessionStatus;
import com.belneza.RADialer.jni.peEngine.PeApiPresenceData;
import com.belneza.RADialer.jni.peEngine.PeError;
import com.belneza.RADialer.jni.peEngine.PeIMMessage;
import com.belneza.RADialer.jni.transmgr.TransMgrApi;
import com.belneza.RADialer.ui.PeUIBuddy;
import com.belneza.RADialer.ui.PeUIGroup;
import com.belneza.RADialer.ui.PresenceErrorDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * UI side of presence and chat. Turns the PeApi events that RADialerUIEngine hands to
 * processPeEvent into the buddy and group model (PeUIBuddy, PeUIGroup) and IMDatabase rows, tells
 * the registered screens, posts the chat and buddy-request notifications, and sends the screens'
 * commands to PeApi. The model answers to the UI thread and to the background buddy search, so
 * it is read and changed under this object's lock.
 */
public class PresenceUIEngine {

	/** Buddy list, group and own presence changes; presence state and pause changes. */
	public interface PeUIEngineListener {
		void onPeDataChangedListener(int eventId, Object data);
		void onPresenceStateChanged(int state);
		void onPresenceStatePaused(boolean paused);
	}

	/** Login start, login result and logoff, with the PeApi event type. */
	public interface PeLoginListener {
		void onLoginEvent(int type);
	}

	/** Result of a directory search started with search(). */
	public interface PeSearchListener {
		void onSearchResult(List<PeApiBuddy> buddies);
	}

	/** Errors reported by the presence server. */
	public interface PeErrorListener {
		void onError(PeError error);
	}

	/** The server turning presence or chat on or off. */
	public interface PeListener {
		void onPresenceEnableChanged(boolean isEnabled);
		void onIMEnableChanged(boolean isEnabled);
	}

	/** IM store changes, with the session row id (-1 for all sessions). */
	public interface PeIMListener {
		void onDataChanged(int changeType, long dbID);
	}

	// Presence states, one bit each. Screens test bit 2 for "ready".
	private static final int STATE_OFFLINE = 1;
	private static final int STATE_READY = 2;
	private static final int STATE_DISABLED = 4;
	private static final int STATE_LOGGING_IN = 8;

	// onPeDataChangedListener event ids.
	private static final int DATA_NOTIFICATIONS = 1;        // buddy requests, data null
	private static final int DATA_BUDDY_LIST = 2;           // whole list changed, data null
	private static final int DATA_SELF_PRESENCE = 3;        // own presence, data PeUIBuddy
	private static final int DATA_BUDDY_PRESENCE = 4;       // PeUIBuddy, or null for several
	private static final int DATA_BUDDY_ADDED = 5;          // PeUIBuddy
	private static final int DATA_BUDDY_REMOVED = 6;        // PeUIBuddy or null
	private static final int DATA_GROUP_CHANGED = 7;        // PeUIGroup added or renamed
	private static final int DATA_GROUP_REMOVED = 8;        // PeUIGroup
	private static final int DATA_BUDDY_GROUPS_CHANGED = 9; // PeUIBuddy

	// onDataChanged change types.
	private static final int IM_SESSION_ADDED = 1;
	private static final int IM_MESSAGE_ADDED = 2;
	private static final int IM_SESSION_UPDATED = 3;
	private static final int IM_SESSION_REMOVED = 4;
	private static final int IM_TYPING_CHANGED = 6;
	private static final int IM_ALL_SESSIONS_RESET = 7;

	private static final int IM_NOTIFICATION_ID = 20;
	private static final int BUDDY_REQUEST_NOTIFICATION_ID = 21;

	/** Group 0 holds buddies that are in no group; its server name "~" reads "Other contacts". */
	private static final int NO_GROUP_ID = 0;

	private static PresenceUIEngine sInstance;

	private final CopyOnWriteArrayList<PeUIEngineListener> mUIEngineObservers = new CopyOnWriteArrayList<PeUIEngineListener>();
	private final CopyOnWriteArrayList<PeLoginListener> mLoginObservers = new CopyOnWriteArrayList<PeLoginListener>();
	private final CopyOnWriteArrayList<PeSearchListener> mSearchObservers = new CopyOnWriteArrayList<PeSearchListener>();
	private final CopyOnWriteArrayList<PeErrorListener> mErrorObservers = new CopyOnWriteArrayList<PeErrorListener>();
	private final CopyOnWriteArrayList<PeListener> mPeObservers = new CopyOnWriteArrayList<PeListener>();
	private final CopyOnWriteArrayList<PeIMListener> mIMObservers = new CopyOnWriteArrayList<PeIMListener>();

	private final PeUIBuddy mSelfPresence = new PeUIBuddy();
	/** Every buddy by its handle (the UI id); groups hold these same objects. */
	private final Map<Integer, PeUIBuddy> mBuddies = new LinkedHashMap<Integer, PeUIBuddy>();
	private final List<PeUIGroup> mGroups = new ArrayList<PeUIGroup>();
	private final Set<Integer> mCollapsedGroupIds = new HashSet<Integer>();
	/** Buddies waiting for a group that addGroup asked for, by group name. */
	private final Map<String, List<PeUIBuddy>> mPendingGroupBuddies = new HashMap<String, List<PeUIBuddy>>();
	private final CopyOnWriteArrayList<PeApiAckData> mNotifications = new CopyOnWriteArrayList<PeApiAckData>();
	/** "Name is typing" texts by IM session row id. */
	private final Map<Long, String> mTypingStrings = new HashMap<Long, String>();

	private String mBuddyNameFilter = PeUIGroup.emBuddiesShowBuddyNameFilterDefault;
	private int mSortOrder = PeUIGroup.emBuddiesSortOrderDefault;

	private int mPresenceState = STATE_OFFLINE;
	private boolean mLoggedIn;
	private boolean mPaused;
	private boolean mUserLoggedOff;
	private boolean mUCDisabled;
	private boolean mShowPresenceLoginDialog;
	/** True once the "presence disabled" notice was shown since the line last registered. */
	private boolean mShowDisabledPresenceServerNotify;
	private boolean mShowIMIncomingDialog;
	private long mCurrDisplayedIMSessionDBID = -1;

	public PresenceUIEngine() {
		synchronized (PresenceUIEngine.class) {
			sInstance = this;
		}
	}

	/**
	 * The engine that RADialerUIEngine created, or a new one when none exists yet.
	 */
	public static synchronized PresenceUIEngine getInstance() {
		if (sInstance == null) {
			new PresenceUIEngine();
		}
		return sInstance;
	}

	// =========================================================================
	// Observers
	// =========================================================================

	public void addUIEngineObserver(PeUIEngineListener observer) {
		mUIEngineObservers.addIfAbsent(observer);
	}

	public void removeUIEngineObserver(PeUIEngineListener observer) {
		mUIEngineObservers.remove(observer);
	}

	public void addLoginObserver(PeLoginListener observer) {
		mLoginObservers.addIfAbsent(observer);
	}

	public void removeLoginObserver(PeLoginListener observer) {
		mLoginObservers.remove(observer);
	}

	public void addSearchObserver(PeSearchListener observer) {
		mSearchObservers.addIfAbsent(observer);
	}

	public void removeSearchObserver(PeSearchListener observer) {
		mSearchObservers.remove(observer);
	}

	public void addPeErrorObserver(PeErrorListener observer) {
		mErrorObservers.addIfAbsent(observer);
	}

	public void removePeErrorObserver(PeErrorListener observer) {
		mErrorObservers.remove(observer);
	}

	public void addPeObserver(PeListener observer) {
		mPeObservers.addIfAbsent(observer);
	}

	public void removePeObserver(PeListener observer) {
		mPeObservers.remove(observer);
	}

	public void addIMObserver(PeIMListener observer) {
		mIMObservers.addIfAbsent(observer);
	}

	public void removeIMObserver(PeIMListener observer) {
		mIMObservers.remove(observer);
	}

	private void notifyDataChanged(int eventId, Object data) {
		for (PeUIEngineListener observer : mUIEngineObservers) {
			observer.onPeDataChangedListener(eventId, data);
		}
	}

	private void setPresenceState(int state) {
		if (state != mPresenceState) {
			mPresenceState = state;
			notifyStateChanged();
		}
	}

	private void notifyStateChanged() {
		int state = getPresenceState();
		for (PeUIEngineListener observer : mUIEngineObservers) {
			observer.onPresenceStateChanged(state);
		}
	}

	private void notifyLogin(int type) {
		for (PeLoginListener observer : mLoginObservers) {
			observer.onLoginEvent(type);
		}
	}

	public void notifyIMDataChanged(int type, long dbId) {
		if (type == IM_SESSION_REMOVED) {
			removeTypingStringByDBID(dbId);
		}
		for (PeIMListener observer : mIMObservers) {
			observer.onDataChanged(type, dbId);
		}
	}

	// =========================================================================
	// State
	// =========================================================================

	/**
	 * 1 offline, 2 ready, 4 presence disabled, 8 logging in.
	 */
	public int getPresenceState() {
		return isPresenceEnabled() ? mPresenceState : STATE_DISABLED;
	}

	public boolean isLoggedIn() {
		return mLoggedIn;
	}

	/**
	 * Paused while the line to the mobility router is down.
	 */
	public boolean isPausePeUIEngine() {
		return mPaused;
	}

	/**
	 * -1 presence on; 0 turned off on this device; 1 off for this user on the server; 2 unified
	 * communications disabled by the presence server.
	 */
	public int getPresenceDisableLevel() {
		if (configMgr.getIntValue(configMgr.RAConfigGroupPeEngine, configParams.RA_I_PE_ENABLE_USRE_PRESENCE) != 1) {
			return 1;
		}
		if (mUCDisabled) {
			return 2;
		}
		if (configMgr.getIntValue(configMgr.RAConfigGroupPeEngine, configParams.RA_I_PE_ENABLED) <= 0) {
			return 0;
		}
		return -1;
	}

	public boolean isPresenceEnabled() {
		return getPresenceDisableLevel() == -1;
	}

	public boolean isUCDisabled() {
		return mUCDisabled;
	}

	public PeUIBuddy getSelfPresence() {
		return mSelfPresence;
	}

	public CopyOnWriteArrayList<PeApiAckData> getNotifications() {
		return mNotifications;
	}

	public long getCurrDisplayedIMSessionDBID() {
		return mCurrDisplayedIMSessionDBID;
	}

	public void setCurrDisplayedIMSessionDBID(long dbId) {
		mCurrDisplayedIMSessionDBID = dbId;
	}

	public boolean isShowPresenceLoginDialog() {
		return mShowPresenceLoginDialog;
	}

	public void setShowPresenceLoginDialog(boolean show) {
		mShowPresenceLoginDialog = show;
	}

	public void setShowDisabledPresenceServerNotify(boolean shown) {
		mShowDisabledPresenceServerNotify = shown;
	}

	public void setShowIMIncomingDialog(boolean show) {
		mShowIMIncomingDialog = show;
	}

	/**
	 * The line state from call control. Presence pauses while the line is down; once it is up
	 * again a presence user who did not log off is logged in.
	 */
	public void updateLine(boolean registered) {
		boolean paused = !registered;
		if (paused != mPaused) {
			mPaused = paused;
			for (PeUIEngineListener observer : mUIEngineObservers) {
				observer.onPresenceStatePaused(paused);
			}
		}
		if (registered && !mLoggedIn && mPresenceState != STATE_LOGGING_IN && !mUserLoggedOff
				&& isPresenceEnabled()) {
			logIn();
		}
	}

	// =========================================================================
	// Login
	// =========================================================================

	/**
	 * Without a stored presence id and password the login dialog is asked for instead.
	 */
	public void logIn() {
		PeApi peApi = PeApi.getInstance();
		if (peApi == null) {
			AxLog.w("PresenceUIEngine.logIn(): Failed. PeApi not available.\n");
			return;
		}
		String user = configMgr.getStringValue(configMgr.RAConfigGroupPeEngine, configParams.RA_S_PE_USRER_NAME);
		String password = configMgr.getStringValue(configMgr.RAConfigGroupPeEngine, configParams.RA_S_PE_USRER_PASSWORD);
		if (TextUtils.isEmpty(user) || TextUtils.isEmpty(password)) {
			mShowPresenceLoginDialog = true;
			return;
		}
		mUserLoggedOff = false;
		setPresenceState(STATE_LOGGING_IN);
		peApi.Start();
	}

	/**
	 * The user's own logoff: stays logged off until logIn().
	 */
	public void logOff() {
		mUserLoggedOff = true;
		PeApi peApi = PeApi.getInstance();
		if (peApi != null) {
			peApi.Stop(true);
		}
	}

	/**
	 * Sends the new presence credentials to the provisioning server.
	 */
	public boolean updatePresencePassword(String userId, String presenceId, String password) {
		return TransMgrApi.PresencePasswordUpdate(userId, presenceId, password);
	}

	private void onLoginResult(int result) {
		if (result == PeApi.PE_API_SUCCESS) {
			mLoggedIn = true;
			setLogoff(false);
			notifyLogin(PeApi.PEMSG_TYPE_PRESENSE_LOGIN);
			setPresenceState(STATE_READY);
		} else {
			AxLog.w("PresenceUIEngine: Login failed. result=%s\n", PeApi.peApiErrorToString(result));
			mLoggedIn = false;
			if (isLoginDialogError(result)) {
				mShowPresenceLoginDialog = true;
			}
			notifyLogin(PeApi.PEMSG_TYPE_PRESENSE_LOGIN);
			setPresenceState(STATE_OFFLINE);
		}
	}

	/**
	 * Errors the user answers in the presence login dialog.
	 */
	private static boolean isLoginDialogError(int error) {
		return error == PeApi.PE_API_SERVICE_ERROR_LOGIN_CREDENCIALS
				|| error == PeApi.PE_API_SERVICE_ERROR_PASSWORD_REQUEST;
	}

	private void onLoggedOff() {
		mLoggedIn = false;
		setLogoff(true);
		synchronized (mTypingStrings) {
			mTypingStrings.clear();
		}
		// Chats cannot go on without presence.
		IMDatabase imdb = IMDatabase.getInstance();
		imdb.resetAllIMSessions();
		imdb.closeDatabase();
		notifyIMDataChanged(IM_ALL_SESSIONS_RESET, -1);
		notifyLogin(PeApi.PEMSG_TYPE_PRESENSE_LOGOFF);
		setPresenceState(STATE_OFFLINE);
		notifyDataChanged(DATA_BUDDY_LIST, null);
	}

	/**
	 * Marks own presence and every buddy (through the contacts that carry them) logged off or
	 * back on.
	 */
	private void setLogoff(boolean logoff) {
		mSelfPresence.setLogoff(logoff);
		synchronized (this) {
			for (PeUIBuddy buddy : mBuddies.values()) {
				buddy.setLogoff(logoff);
			}
		}
		ContactManager contactManager = ContactManager.getInstance();
		if (contactManager != null) {
			contactManager.updateWhenPresenceOffline(logoff);
		}
	}

	// =========================================================================
	// Events from PeApi
	// =========================================================================

	/**
	 * One PeApi event; the payload sits in data under CcApi.MessagePeEvent_Data.
	 */
	public void processPeEvent(int type, Bundle data) {
		String key = CcApi.MessagePeEvent_Data;
		switch (type) {
		case PeApi.PEMSG_TYPE_OWNER_PRESENTITY_INFO: {
			PeApiPresenceData presence = data.getParcelable(key);
			if (presence != null) {
				mSelfPresence.updateWithPresence(presence);
				notifyDataChanged(DATA_SELF_PRESENCE, mSelfPresence);
			}
			break;
		}
		case PeApi.PEMSG_TYPE_PRESENTITY_INFO: {
			PeApiPresenceData presence = data.getParcelable(key);
			PeUIBuddy buddy = (presence == null) ? null : updateBuddyPresence(presence);
			if (buddy != null) {
				notifyDataChanged(DATA_BUDDY_PRESENCE, buddy);
			}
			break;
		}
		case PeApi.PEMSG_TYPE_PRESENTITY_INFO_LIST: {
			ArrayList<PeApiPresenceData> list = data.getParcelableArrayList(key);
			if (list != null) {
				for (PeApiPresenceData presence : list) {
					updateBuddyPresence(presence);
				}
				notifyDataChanged(DATA_BUDDY_PRESENCE, null);
			}
			break;
		}
		case PeApi.PEMSG_TYPE_BODY_ADD: {
			PeApiBuddy apiBuddy = data.getParcelable(key);
			if (apiBuddy != null) {
				notifyDataChanged(DATA_BUDDY_ADDED, addOrUpdateBuddy(apiBuddy));
			}
			break;
		}
		case PeApi.PEMSG_TYPE_BODY_REMOVE:
			notifyDataChanged(DATA_BUDDY_REMOVED, removeBuddy(data.getInt(key)));
			break;
		case PeApi.PEMSG_TYPE_BODY_MODIFY: {
			PeApiBuddy apiBuddy = data.getParcelable(key);
			if (apiBuddy != null) {
				notifyDataChanged(DATA_BUDDY_GROUPS_CHANGED, addOrUpdateBuddy(apiBuddy));
			}
			break;
		}
		case PeApi.PEMSG_TYPE_BODY_RESET:
			synchronized (this) {
				mBuddies.clear();
				for (PeUIGroup group : mGroups) {
					group.getAllBuddys().clear();
					group.getBuddys().clear();
				}
			}
			notifyDataChanged(DATA_BUDDY_LIST, null);
			break;
		case PeApi.PEMSG_TYPE_BODY_LIST_OPERATION: {
			ArrayList<PeApiBuddy> list = data.getParcelableArrayList(key);
			if (list != null) {
				for (PeApiBuddy apiBuddy : list) {
					if (apiBuddy.getOperation() == PeApi.qDelete) {
						removeBuddy(apiBuddy.getBuddyHandle());
					} else {
						addOrUpdateBuddy(apiBuddy);
					}
				}
				notifyDataChanged(DATA_BUDDY_LIST, null);
			}
			break;
		}
		case PeApi.PEMSG_TYPE_GROUP_ADD:
		case PeApi.PEMSG_TYPE_GROUP_MODIFY:
		case PeApi.PEMSG_TYPE_GROUP_ADD_ID: {
			PeApiGroup apiGroup = data.getParcelable(key);
			if (apiGroup != null) {
				PeUIGroup group = addOrUpdateGroup(apiGroup);
				if (type == PeApi.PEMSG_TYPE_GROUP_ADD_ID) {
					addPendingBuddies(group);
				}
				notifyDataChanged(DATA_GROUP_CHANGED, group);
			}
			break;
		}
		case PeApi.PEMSG_TYPE_GROUP_REMOVE: {
			PeUIGroup group = removeGroup(data.getInt(key));
			if (group != null) {
				notifyDataChanged(DATA_GROUP_REMOVED, group);
			}
			break;
		}
		case PeApi.PEMSG_TYPE_GROUP_RESET:
			synchronized (this) {
				mGroups.clear();
			}
			notifyDataChanged(DATA_BUDDY_LIST, null);
			break;
		case PeApi.PEMSG_TYPE_PRESENSE_BODYLIST_UPDATED:
			notifyDataChanged(DATA_BUDDY_LIST, null);
			break;
		case PeApi.PEMSG_TYPE_ERROR: {
			PeError error = data.getParcelable(key);
			if (error != null) {
				onError(error);
			}
			break;
		}
		case PeApi.PEMSG_TYPE_PRESENSE_LOGIN:
			onLoginResult(data.getInt(key));
			break;
		case PeApi.PEMSG_TYPE_PRESENSE_LOGIN_START:
			notifyLogin(type);
			setPresenceState(STATE_LOGGING_IN);
			break;
		case PeApi.PEMSG_TYPE_PRESENSE_LOGOFF:
			onLoggedOff();
			break;
		case PeApi.PEMSG_TYPE_WATCHERINFO: {
			ArrayList<PeApiAckData> list = data.getParcelableArrayList(key);
			if (list != null) {
				addBuddyRequests(list);
			}
			break;
		}
		case PeApi.PEMSG_TYPE_SEARCH: {
			ArrayList<PeApiBuddy> list = data.getParcelableArrayList(key);
			List<PeApiBuddy> result = (list != null) ? list : new ArrayList<PeApiBuddy>();
			for (PeSearchListener observer : mSearchObservers) {
				observer.onSearchResult(result);
			}
			break;
		}
		case PeApi.PEMSG_TYPE_PRESENCE_ENABLE:
			onPresenceEnable(data.getInt(key) != 0);
			break;
		case PeApi.PEMSG_TYPE_PESERVICE: {
			PeApiDiscoveryInfo info = data.getParcelable(key);
			if (info != null) {
				boolean imEnabled = (info.getMaskServices() & PeApi.sv_mgntIM) != 0;
				for (PeListener observer : mPeObservers) {
					observer.onIMEnableChanged(imEnabled);
				}
			}
			break;
		}
		case PeApi.PEMSG_TYPE_PRESENCE_IM_CONFERENCE_STATUS: {
			PeApiIMSessionStatus status = data.getParcelable(key);
			if (status != null) {
				processIMSessionStatus(status);
			}
			break;
		}
		case PeApi.PEMSG_TYPE_PRESENCE_IM_CONFERENCE_ID:
			onIMSessionId(data.getString(key));
			break;
		default:
			AxLog.d("PresenceUIEngine.processPeEvent(): Ignored. type=%d\n", type);
			break;
		}
	}

	private void onError(PeError error) {
		if (isLoginDialogError(error.getError())) {
			mShowPresenceLoginDialog = true;
		}
		for (PeErrorListener observer : mErrorObservers) {
			observer.onError(error);
		}
		RADialerUIEngine uiEngine = RADialerUIEngine.getInstance();
		Context context = RegisterService.getService();
		if (error.getData() != null && context != null && uiEngine != null && uiEngine.isAppInForeground()) {
			Intent intent = new Intent(context, PresenceErrorDialog.class);
			intent.putExtra(PresenceErrorDialog.ERROR_STRING, error.getData().toString());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	/**
	 * The presence server turning unified communications on or off for this user. When it is
	 * turned off the user is told once per registration.
	 */
	private void onPresenceEnable(boolean enabled) {
		boolean wasDisabled = mUCDisabled;
		mUCDisabled = !enabled;
		if (wasDisabled == mUCDisabled) {
			return;
		}
		if (mUCDisabled && !mShowDisabledPresenceServerNotify) {
			mShowDisabledPresenceServerNotify = true;
			Context context = RegisterService.getService();
			if (context != null) {
				Toast.makeText(context, R.string.presence_user_is_disabled, Toast.LENGTH_LONG).show();
			}
		}
		for (PeListener observer : mPeObservers) {
			observer.onPresenceEnableChanged(enabled);
		}
		notifyStateChanged();
	}

	// =========================================================================
	// Buddy and group model
	// =========================================================================

	private synchronized PeUIBuddy updateBuddyPresence(PeApiPresenceData presence) {
		PeUIBuddy buddy = mBuddies.get(presence.getBuddyHandle());
		if (buddy == null) {
			buddy = findBuddyByUri(presence.getEntity());
		}
		if (buddy != null) {
			// The handle of the presence record becomes the buddy's UI id.
			mBuddies.remove(buddy.getUiID());
			buddy.updateWithPresence(presence);
			mBuddies.put(buddy.getUiID(), buddy);
		}
		return buddy;
	}

	private synchronized PeUIBuddy addOrUpdateBuddy(PeApiBuddy apiBuddy) {
		PeUIBuddy buddy = mBuddies.get(apiBuddy.getBuddyHandle());
		if (buddy == null) {
			buddy = PeUIBuddy.initWithPeApiBuddy(apiBuddy);
			buddy.setLogoff(!mLoggedIn);
			mBuddies.put(buddy.getUiID(), buddy);
		} else {
			buddy.updateFromApiBuddy(apiBuddy);
		}
		placeBuddy(buddy);
		return buddy;
	}

	private synchronized PeUIBuddy removeBuddy(int handle) {
		PeUIBuddy buddy = mBuddies.remove(handle);
		for (PeUIGroup group : mGroups) {
			group.removeBuddy(handle);
		}
		return buddy;
	}

	/**
	 * Puts the buddy into each group it is a member of and takes it out of the others. A buddy
	 * without groups goes to group 0, which is made when the server has not sent it.
	 */
	private void placeBuddy(PeUIBuddy buddy) {
		if (buddy.getGroups().isEmpty()) {
			buddy.getGroups().add((short) NO_GROUP_ID);
		}
		if (buddy.isMemberOfGroup(NO_GROUP_ID) && findGroup(NO_GROUP_ID) == null) {
			mGroups.add(PeUIGroup.initWithPeApiGroup(new PeApiGroup("~", (short) NO_GROUP_ID, (short) NO_GROUP_ID)));
			Collections.sort(mGroups);
		}
		for (PeUIGroup group : mGroups) {
			if (!buddy.isMemberOfGroup(group.getGroupID())) {
				group.removeBuddy(buddy.getUiID());
			} else if (group.findBuddy(buddy.getUiID()) != buddy) {
				group.removeBuddy(buddy.getUiID());
				group.addUIBuddy(buddy);
			}
		}
	}

	private PeUIGroup findGroup(int groupId) {
		for (PeUIGroup group : mGroups) {
			if (group.getGroupID() == groupId) {
				return group;
			}
		}
		return null;
	}

	private synchronized PeUIGroup addOrUpdateGroup(PeApiGroup apiGroup) {
		PeUIGroup group = findGroup(apiGroup.getUid());
		if (group == null) {
			group = PeUIGroup.initWithPeApiGroup(apiGroup);
			mGroups.add(group);
			for (PeUIBuddy buddy : mBuddies.values()) {
				if (buddy.isMemberOfGroup(group.getGroupID())) {
					group.addUIBuddy(buddy);
				}
			}
		} else {
			group.copyFromPeApiGroup(apiGroup);
		}
		Collections.sort(mGroups);
		return group;
	}

	private synchronized PeUIGroup removeGroup(int groupId) {
		PeUIGroup group = findGroup(groupId);
		if (group != null) {
			mGroups.remove(group);
			mCollapsedGroupIds.remove(groupId);
		}
		return group;
	}

	/**
	 * Buddies that addGroup asked for go into the group the server has just made: known buddies
	 * get it added to their groups, new ones are added with it.
	 */
	private void addPendingBuddies(PeUIGroup group) {
		List<PeUIBuddy> pending;
		synchronized (this) {
			pending = mPendingGroupBuddies.remove(group.getDisplayName());
		}
		if (pending == null) {
			return;
		}
		List<PeApiBuddy> newBuddies = new ArrayList<PeApiBuddy>();
		for (PeUIBuddy buddy : pending) {
			List<Short> groups = new ArrayList<Short>(buddy.getGroups());
			groups.add((short) group.getGroupID());
			PeUIBuddy existing = findBuddyByUri(buddy.getUri());
			if (existing != null) {
				setGroups(existing.getUiID(), groups);
			} else {
				buddy.setGroups(groups);
				PeApiBuddy apiBuddy = buddy.apiBuddy();
				apiBuddy.setGroup(toGroupArray(groups));
				newBuddies.add(apiBuddy);
			}
		}
		if (!newBuddies.isEmpty()) {
			addBuddys(newBuddies);
		}
	}

	/**
	 * PeApi's group layout: MAX_PEGROUPS slots, unused ones -1.
	 */
	private static short[] toGroupArray(List<Short> groupIds) {
		short[] groups = new short[PeApi.MAX_PEGROUPS];
		for (int i = 0; i < groups.length; i++) {
			groups[i] = (i < groupIds.size()) ? groupIds.get(i).shortValue() : -1;
		}
		return groups;
	}

	public synchronized ArrayList<PeUIBuddy> getBuddies() {
		return new ArrayList<PeUIBuddy>(mBuddies.values());
	}

	public synchronized PeUIBuddy getPeUIBuddyByUIID(int uiId) {
		return mBuddies.get(uiId);
	}

	public synchronized PeUIBuddy getPeUIBuddyByName(String displayName) {
		for (PeUIBuddy buddy : mBuddies.values()) {
			if (TextUtils.equals(buddy.getDisplayName(), displayName)) {
				return buddy;
			}
		}
		return null;
	}

	public synchronized PeUIBuddy findBuddyByUri(String uri) {
		if (TextUtils.isEmpty(uri)) {
			return null;
		}
		for (PeUIBuddy buddy : mBuddies.values()) {
			if (uri.equalsIgnoreCase(buddy.getUri())) {
				return buddy;
			}
		}
		return null;
	}

	/**
	 * Null when no buddy has the uri.
	 */
	public String getBuddyNameByUri(String uri) {
		PeUIBuddy buddy = findBuddyByUri(uri);
		return (buddy != null) ? buddy.getDisplayName() : null;
	}

	/**
	 * The buddy with the participant's uri, else the one with its display name.
	 */
	public PeUIBuddy getPeUIBuddyByParticipant(Participant participant) {
		PeUIBuddy buddy = findBuddyByUri(participant.getUri());
		if (buddy == null && !TextUtils.isEmpty(participant.getDisplayName())) {
			buddy = getPeUIBuddyByName(participant.getDisplayName());
		}
		return buddy;
	}

	/**
	 * For the global search: buddies whose name contains the text, ignoring case, by name.
	 */
	public synchronized ArrayList<PeUIBuddy> getFilterBuddiesByName(String text) {
		String filter = (text == null) ? "" : text.trim().toLowerCase();
		ArrayList<PeUIBuddy> result = new ArrayList<PeUIBuddy>();
		for (PeUIBuddy buddy : mBuddies.values()) {
			String name = buddy.getDisplayName();
			if (name != null && name.toLowerCase().contains(filter)) {
				result.add(PeUIBuddy.initWithUIPeBuddy(buddy));
			}
		}
		Collections.sort(result, new Comparator<PeUIBuddy>() {
			@Override
			public int compare(PeUIBuddy b1, PeUIBuddy b2) {
				return b1.getDisplayName().compareToIgnoreCase(b2.getDisplayName());
			}
		});
		return result;
	}

	/**
	 * For the buddy list screens, built on the search thread: copies of every group, each
	 * showing its buddies that pass the filter (4 all, 5 online, 6 blocked) and the name text, in
	 * the current sort order.
	 */
	public synchronized ArrayList<PeUIGroup> getGroupsWithFilterBuddies(int filterId, String text) {
		ArrayList<PeUIGroup> result = new ArrayList<PeUIGroup>();
		for (PeUIGroup group : mGroups) {
			PeUIGroup copy = group.clone();
			copy.filterBuddies(filterId, text);
			copy.sortBuddies(mSortOrder);
			result.add(copy);
		}
		return result;
	}

	/**
	 * Groups a buddy can be added to (not the read-only ones).
	 */
	public synchronized List<PeUIGroup> getGroups() {
		List<PeUIGroup> result = new ArrayList<PeUIGroup>();
		for (PeUIGroup group : mGroups) {
			if (!group.isReadonly()) {
				result.add(group);
			}
		}
		return result;
	}

	/**
	 * Copies of the groups for the group screens, which edit names in place before saving.
	 * exceptSystem leaves out the read-only group and the monitor list, exceptFavorites the
	 * favorites groups, exceptEmpty the groups without buddies.
	 */
	public synchronized List<PeUIGroup> getGroupsExcept(boolean exceptSystem, boolean exceptFavorites, boolean exceptEmpty) {
		Context context = RegisterService.getService();
		List<PeUIGroup> result = new ArrayList<PeUIGroup>();
		for (PeUIGroup group : mGroups) {
			String name = group.getDisplayName();
			if (exceptSystem && (group.isReadonly()
					|| (context != null && context.getString(R.string.monitor_list).equalsIgnoreCase(name)))) {
				continue;
			}
			if (exceptFavorites && context != null
					&& (context.getString(R.string.group_favorite).equalsIgnoreCase(name)
					|| context.getString(R.string.group_favorites).equalsIgnoreCase(name))) {
				continue;
			}
			if (exceptEmpty && group.getAllBuddys().isEmpty()) {
				continue;
			}
			result.add(group.clone());
		}
		return result;
	}

	/**
	 * The groups as filtered by the last filterBuddies that still show a buddy (the edit list
	 * has no row for an empty group).
	 */
	public synchronized ArrayList<PeUIGroup> getVisibleGroups() {
		ArrayList<PeUIGroup> result = new ArrayList<PeUIGroup>();
		for (PeUIGroup group : mGroups) {
			if (!group.getBuddys().isEmpty()) {
				result.add(group);
			}
		}
		return result;
	}

	public synchronized PeUIGroup groupIndex(int groupId) {
		return findGroup(groupId);
	}

	public synchronized void filterBuddies(int filter, String name) {
		mBuddyNameFilter = (name == null) ? "" : name.trim();
		for (PeUIGroup group : mGroups) {
			group.filterBuddies(filter, mBuddyNameFilter);
			group.sortBuddies(mSortOrder);
		}
	}

	public synchronized void sortBuddies(int order) {
		mSortOrder = order;
		for (PeUIGroup group : mGroups) {
			group.sortBuddies(order);
		}
	}

	public String getBuddyNameFilter() {
		return mBuddyNameFilter;
	}

	public void setBuddyNameFilter(String filter) {
		mBuddyNameFilter = (filter == null) ? "" : filter;
	}

	/**
	 * Back to the defaults, for a new presence user: sort by name, show all, no name filter, all
	 * groups open.
	 */
	public void resetFilterAndOrder() {
		synchronized (this) {
			mSortOrder = PeUIGroup.emBuddiesSortOrderDefault;
			mBuddyNameFilter = PeUIGroup.emBuddiesShowBuddyNameFilterDefault;
			mCollapsedGroupIds.clear();
		}
		Context context = RegisterService.getService();
		if (context != null) {
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
			editor.remove("buddy_sort_order");
			editor.remove("buddy_filter");
			editor.commit();
		}
	}

	public synchronized boolean isGroupCollapsed(PeUIGroup group) {
		return mCollapsedGroupIds.contains(group.getGroupID());
	}

	public synchronized void setGroupCollapsed(PeUIGroup group, boolean collapsed) {
		if (collapsed) {
			mCollapsedGroupIds.add(group.getGroupID());
		} else {
			mCollapsedGroupIds.remove(group.getGroupID());
		}
	}

	/**
	 * Buddies can get IM while they are online: logged on and in a state other than offline,
	 * reset or unknown.
	 */
	public static boolean isAvailableForIM(PeUIBuddy buddy) {
		if (buddy == null || buddy.getLogoff()) {
			return false;
		}
		int state = buddy.getImState();
		return state != PeApi.eimUndefined && state != PeApi.eimOffline && state != PeApi.eimReset;
	}

	/**
	 * Presence ids compare without case and without a "sip:" prefix; an id without a domain
	 * matches the same user at any domain.
	 */
	public static boolean areTwoPresenceIdsTheSame(String id1, String id2) {
		if (TextUtils.isEmpty(id1) || TextUtils.isEmpty(id2)) {
			return false;
		}
		String a = stripSip(id1);
		String b = stripSip(id2);
		if (a.equalsIgnoreCase(b)) {
			return true;
		}
		if (!a.contains("@") || !b.contains("@")) {
			return a.split("@")[0].equalsIgnoreCase(b.split("@")[0]);
		}
		return false;
	}

	private static String stripSip(String id) {
		String trimmed = id.trim();
		return trimmed.regionMatches(true, 0, "sip:", 0, 4) ? trimmed.substring(4) : trimmed;
	}

	/**
	 * A single participant keeps the whole name; for several, each gives its first name.
	 */
	public static String shortenParticipantNames(List<Participant> participants) {
		StringBuilder names = new StringBuilder();
		for (Participant participant : participants) {
			String name = participant.getDisplayName();
			if (TextUtils.isEmpty(name)) {
				name = participant.getShortUri();
			}
			if (TextUtils.isEmpty(name)) {
				name = participant.getSmsPhoneNumber();
			}
			if (TextUtils.isEmpty(name)) {
				continue;
			}
			if (participants.size() > 1) {
				name = name.trim().split("\\s+")[0];
			}
			if (names.length() > 0) {
				names.append(IMMessage.MESSAGE_SEPARATOR);
			}
			names.append(name);
		}
		return names.toString();
	}

	// =========================================================================
	// Buddy and group commands (the model follows the server's events)
	// =========================================================================

	public void search(String text) {
		PeApi peApi = PeApi.getInstance();
		if (peApi != null) {
			peApi.Search(text);
		}
	}

	public void addBuddys(List<PeApiBuddy> buddies) {
		PeApi peApi = PeApi.getInstance();
		if (peApi != null && !buddies.isEmpty()) {
			peApi.AddBuddys(buddies);
		}
	}

	public void deleteBuddys(List<PeApiBuddy> buddies) {
		PeApi peApi = PeApi.getInstance();
		if (peApi != null && !buddies.isEmpty()) {
			peApi.DeleteBuddys(buddies);
		}
	}

	/**
	 * Sets the groups of one buddy, given by its UI id.
	 */
	public void setGroups(int buddyUiId, List<Short> groupIds) {
		PeApi peApi = PeApi.getInstance();
		if (peApi != null) {
			peApi.ModifyBuddyGroups(buddyUiId, toGroupArray(groupIds));
		}
	}

	/**
	 * Asks the server for a new group; the buddies are put into it once it exists (event
	 * GROUP_ADD_ID).
	 */
	public void addGroup(String name, List<PeUIBuddy> buddies) {
		PeApi peApi = PeApi.getInstance();
		if (peApi == null) {
			return;
		}
		if (!buddies.isEmpty()) {
			synchronized (this) {
				mPendingGroupBuddies.put(name, new ArrayList<PeUIBuddy>(buddies));
			}
		}
		peApi.AddGroup(new PeApiGroup(name, (short) -1, (short) -1));
	}

	public void modifyGroup(PeUIGroup group) {
		PeApi peApi = PeApi.getInstance();
		if (peApi != null) {
			peApi.ModifyGroup(group.apiGroup());
		}
	}

	public void deleteGroup(PeUIGroup group) {
		PeApi peApi = PeApi.getInstance();
		if (peApi != null) {
			peApi.DeleteGroup(group.getGroupID());
		}
	}

	/**
	 * Buddies that are in other groups too only leave this group; the rest are deleted.
	 */
	public void deleteAllBuddiesOfGroup(PeUIGroup group) {
		PeUIGroup own = groupIndex(group.getGroupID());
		if (own == null) {
			return;
		}
		List<PeUIBuddy> members;
		synchronized (this) {
			members = new ArrayList<PeUIBuddy>(own.getAllBuddys());
		}
		List<PeApiBuddy> toDelete = new ArrayList<PeApiBuddy>();
		for (PeUIBuddy buddy : members) {
			List<Short> groups = new ArrayList<Short>(buddy.getGroups());
			groups.remove(Short.valueOf((short) group.getGroupID()));
			if (groups.isEmpty()) {
				toDelete.add(buddy.apiBuddy());
			} else {
				setGroups(buddy.getUiID(), groups);
			}
		}
		deleteBuddys(toDelete);
	}

	// =========================================================================
	// Own presence
	// =========================================================================

	/**
	 * One of the PeApi eim* states; the server reports the resulting presence back.
	 */
	public void applyNewState(int state) {
		PeApi peApi = PeApi.getInstance();
		if (peApi != null) {
			peApi.SetStatus(state);
		}
	}

	/**
	 * One of the PeApi eloc* locations; custom is the text for elocCustom. The current activity
	 * is sent along unchanged.
	 */
	public void applyNewLocation(int location, String custom) {
		PeApi peApi = PeApi.getInstance();
		if (peApi != null) {
			peApi.SetExtendedStatus(location, mSelfPresence.getActivity(), (custom == null) ? "" : custom, 0);
		}
	}

	/**
	 * The status message; null clears it.
	 */
	public void applyNewStatus(String note) {
		PeApi peApi = PeApi.getInstance();
		if (peApi != null) {
			peApi.AddNote((note == null) ? "" : note);
		}
	}

	// =========================================================================
	// Buddy requests
	// =========================================================================

	private void addBuddyRequests(List<PeApiAckData> requests) {
		PeApiAckData added = null;
		for (PeApiAckData request : requests) {
			if (request.getAcknowleged() || findRequest(request.getUri()) != null) {
				continue;
			}
			mNotifications.add(request);
			added = request;
		}
		if (added != null) {
			Context context = RegisterService.getService();
			if (context != null) {
				Intent intent = new Intent(context, PresenceNotificationsActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				postNotification(context, BUDDY_REQUEST_NOTIFICATION_ID,
						context.getString(R.string.penotification_label),
						added.getDisplayName() + " " + context.getString(R.string.penotification_add_to),
						intent);
			}
			notifyDataChanged(DATA_NOTIFICATIONS, null);
		}
	}

	private PeApiAckData findRequest(String uri) {
		for (PeApiAckData request : mNotifications) {
			if (TextUtils.equals(request.getUri(), uri)) {
				return request;
			}
		}
		return null;
	}

	/**
	 * access -1 only acknowledges the request; an access level (2) also adds the requester as a
	 * buddy.
	 */
	public void acceptBuddyAdd(PeApiAckData request, int access) {
		PeApi peApi = PeApi.getInstance();
		if (peApi != null) {
			peApi.AcceptBuddyAdd(request.getUri(), access);
		}
		mNotifications.remove(request);
		if (mNotifications.isEmpty()) {
			cancelNotifications();
		}
		notifyDataChanged(DATA_NOTIFICATIONS, null);
	}

	public void acceptBuddyAddAll(int access) {
		List<String> uris = new ArrayList<String>();
		for (PeApiAckData request : mNotifications) {
			uris.add(request.getUri());
		}
		PeApi peApi = PeApi.getInstance();
		if (peApi != null && !uris.isEmpty()) {
			peApi.AcceptBuddiesAdd(uris, access);
		}
		mNotifications.clear();
		cancelNotifications();
		notifyDataChanged(DATA_NOTIFICATIONS, null);
	}

	/**
	 * Removes the buddy-request notification from the status bar; the requests stay listed.
	 */
	public void cancelNotifications() {
		cancelNotification(BUDDY_REQUEST_NOTIFICATION_ID);
	}

	// =========================================================================
	// Chat
	// =========================================================================

	private void processIMSessionStatus(PeApiIMSessionStatus status) {
		String sessionId = status.getSessionID();
		IMDatabase imdb = IMDatabase.getInstance();
		IMSession session = imdb.getIMSessionBySessionID(sessionId);
		long dbId = (session != null) ? session.getDatabaseID() : -1;
		Object lpData = status.getLpData();

		switch (status.getState()) {
		case PeApi.eimsesIncoming:
			if (lpData instanceof PeApiIMSession) {
				PeApiIMSession incoming = (PeApiIMSession) lpData;
				dbId = imdb.addIMSession(incoming, true);
				PeApi peApi = PeApi.getInstance();
				if (peApi != null) {
					peApi.PeApiAcceptIMSession(sessionId);
				}
				notifyIMDataChanged(IM_SESSION_ADDED, dbId);
				if (incoming.getMessage() != null) {
					showMessageNotification(dbId, incoming.getMessage());
				}
			}
			break;
		case PeApi.eimsesAccepted:
		case PeApi.eimsesConnected:
			if (session != null) {
				session.setSesState(status.getState());
				imdb.updateIMSession(session);
				notifyIMDataChanged(IM_SESSION_UPDATED, dbId);
			}
			break;
		case PeApi.eimsesTerminated:
			if (session != null) {
				session.setSesState(PeApi.eimsesTerminated);
				session.setLastKnownUIID(session.getUiID());
				session.setUiID("-1");
				imdb.updateIMSession(session);
				removeTypingStringByDBID(dbId);
				notifyIMDataChanged(IM_SESSION_UPDATED, dbId);
			}
			break;
		case PeApi.eimsesMessage:
			if (session != null && lpData instanceof PeIMMessage) {
				PeIMMessage message = (PeIMMessage) lpData;
				imdb.addMessageBySessionDBID(dbId, message);
				removeTypingStringByDBID(dbId);
				notifyIMDataChanged(IM_MESSAGE_ADDED, dbId);
				showMessageNotification(dbId, message);
			}
			break;
		case PeApi.eimsesComposing:
			if (session != null && lpData instanceof PeApiIMComposing) {
				setTypingString(dbId, (PeApiIMComposing) lpData);
				notifyIMDataChanged(IM_TYPING_CHANGED, dbId);
			}
			break;
		case PeApi.eimsesEjectBuddy:
		case PeApi.eimsesAddBuddy:
			if (session != null && lpData instanceof List) {
				boolean active = status.getState() == PeApi.eimsesAddBuddy;
				for (Object item : (List<?>) lpData) {
					if (item instanceof PeApiBuddy) {
						imdb.updateParticipantStatusBySessionDBID(dbId, PeUIBuddy.initWithPeApiBuddy((PeApiBuddy) item), active);
					}
				}
				notifyIMDataChanged(IM_SESSION_UPDATED, dbId);
			}
			break;
		default:
			AxLog.d("PresenceUIEngine.processIMSessionStatus(): Ignored. state=%s\n", PeApi.eimses_str(status.getState()));
			break;
		}
		imdb.closeDatabase();
	}

	/**
	 * The id the server gave to a chat this side started, which waits under
	 * IM_SESSION_CONNECTING_ID.
	 */
	private void onIMSessionId(String sessionId) {
		if (TextUtils.isEmpty(sessionId)) {
			return;
		}
		IMDatabase imdb = IMDatabase.getInstance();
		IMSession session = imdb.getIMSessionBySessionID(PeApi.IM_SESSION_CONNECTING_ID);
		if (session != null) {
			session.setUiID(sessionId);
			imdb.updateIMSession(session);
			notifyIMDataChanged(IM_SESSION_UPDATED, session.getDatabaseID());
		}
		imdb.closeDatabase();
	}

	private void setTypingString(long dbId, PeApiIMComposing composing) {
		StringBuilder names = new StringBuilder();
		if (composing.getState() == PeApi.ecomComposing && composing.getBuddies() != null) {
			for (PeApiBuddy buddy : composing.getBuddies()) {
				PeUIBuddy known = findBuddyByUri(buddy.getUri());
				String name = (known != null) ? known.getDisplayName() : buddy.getDisplayName();
				if (TextUtils.isEmpty(name)) {
					name = buddy.getShortUri();
				}
				if (names.length() > 0) {
					names.append(IMMessage.MESSAGE_SEPARATOR);
				}
				names.append(name);
			}
		}
		Context context = RegisterService.getService();
		synchronized (mTypingStrings) {
			if (names.length() == 0 || context == null) {
				mTypingStrings.remove(dbId);
			} else {
				mTypingStrings.put(dbId, context.getString(R.string.presence_im_typing, names.toString()));
			}
		}
	}

	/**
	 * Who is typing in the session ("Bob is typing..."), or null.
	 */
	public String getTypingStringByDBID(long dbId) {
		synchronized (mTypingStrings) {
			return mTypingStrings.get(dbId);
		}
	}

	public void removeTypingStringByDBID(long dbId) {
		synchronized (mTypingStrings) {
			mTypingStrings.remove(dbId);
		}
	}

	/**
	 * Leaves the chat; the server's "terminated" status marks the row inactive.
	 */
	public void closeIMSession(String sessionId) {
		if (TextUtils.isEmpty(sessionId) || "-1".equals(sessionId)) {
			return;
		}
		PeApi peApi = PeApi.getInstance();
		if (peApi != null) {
			peApi.PeApiTerminateIMSession(sessionId);
		}
	}

	public void closeAndDeleteIMSession(IMSession session, long dbId) {
		if (session.isActiveIMSession()) {
			closeIMSession(session.getUiID());
		}
		IMDatabase imdb = IMDatabase.getInstance();
		imdb.deleteIMSession(dbId);
		imdb.closeDatabase();
		notifyIMDataChanged(IM_SESSION_REMOVED, dbId);
	}

	/**
	 * Notifies an incoming message unless it is our own or its chat is on screen. The config
	 * decides whether chats notify at all and whether the text is shown.
	 */
	private void showMessageNotification(long dbId, PeIMMessage message) {
		Context context = RegisterService.getService();
		PeApiBuddy from = message.getToFrom();
		if (context == null || from == null || dbId == mCurrDisplayedIMSessionDBID
				|| configMgr.getIntValue(configMgr.RAConfigGroupPeEngine, configParams.RA_I_IM_NOTIFICATION_ENABLED) == 0) {
			return;
		}
		String selfId = configMgr.getStringValue(configMgr.RAConfigGroupPeEngine, configParams.RA_S_PE_USRER_NAME);
		if (areTwoPresenceIdsTheSame(selfId, from.getUri())) {
			return;
		}
		PeUIBuddy buddy = findBuddyByUri(from.getUri());
		String title = (buddy != null) ? buddy.getDisplayName() : from.getDisplayName();
		if (TextUtils.isEmpty(title)) {
			title = from.getUri();
		}
		boolean preview = configMgr.getIntValue(configMgr.RAConfigGroupPeEngine, configParams.RA_I_IM_SHOW_PREVIEW) != 0;
		String text = preview ? message.getMessage() : context.getString(R.string.presence_im_notification_text);

		Bundle navigation = new Bundle();
		navigation.putInt(ScreenNavigationActivity.NAVIGATE_TO_SCREEN, ScreenNavigationActivity.NAVIGATE_TO_CHAT_SCREEN);
		navigation.putLong(ScreenNavigationActivity.SESSION_DB_ID, dbId);
		Intent intent = new Intent(context, ScreenNavigationActivity.class);
		intent.putExtra(ScreenNavigationActivity.DATA, navigation);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		postNotification(context, IM_NOTIFICATION_ID, title, text, intent);
	}

	public void removeAllMessageNotifications() {
		cancelNotification(IM_NOTIFICATION_ID);
	}

	private static void postNotification(Context context, int id, String title, String text, Intent intent) {
		PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(R.drawable.notification_icon)
				.setContentTitle(title)
				.setContentText(text)
				.setTicker(text)
				.setContentIntent(pendingIntent)
				.setAutoCancel(true)
				.build();
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(id, notification);
	}

	private static void cancelNotification(int id) {
		Context context = RegisterService.getService();
		if (context != null) {
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			manager.cancel(id);
		}
	}
}

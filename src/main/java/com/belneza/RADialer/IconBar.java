/*
 * Builds and keeps the status header strip that shows the user's own presence, the extension or
 * name, and a row of state icons. One bar is kept per fragment in a static map. Static setters
 * such as setRegistrationState, setCallForward and setDND flip bits in one shared icon bitmask
 * under a lock. They then post a UI-thread pass that rebuilds every registered bar's icon row from
 * that mask. On each instance, reloadSelfPresenceView pulls self presence, config values, CHM
 * availability and a cached contact photo into either the Cosmo layout or the standard layout,
 * chosen by configMgr.isServerCosmo(). Each bar subscribes to presence, contact-manager and CAS
 * events in its constructor and reloads on them; destroyInstance removes it from the map and
 * unsubscribes it.
 */
package com.belneza.RADialer;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belneza.RADialer.cas.CasChmStatus;
import com.belneza.RADialer.cas.CasManager;
import com.belneza.RADialer.cas.CasObserver;
import com.belneza.RADialer.contact.ContactItem;
import com.belneza.RADialer.contact.ContactManager;
import com.belneza.RADialer.contact.DataContact;
import com.belneza.RADialer.jni.ax.AxLog;
import com.belneza.RADialer.jni.ax.AxUtils;
import com.belneza.RADialer.jni.configmgr.configMgr;
import com.belneza.RADialer.jni.configmgr.configParams;
import com.belneza.RADialer.ui.PeUIBuddy;
import com.belneza.RADialer.ui.mainscreen.AvailabilityStateScreen;
import com.belneza.RADialer.ui.menuscreen.QuickSettingScreen;
import com.belneza.RADialer.ui.slidingmenu.framework.RADialerScreenAbstract;
import com.belneza.RADialer.ui.slidingmenu.framework.SlidingBaseActivity;
import com.belneza.cas.network.CASException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/** The IconBar displays an orderly list of icons describing the current phone state. */

public class IconBar extends LinearLayout implements PresenceUIEngine.PeUIEngineListener,
									RADialerUIEngine.ContactManagerListener,CasObserver
{
    /**
     * Registry of live bars keyed by the owning fragment's hashCode(). The static map keeps each
     * bar reachable until destroyInstance removes it, and every static refresh iterates over its
     * values.
     */
    private static HashMap<Integer, IconBar> mInstanceList = new HashMap<Integer, IconBar>();

	/**
	 * Map key of this bar; it stays -1 until createNewInstance registers the bar, so
	 * destroyInstance only acts on bars created through that factory.
	 */
	private int mId=-1;
    public static int IMAGE_ICON_ID_BELNEZA_LOG = 0x00000000;
	public static int IMAGE_ICON_ID_ENTERPRISE_OFF = 0x00000002;
	public static int IMAGE_ICON_ID_ENTERPRISE_ON = 0x00000004;
	public static int IMAGE_ICON_ID_ENTERPRISE_VOIP = 0x00000008;
	public static int IMAGE_ICON_ID_CALL_FORWARDING = 0x00000010;

	/**
	 * Bit positions in m_icons_state; each one also indexes the matching drawable in
	 * m_iconResources, so the two must stay in the same order.
	 */
	public static int IMAGE_ICON_ID_BELNEZA_LOG_IDX = 0;
	public static int IMAGE_ICON_ID_ENTERPRISE_OFF_IDX = 1;
	public static int IMAGE_ICON_ID_ENTERPRISE_ON_IDX = 2;
	public static int IMAGE_ICON_ID_ENTERPRISE_VOIP_IDX = 3;
	public static int IMAGE_ICON_ID_CALL_FORWARDING_IDX = 4;
	public static int IMAGE_ICON_ID_DO_NOT_RING_ON_IDX = 5;

	/**
	 * Shared bitmask of visible icons for all bars: bit i shows m_iconResources[i]. The initial
	 * value 1 << 1 = 2 shows only the enterprise-off icon.
	 */
	private static int m_icons_state = 0x0 | 1 << IMAGE_ICON_ID_ENTERPRISE_OFF_IDX; // Default to the enterprise off icon only

	/**
	 * Serializes the read-modify-write of m_icons_state across callers; the posted UI refresh
	 * later reads the mask outside this lock.
	 */
	private static Object mIconStateLock = new Object();// guards updates of the icon state

	/**
	 * Last registerType passed to setRegistrationState while registered; it is left unchanged when
	 * registration is lost.
	 */
	private static int registeredCallType = 0;

	/**
	 * Photo cache shared by all bars, reused by getSelfImage while the resolved contact name stays
	 * equal to mOldContactName.
	 */
	private static Bitmap mSelfImage;
	private static String mOldContactName;

	private PeUIBuddy mSelfPresence;
	private ImageView mSelfPeStateView;
	private ImageView mSelfPeLocationView;
	private ImageView mSelfPeLocation;
	private ImageView mSelfChmState;
	private TextView mSelfName;
	private TextView mSelfChmStateText;
	private ImageView mSelfPhotoView;
	private TextView mNote;
    private PresenceUIEngine mUIEngine;
    private RADialerUIEngine mRaUIEngine;

	/**
	 * When true, the standard layout shows the presence note (mNote) once provisioned; set from
	 * the constructor's handlePersonalTVOnClick argument.
	 */
	private boolean m_showBusinessModeToast=false;

	private TextView m_Extension;

	 /**
	  * Sizes in dp, converted to pixels with the display density in the constructor.
	  */
	 private static int SPACE_BETWEEN_ICONS_IN_DP = 8;
	 private static int LEFT_PADDING_IN_DP 		= 7;
	 private static int RIGHT_PADDING_IN_DP 	= LEFT_PADDING_IN_DP;
	 private static int TOP_PADDING_IN_DP 		= 8;
	 private static int BOTTOM_PADDING_IN_DP 	= TOP_PADDING_IN_DP;

	/**
	 * Drawables indexed by the *_IDX constants. updateRegisteredIcon scans this array's length, so
	 * a new icon needs a new index constant and an entry at that same position.
	 */
	int m_iconResources[] = {
					R.drawable.radialer,
					R.drawable.actionbar_enterpriseoff,
					R.drawable.actionbar_enterpriseon,
					R.drawable.actionbar_enterprisevoip_icon,
					R.drawable.actionbar_callforward_icon,
					R.drawable.actionbar_do_not_ring_on
				};

    /**
     * Pixel values derived in the constructor; they stay 0 if the constructor returns early.
     */
    private int m_spaceBetweenIcons = 0;
    private int m_topPadding = 0;
	private int m_bottomPadding = 0;
    private Context m_context;
	private LinearLayout m_StatusBarlayout;
	private LinearLayout mIconLayout;

    private Fragment mFragment;
    
    /**
     * Returns early with no child views and no observers when the service or its presence engine
     * is missing. Such a bar still gets registered by createNewInstance, but all view refreshes
     * skip it because mIconLayout and mUIEngine are null.
     */
    IconBar(Fragment fragment,Context ctx,boolean handlePersonalTVOnClick) {
        super(ctx);
        RegisterService svc = RegisterService.getService();
        mUIEngine  = svc != null ? svc.getUIEngine().getPeUIEngine() : null;
        if (mUIEngine == null)
        {
            AxLog.w("IconBar.IconBar(): Failed to initialize. UI engine not available.\n");
            return;
        }
        // From here on, getService() and getUIEngine() are assumed non-null, because the check
        // above passed.
        mRaUIEngine = RegisterService.getService().getUIEngine();
        mUIEngine.addUIEngineObserver(this);
        mRaUIEngine.addContactManagerObserver(this);
        CasManager.getInstance().registerObserver(this);

        m_context = ctx;
        m_showBusinessModeToast = handlePersonalTVOnClick;

        // Converts the dp constants to pixels. For example, at density 2.0, 8 dp spacing gives
        // (int)(8 * 2.0) = 16 px, and the top and bottom paddings also give 16 px each.
        Display display = ((WindowManager) ctx.getSystemService(ctx.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density  = outMetrics.density;
        m_spaceBetweenIcons = (int)(SPACE_BETWEEN_ICONS_IN_DP * density);

        m_topPadding = (int)(TOP_PADDING_IN_DP * density);
        m_bottomPadding = (int)(BOTTOM_PADDING_IN_DP * density);

        LinearLayout.LayoutParams barParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        LayoutInflater mInflater = (LayoutInflater) ctx.getSystemService(ctx.LAYOUT_INFLATER_SERVICE);
        // The Cosmo layout has no tv_phone_number view, so m_Extension stays null there; later
        // code null-checks it before use.
        if (configMgr.isServerCosmo()) {
            m_StatusBarlayout = (LinearLayout)mInflater.inflate(R.layout.new_status_bar, null);
        } else {
            m_StatusBarlayout = (LinearLayout)mInflater.inflate(R.layout.status_bar, null);
            m_Extension = (TextView)m_StatusBarlayout.findViewById(R.id.tv_phone_number);
            m_Extension.setSelected(true);
        }

        m_StatusBarlayout.setLayoutParams(barParams);
        addView(m_StatusBarlayout);

        configMgr.getStringValue(configMgr.RAConfigGroupCallControl, configParams.RA_S_CC_LINE1_NUMBER);

        mIconLayout = (LinearLayout)m_StatusBarlayout.findViewById(R.id.layout_icon);
        // Starts with one icon showing enterprise-off, matching the default m_icons_state.
        // updateRegisteredIcon later reuses this child before it adds more.
        ImageView childIconView = createIconView();

        if (childIconView != null){
        	childIconView.setImageResource(m_iconResources [IMAGE_ICON_ID_ENTERPRISE_OFF_IDX]);
            mIconLayout.addView(childIconView);
        }
        // Each layout has its own set of presence views; fields belonging to the other layout stay
        // null.
        if (configMgr.isServerCosmo()) {
            mSelfPeLocation = (ImageView) m_StatusBarlayout.findViewById(R.id.user_loc);
            mSelfChmState  = (ImageView) m_StatusBarlayout.findViewById(R.id.user_chm_status);
            mSelfName     = (TextView)  m_StatusBarlayout.findViewById(R.id.user_name);
            mSelfChmStateText = (TextView)  m_StatusBarlayout.findViewById(R.id.user_status);
        } else {
            mSelfPeStateView = (ImageView) m_StatusBarlayout.findViewById(R.id.img_status);
            mSelfPeLocationView = (ImageView) m_StatusBarlayout.findViewById(R.id.img_location);
            mSelfPhotoView = (ImageView) m_StatusBarlayout.findViewById(R.id.contact_photo);
            mSelfPeStateView.setVisibility(View.VISIBLE);
            mSelfPeLocationView.setVisibility(View.VISIBLE);
            mSelfPhotoView.setVisibility(View.VISIBLE);
            mNote = (TextView) m_StatusBarlayout.findViewById(R.id.tv_im_note);
            if (handlePersonalTVOnClick) {
                mNote.setVisibility(View.VISIBLE);
            } else {
                mNote.setVisibility(View.GONE);
            }
            m_Extension.setFocusable(false);
        }
        mFragment = fragment;
        // Passing true forces the contact photo to be reloaded rather than taken from the static
        // cache.
        reloadSelfPresenceView(true);
    }

    private static boolean isInstanceRegistered(int id){
    	return mInstanceList.containsKey(id);
    }

    /*
    return an instance of IconBar that is already created (registered) or a new instance (not registered)
    */
    public static IconBar createNewInstance( Fragment fragment,boolean handlePersonalTVOnClick){
    	// register instance number of fragment
    	int registeredId = fragment.hashCode();
    	Activity fragmentContext;
    	IconBar newIconBar = null;
    	
    	// get an instance thats already registered or not
    	if (isInstanceRegistered(registeredId)){
    		newIconBar = mInstanceList.get(registeredId);
    	}
    	
    	// its not registered yet, so create a new one
    	if (null == newIconBar){
	    	// Uses the screen's own RADialer context when the fragment provides one, and otherwise
	    	// the hosting activity.
	    	if (fragment instanceof RADialerScreenAbstract)
	        {
	            fragmentContext = ((RADialerScreenAbstract)fragment).getRadialerContext();
	        }
	        else if ( fragment instanceof IdentityAndPrimaryStackScreen)
	        {
	        	fragmentContext = ((IdentityAndPrimaryStackScreen) fragment).getRadialerContext();
	        }
	        else
	        {
	            fragmentContext = fragment.getActivity();
	        }
	
	    	newIconBar = new IconBar(fragment, fragmentContext, handlePersonalTVOnClick); 
	    	newIconBar.mId = registeredId;
	    	mInstanceList.put(registeredId, newIconBar);//register it
    	}
    	// Posts an icon refresh so that a new bar shows the current shared mask rather than only
    	// its initial icon.
    	refreshIconBarView();

    	// Detaches the bar from any earlier parent, because Android rejects addView for a view
    	// that already has a parent.
    	if ( newIconBar.getParent() != null) ((ViewGroup)newIconBar.getParent()).removeView(newIconBar);// remove it from prevoius parent
    	
    	return newIconBar;
    }

    /**
     * Null or unregistered bars are ignored, and then no observers are removed either. Removal
     * happens before unsubscribing, so static refreshes stop reaching this bar.
     */
    public static void destroyInstance (IconBar instance){
    	if ((instance != null)&& (isInstanceRegistered(instance.mId ))){
    		mInstanceList.remove(Integer.valueOf (instance.mId));
            RegisterService svc = RegisterService.getService();
            if (svc != null) {
                RADialerUIEngine raEngine = svc.getUIEngine();
                if (raEngine != null)
                {
                    raEngine.getPeUIEngine().removeUIEngineObserver(instance);
                   	raEngine.removeContactManagerObserver(instance);
                    CasManager.getInstance().unregisterObserver(instance);
                }
            }
    	}

    }

	public static void setStatus(){
	}

	public static int getRegisteredCallType(){
		return registeredCallType;
	}



	/**
	 * Only changes the do-not-ring bit when the server is Cosmo; on other servers the mask is left
	 * unchanged.
	 */
	public static void setDND(boolean isDND) {

		int mIconPosn = IMAGE_ICON_ID_DO_NOT_RING_ON_IDX;

		if (configMgr.isServerCosmo()) {
			/* Turn on DND ON from this Icon State */
			synchronized (mIconStateLock)
			{
				// Sets or clears bit 5. For example, a mask of 2 with DND on becomes 2 | 32 = 34.
				if ( isDND == true) m_icons_state |= (1 << mIconPosn);
				else m_icons_state &= ~(1 << mIconPosn);

				refreshIconBarView();
			}
		}
	}



	public static void setCallForward(boolean isCallForward) {
		int mIconPosn = IMAGE_ICON_ID_CALL_FORWARDING_IDX;

		synchronized (mIconStateLock)
		{
		    // Bit 4: turning forwarding on with the mask at 2 gives 2 | 16 = 18, which shows
		    // call-forward then enterprise-off.
		    if (isCallForward == true) m_icons_state |= (1 << mIconPosn);
		    else m_icons_state &= ~(1 << mIconPosn);

			refreshIconBarView(); // Call the refresh from the UI thread to maintain thread safety
		}
	}

	public static void setVoiceMail( boolean voiceMail)
	{

	}

	/**
	 * Updates the extension text directly on the calling thread for each bar; it does nothing
	 * while the app is not provisioned.
	 */
	public static void setPersonalMode(boolean personal)
	{
        if (RADialer.isProvisioned()) {
            synchronized (mIconStateLock) {
                for (IconBar iconbar : mInstanceList.values()) {
                    iconbar.refreshExtensionTextView(personal);
                }
            }
        }
	}

	public static void setRegistrationState(boolean isRegistered, int reason, int registerType) {

    	// Clears all three registration bits first, so at most one of off, on or VoIP is shown. A
    	// registered type not listed below (for example 3) leaves all three bits clear.
    	synchronized (mIconStateLock) {
			m_icons_state &= ~(1 << IMAGE_ICON_ID_ENTERPRISE_OFF_IDX);
			m_icons_state &= ~(1 << IMAGE_ICON_ID_ENTERPRISE_ON_IDX);
			m_icons_state &= ~(1 << IMAGE_ICON_ID_ENTERPRISE_VOIP_IDX);


			if (isRegistered) {
                // Types 0, 1, 17 and 20 choose the icon from this mode: any value other than 1
                // shows the VoIP icon, and 1 shows enterprise-on. Types 2, 4, 8 and 24 always show
                // enterprise-on.
                int mode = (int)configMgr.getIntValue(configMgr.RAConfigGroupCommManager, configParams.RA_I_COMM_NETWORK_SELECTION_MODE);
                registeredCallType = registerType;
                if(registerType == 1) {
                    if(mode != 1) {
                        m_icons_state |= (1 << IMAGE_ICON_ID_ENTERPRISE_VOIP_IDX);
                    } else {
                        m_icons_state |= (1 << IMAGE_ICON_ID_ENTERPRISE_ON_IDX);
                    }
			    } else if (registerType == 2) {
					m_icons_state |= (1 << IMAGE_ICON_ID_ENTERPRISE_ON_IDX);
				} else if(registerType == 4) {
					m_icons_state |= (1 << IMAGE_ICON_ID_ENTERPRISE_ON_IDX);
				} else if(registerType == 8) {
					m_icons_state |= (1 << IMAGE_ICON_ID_ENTERPRISE_ON_IDX);
				} else if(registerType == 17 || registerType == 20) {
                    if (mode != 1) {
                        m_icons_state |= (1 << IMAGE_ICON_ID_ENTERPRISE_VOIP_IDX);
                    } else {
                        m_icons_state |= (1 << IMAGE_ICON_ID_ENTERPRISE_ON_IDX);
                    }
                } else if(registerType == 24) {
                    m_icons_state |= (1 << IMAGE_ICON_ID_ENTERPRISE_ON_IDX);
                } else if (registerType == 0) {
                    AxUtils.axLog(8, 1,
                            "IconBar.setRegistrationState(): registerType=CallTypeUnknown, Set Registration icon relies on RA_I_COMM_NETWORK_SELECTION_MODE=" + mode + "\n");
                    if (mode != 1) {
                        m_icons_state |= (1 << IMAGE_ICON_ID_ENTERPRISE_VOIP_IDX);
                    } else {
                        m_icons_state |= (1 << IMAGE_ICON_ID_ENTERPRISE_ON_IDX);
                    }
			    }
			} else {
				// When not registered, only the enterprise-off bit is set, whatever the reason or
				// type.
				m_icons_state |= (1 << IMAGE_ICON_ID_ENTERPRISE_OFF_IDX);
			}

            refreshIconBarView(); // Call the refresh from the UI thread to maintain thread safety
        }

		return;
	}

	public static void setCallType(int callType) {
	}

	/**
	 * Leaves the mask unchanged and only posts a refresh of all icon rows.
	 */
	public static void setPersonalCall(boolean personalCall) {
		synchronized (mIconStateLock)
		{
			refreshIconBarView(); // Call the refresh from the UI thread to maintain thread safety
		}
		return;
	}

	/**
	 * Each bar posts its own UI-thread reload, so the lock covers only the iteration over the map.
	 */
	public static void refreshDnD() {
		synchronized (mIconStateLock)
		{
			reloadSelfPresence();
		}
		return;
	}

	private static void reloadSelfPresence() {
		for (IconBar iconbar : mInstanceList.values())
		{
			iconbar.reloadSelfPresenceView();
		}
	}

	public static void setConferenceCall(boolean conferenceCall) {
	}

    /**
     * Skips the refresh entirely when RADialer.getContext() is null. Otherwise the runnable reads
     * m_icons_state when it runs, so several quick setter calls each post a pass and each pass
     * shows the latest mask.
     */
    private static void refreshIconBarView() {
		if (RADialer.getContext() != null){
			RADialer.getContext().runOnUiThread(new Runnable() {
			    @Override
			    public void run() {
					for (IconBar iconbar : mInstanceList.values())
					{
						iconbar.updateRegisteredIcon();
					}
			    }
			});
		}
    }

    /**
     * Runs on the caller's thread; each bar's updateInfoFromConfig also rewrites the shared mask
     * through the static setters.
     */
    public static void updateFromConfig()
	{
        for (IconBar iconbar : mInstanceList.values())
        {
            iconbar.updateInfoFromConfig();
        }
	}

	/**
	 * Builds the drawable list from the highest bit down, so higher indices appear first. For
	 * example, mask 18 (bits 1 and 4) gives [call-forward, enterprise-off].
	 */
	private void updateRegisteredIcon(){
		if (mIconLayout != null){
			ArrayList<Integer> mIconList = new ArrayList<Integer>();
			for( int i = m_iconResources.length -1; i >= 0; i--) {
				int temp = m_icons_state & ( 1 << i );

				 if( temp != 0 )  {
					 mIconList.add(m_iconResources [i]);
				 }
			}
			int mListSize=mIconList.size();
			int mChildCount = mIconLayout.getChildCount();
			int i=0;
			// Reuses existing children and only ever adds new ones. For example, with 1 child and
			// 2 icons, child 0 gets the first icon and one view is created for the second. Surplus
			// children are never removed.
			if (mListSize>=mChildCount){
				for( i = 0; i < mChildCount; i++){
					ImageView mIcon = (ImageView)mIconLayout.getChildAt(i);
					mIcon.setImageResource(mIconList.get(i));
					mIcon.setVisibility(View.VISIBLE);
				}
				for( i = mChildCount; i < mListSize; i++){
					ImageView mIconView = createIconView();
					mIconView.setImageResource(mIconList.get(i));
					mIconLayout.addView(mIconView);
				}
			}
			else{
				// With fewer icons than children (for example 1 icon, 3 children), child 0 is
				// updated and children 1 and 2 are set GONE, so they take no space.
				for( i = 0; i < mListSize; i++){
					ImageView mIcon = (ImageView)mIconLayout.getChildAt(i);
					mIcon.setImageResource(mIconList.get(i));
					mIcon.setVisibility(View.VISIBLE);
				}
				for( i = mListSize; i < mChildCount; i++){
					ImageView mIcon = (ImageView)mIconLayout.getChildAt(i);
					mIcon.setVisibility(View.GONE);
				}
			}

		}
	}
    /**
     * Opens the common settings screen. It casts m_context to SlidingBaseActivity and to RADialer,
     * so it needs that activity type as the bar's context.
     */
    private class ExtensionOnClickListener implements OnClickListener{
		@Override
		public void onClick(View v) 
		{
			QuickSettingScreen quickScreen = new QuickSettingScreen((SlidingBaseActivity) m_context);
			((RADialer) IconBar.this.m_context).switchContentView(quickScreen, "CommonSettings", true);
		}
	}
	private void refreshExtensionTextView(boolean isPersonal){
		updateExtensionText(isPersonal);
	}

    public void updateExtensionText(boolean bPersonalNumberIsValid)
    {
		if (RADialer.isClientEnabled(m_context)) {
            String  extension;

            if (bPersonalNumberIsValid) {
                extension = configMgr.getStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RAMP_DEV_CELLNUM);
                extension = PhoneNumberUtils.formatNumber(extension);
            } else {
                extension = configMgr.getStringValue(configMgr.RAConfigGroupCallControl, configParams.RA_S_CC_LINE1_NUMBER);
            }
            if (configMgr.isServerCosmo()) {
                if (mSelfName != null) {
                    mSelfName.setText(extension);
                }
            } else {
                if (m_Extension != null) {
                    m_Extension.setText(extension);
                }
            }
        } else {
            if (configMgr.isServerCosmo()) {
                if (mSelfName != null) {
                    mSelfName.setText(R.string.settings_disabled_detail);
                }
            } else {
                if (m_Extension != null) {
                    m_Extension.setText(R.string.settings_disabled_detail);
                }
            }
        }
	
		
    }

	private void updateInfoFromConfig()
	{

		// Reads the private-mode flag with getIntValue, even though the key is named like a string
		// setting; only the value 1 counts as private.
		boolean bPrivateMode = configMgr.getIntValue(configMgr.RAConfigGroupCallControl, configParams.RA_S_PRIVATE_MODE) == 1;

		refreshExtensionTextView(bPrivateMode);

		int i = (int)configMgr.getIntValue(configMgr.RAConfigGroupCallControl, configParams.RA_I_CC_SIP_DND);
		setDND(i == 1);

		// Voicemail forwarding is only checked when number forwarding is 0. For example,
		// FWD2NUMSTATUS=0 and CALLFW_VM=1 first clear bit 4 and then set it, posting two
		// refreshes.
		i = (int)configMgr.getIntValue(configMgr.RAConfigGroupCallControl, configParams.RA_I_CC_SIP_FWD2NUMSTATUS);
		setCallForward(i == 1);
		if (i == 0) {
			i = (int) configMgr.getIntValue(configMgr.RAConfigGroupCallControl, configParams.RA_I_CC_SIP_CALLFW_VM);
			setCallForward(i == 1);
		}

		i = (int)configMgr.getIntValue(configMgr.RAConfigGroupCallControl, configParams.RA_I_CC_MWISTATUS);
		setVoiceMail(i == 1);

        RegisterService svc = RegisterService.getService();
        RADialerUIEngine raEngine = null;
        if (svc != null)
            raEngine = svc.getUIEngine();
        // The reason passed on is always 0. The registration icon is refreshed only when both the
        // UI engine and the call-control API are available.
        int sipRegReason = 0;
        if (raEngine != null && svc.getCcApi() != null)
            setRegistrationState(svc.getCcApi().isRegistered(), sipRegReason, raEngine.sipRegisteredType());
	}

	/**
	 * Resolves the user's own contact in two tries: first by the presence display name, then by
	 * the name looked up from the presence URI. A match needs a contact id, a non-empty photo URI
	 * and presence in the local contacts. Every failure path clears the shared cache and returns
	 * null.
	 */
	private Bitmap getSelfImage(boolean reloadPhoto)
	{
		String name = "";

		Activity context =RADialer.getContext();
		ContactManager contactManager = ContactManager.getInstance();
		if ((context == null) || (mUIEngine == null) || (contactManager == null))
		{
			AxLog.w("IconBar.getSelfImage(): Failed. RADialer is not running or the service is not working.\n");
			clearSelfImage();
			return null;
		}

		PeUIBuddy selfPresence = mUIEngine.getSelfPresence();
		if (selfPresence == null)
		{
			AxLog.w("IconBar.getSelfImage(): Failed. getSelfPresence() returned null.\n");
			clearSelfImage();
			return null;
		}

        Long contactId = null;
        boolean isExist;
        name = "";
        ContactItem contactItem;
        contactItem = contactManager.findContactByName(selfPresence.getDisplayName());
        if (contactItem != null && contactItem.getContactId() != null && !TextUtils.isEmpty(contactItem.getPhotoURI())) {
            // The name is only recorded when the contact is confirmed local, so the cache key
            // below reflects the contact actually used.
            isExist = DataContact.isContactItemInLocalContact(context, contactItem.getDisplayName());
            if (isExist) {
                name = contactItem.getDisplayName();
                contactId= contactItem.getContactId();
            }
        }

        if (contactId == null)
        {
            // Fallback lookup; name is replaced by the URI-derived name even if no contact
            // matches, and it is then used in the log and as the cache key.
            name = DataContact.getContactNameByUri(RADialer.getContext(), selfPresence.getUri());
            contactItem = contactManager.findContactByName(name);
            if (contactItem != null && contactItem.getContactId() != null && !TextUtils.isEmpty(contactItem.getPhotoURI())) {
                isExist = DataContact.isContactItemInLocalContact(context, contactItem.getDisplayName());
                if (isExist) {
                    contactId= contactItem.getContactId();
                }
            }
        }

		if (contactId == null)
		{
			AxLog.d("IconBar.getSelfImage(): No contact found, cannot set photo. contactName='%s'\n", name);
			clearSelfImage();
			return null;
		}

		// Reuse the cached image unless the contact name changed or a reload is requested.
		// Otherwise, get the image from the contact ID.
		if (mSelfImage == null || mSelfImage.isRecycled() || !name.equals(mOldContactName) || reloadPhoto)
		{
			try{
				mSelfImage = DataContact.getBitmapFromContactID(context, contactId);
			}catch(Exception e){
				AxLog.w("IconBar.getSelfImage(): Failed to load image from contact. contactId=%s e=%s\n", contactId.toString() ,e.toString());
				clearSelfImage();
				return null;
			}
			mOldContactName = name;
		}

		return mSelfImage;
	}
	public static void clearSelfImage()
	{
		mSelfImage = null;
		mOldContactName = "";
	}

    /**
     * Posts the reload and keeps the cached photo, which is the form used by the presence and CHM
     * callbacks.
     */
    public void reloadSelfPresenceView() {
        reloadSelfPresenceViewOnUiThread(false);
    }

    public void reloadSelfPresenceViewOnUiThread(final boolean reloadPhoto) {
        if (RADialer.getContext() != null){
            RADialer.getContext().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    reloadSelfPresenceView(reloadPhoto);
                }
            });
        }
    }

    /**
     * eventChanged is passed on as the photo-reload flag. updateInfoFromConfig runs before the
     * presence check, so the icons and the extension text refresh even when there is no self
     * presence or the client is disabled.
     */
    public void reloadSelfPresenceView(boolean eventChanged) {
        if (mUIEngine != null ) {
            mSelfPresence = mUIEngine.getSelfPresence();
            boolean isProvision = false;
            updateInfoFromConfig();
            if (mSelfPresence != null && RADialer.isClientEnabled(m_context)) {

                // Any DND config value above 0 counts as supported. While logged out, the standard
                // layout shows the do-not-disturb image instead of the presence state image.
                boolean isDnDSupport = (int) configMgr.getIntValue(configMgr.RAConfigGroupCallControl, configParams.RA_I_CC_SIP_DND) > 0 ? true : false;
                if (!mUIEngine.isLoggedIn()) {
                    if (!configMgr.isServerCosmo()) {
                        if (mSelfPeStateView != null) {
                            if (isDnDSupport) {
                                mSelfPeStateView.setBackgroundResource(R.drawable.img_donotdisturb);
                            } else {
                                mSelfPeStateView.setBackgroundResource(mSelfPresence.stateImage());
                            }
                        }
                    }
                    // isProvision means logged in here; only in that case is the contact photo
                    // loaded further down.
                    isProvision = false;
                } else {
                    if (!isDnDSupport && mSelfPresence.getImState() == 3) {
                        mSelfPresence.setImState(3);
                    }
                    isProvision = true;
                }
                if (configMgr.isServerCosmo()) {
                    if (mSelfPeLocation != null) {
                        // A location image id of 0 hides the Cosmo location view and clears its
                        // background, so it takes no space.
                        if (mSelfPresence.locImage() == 0) {
                            mSelfPeLocation.setBackgroundResource(0);
                            mSelfPeLocation.setVisibility(View.GONE);
                        } else {
                            mSelfPeLocation.setVisibility(View.VISIBLE);
                            mSelfPeLocation.setBackgroundResource(mSelfPresence.locImage());
                        }
                    }
                    // Logged out shows mode 0. If CAS has no status yet, the static mCHMMode keeps
                    // its previous value, which all bars share.
                    CasChmStatus chm = CasManager.getInstance().getLastChmStatus();
                    if (chm != null) {
                        mCHMMode = mUIEngine.isLoggedIn() ? chm.getChmMode() : 0;
                    }
                    AvailabilityStateScreen.AvailabilityInfo availabilityInfo = AvailabilityStateScreen.AvailabilityInfo.getAvailabilityInfo(mCHMMode);

                    if (mSelfChmState != null) {
                        mSelfChmState.setBackgroundResource(availabilityInfo.imageId);
                    }
                    if (mSelfChmStateText != null) {
                        mSelfChmStateText.setText(availabilityInfo.getDescriptionText(getContext()));
                    }
                } else {

                    // isPovision comes from RADialer.isProvisioned() and decides visibility;
                    // isProvision (logged in) decides whether a photo is fetched.
                    boolean isPovision = RADialer.isProvisioned();
                    if (mSelfPhotoView != null) {
                        mSelfPhotoView.setVisibility(isPovision ? VISIBLE : GONE);
                        if (mSelfPhotoView.getVisibility() == VISIBLE) {
                            Bitmap bmp = null;
                            if (isProvision) {
                                bmp = getSelfImage(eventChanged);
                            }
                            // With no photo, the placeholder is set as the background, and
                            // setImageBitmap(null) clears any earlier foreground image so that the
                            // placeholder shows.
                            if (null == bmp) {
                                mSelfPhotoView.setBackgroundResource(R.drawable.incomingcall_nopic);
                            }
                            mSelfPhotoView.setImageBitmap(bmp);
                        }
                    }
                    if (m_Extension != null) {
                        // When unprovisioned, the extension view shows the not-provisioned string,
                        // which replaces the number that updateInfoFromConfig just wrote.
                        if (!isPovision) {
                            m_Extension.setText(R.string.not_provisioned);
                        }
                    }
                    if (mSelfPeStateView != null) {
                        mSelfPeStateView.setVisibility(isPovision ? VISIBLE : GONE);
                        if (mSelfPeStateView.getVisibility() == VISIBLE) {
                            mSelfPeStateView.setBackgroundResource(mSelfPresence.stateImage());
                        }
                    }
                    if (mSelfPeLocationView != null) {
                        mSelfPeLocationView.setVisibility(isPovision ? VISIBLE : GONE);
                        if (mSelfPeLocationView.getVisibility() == VISIBLE) {
                            mSelfPeLocationView.setBackgroundResource(mSelfPresence.locImage());
                        }
                    }
                    if (mNote != null) {
                        mNote.setVisibility(m_showBusinessModeToast && isPovision ? VISIBLE : GONE);
                        if (mNote.getVisibility() == VISIBLE) {
                            mNote.setText(mSelfPresence.getNote());
                        }
                    }
                }
            }
        }
        }

	/*
	 * Callback to notifies that presence data changed; event type 3 refreshes the self presence view
	 */
    @Override
    public void onPeDataChangedListener(int eventId, Object nparam) {
    	// Only event id 3 with the app in the foreground triggers a reload; all other events are
    	// ignored.
    	if ((eventId == 3)
    			&& (mRaUIEngine != null) && mRaUIEngine.isAppInForeground()) {
            reloadSelfPresenceView();
    	}

    }
	/*
	 * Callback to notifies that presence stated changed
	 */
    @Override
    public void onPresenceStateChanged(int stateId) {
    	// Changes while the app is in the background are not shown until a later reload.
    	if ((mRaUIEngine != null) && mRaUIEngine.isAppInForeground())
    	{
    		reloadSelfPresenceView();
    	}
    }


	/*
	 * Callback to notifies that presence paused state changed
	 */
    @Override
    public void onPresenceStatePaused(boolean stateId) {
    	if ((mRaUIEngine != null) && mRaUIEngine.isAppInForeground()) {
            reloadSelfPresenceView();
    	}
    }

	/**
	 * Each icon's left padding provides the gap between icons. Its height comes from the header
	 * icon dimension, and it is centred vertically in the row.
	 */
	private ImageView createIconView(){
		Resources res = getResources();
		ImageView childIconView = new ImageView(m_context);

		if (childIconView != null){
			childIconView.setAdjustViewBounds(true);
			childIconView.setPadding(m_spaceBetweenIcons, m_topPadding, 0, m_bottomPadding);

			LayoutParams params = new LayoutParams(
					LayoutParams.WRAP_CONTENT,
					res.getDimensionPixelSize(R.dimen.header_actionbar_icon_height)
					);
			params.gravity = Gravity.CENTER_VERTICAL;
			childIconView.setLayoutParams(params);
			childIconView.setTag("_iconImageView_");
		}
		return childIconView;
	}

	/**
	 * Last CHM mode shown in the Cosmo layout; it is static, so every bar reads and writes the
	 * same value.
	 */
	public static int mCHMMode = 0;

	/**
	 * Each bar posts its own UI-thread reload with the cached photo kept.
	 */
	public static void refreshSelfPresenceAllInstances()
    {
        if ( mInstanceList != null)
        {
        	Set<Integer> set = mInstanceList.keySet();
			Iterator<Integer> i	= set.iterator();
			while(i.hasNext()){
				Integer key=i.next();
				IconBar iconbar=mInstanceList.get(key);
				if (iconbar != null) iconbar.reloadSelfPresenceView();
			}
        }
    }

	/*
	 * @see com.belneza.RADialer.RADialerUIEngine.ContactManagerListener#onChangeContactManager(int)
	 */
    @Override
    public void onChangeContactManager(int stateId) {
        // State 1 forces a photo reload, because a change in the contacts can make the cached
        // bitmap stale. Other states, and changes while in the background, are ignored.
        if (stateId == 1
                && mRaUIEngine != null && mRaUIEngine.isAppInForeground()) {
            reloadSelfPresenceViewOnUiThread(true);
        }
    }


	/*
	 * @see com.belneza.RADialer.cas.CasObserver#onAllowExternalAssignmentChanged(boolean)
	 */
    @Override
    public void onAllowExternalAssignmentChanged(boolean allowExternalAssignment) {
    }

    @Override
    public void onStatusCommandCompletedSuccessfully() {

   }

    @Override
    public void onExtensionOnlyUserChanged(boolean extensionOnlyUser) {
    }

    @Override
    public void onExternalVmChanged(boolean vmExtensionValid) {
    }

    @Override
    public void onCasError(String commandName, Exception e) {
    }

    @Override
    public void onMobileAccessNotAllowed() {
    }

    @Override
    public void onUnheardVoicemailsChanged(int newValue) {
    }

    /**
     * The CHM callbacks reload even when the app is in the background, unlike the presence
     * callbacks.
     */
    @Override
    public void onChmChanged(int newChmState) {
    	reloadSelfPresenceView();
    }

    @Override
    public void onChmEnabledChanged(boolean newValue) {
    	reloadSelfPresenceView();
    }

    @Override
    public void onSetChmCompletedSuccessfully(int newChm) {
    	reloadSelfPresenceView();
    }

    @Override
    public void onSetChmFailed(String message, CASException e) {
    }

    @Override
    public void onEaChanged(String number, boolean c, Vector d) {
    }

    @Override
    public void onSetEaFailed(String message, CASException e) {
    }

    @Override
    public void onSetEaCompletedSuccessfully(String primaryNumber,
                                             boolean useExternalAssignment, Vector ea) {
    }

}

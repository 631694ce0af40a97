/*
 * Shows the network connection and registration status in a menu screen fed by the ComManager,
 * which onCreate fetches once from the RegisterService. onResume adds this screen as a connection
 * status listener and onDestroy removes it. Each status callback is packed into a ConnectionObject
 * and posted to ConnectionHandler, which then redraws the NetworkConnectionLayout. A fresh status
 * is requested each time the screen finishes sliding in. onCreate must have run before
 * onScreenSlidingCompleted, and onCreateContentView before any message is handled, because those
 * steps set comMng and mView.
 */
package com.belneza.RADialer.ui.menuscreen;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belneza.RADialer.ConnectionObject;
import com.belneza.RADialer.R;
import com.belneza.RADialer.RADialer;
import com.belneza.RADialer.RegisterService;
import com.belneza.RADialer.jni.commmgr.ComManager;
import com.belneza.RADialer.ui.NetworkConnectionLayout;
import com.belneza.RADialer.ui.slidingmenu.framework.ActionBar;
import com.belneza.RADialer.ui.slidingmenu.framework.RADialerMainScreenAbstract;
import com.belneza.RADialer.ui.slidingmenu.framework.SlidingBaseActivity;

public class NetworkStatusScreen extends RADialerMainScreenAbstract implements
        ComManager.ConnectionStausListener {

    /**
     * Replaced each time the content view is created; the handler always draws into whichever
     * layout is current.
     */
    private NetworkConnectionLayout mView;
    private ComManager comMng;
    /**
     * Posts status updates into the thread that created it; see onCreate.
     */
    private ConnectionHandler mHanlder;

    String tag = "NetworkStatusScreen";

    public NetworkStatusScreen(SlidingBaseActivity slidingActivity,
            int mTitleRes) {
        super(NetworkStatusScreen.class, mTitleRes, slidingActivity);
        // A retained fragment is not recreated on configuration changes, so comMng, mHanlder and
        // the listener registration carry over to the new activity.
        setRetainInstance(true);
    }

    @Override
    public void loadHeader() {
        createHeader(R.layout.screen_header_no_right_icon);
    }

    @Override
    public void setContentMenu() {
        super.setHomeAction(new ActionBar.MenuCallBack() {

            @Override
            public void doAction() {
                // getActivity() is null while the fragment is detached, so the home action then
                // does nothing.
                RADialer rm = (RADialer) getActivity();
                if (rm != null) {
                    rm.switchToPreviousContentView();
                }
            }
        });
        mActionBar.setTitle(R.id.tv_primary_title);
        mActionBar.setPrimaryTitle(mTitleId);
    }
    
    @Override
    public void onScreenSlidingCompleted() {
        // Uses comMng without a null check, so this relies on onCreate having already run.
        comMng.requestConnectionStatus();
    }
    
	@Override
	protected View onCreateContentView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		mView = new NetworkConnectionLayout(mContext);
		
		return mView;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched once per fragment instance; with retained instance this is not repeated on
        // rotation.
        comMng = RegisterService.getService().getComManager();
        // A Handler built without a Looper binds to the calling thread, and onCreate runs on the
        // main thread, so handleMessage can touch views.
        mHanlder = new ConnectionHandler();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration happens on every resume but removal only in onDestroy, so the screen keeps
        // receiving updates while paused.
        registerConnectionListener();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterConnectionListener();

    }

    public void registerConnectionListener() {

        if (comMng != null) {
            comMng.addConnectionStatusListener(this);
        }
    }

    public void unregisterConnectionListener() {
        if (comMng != null) {
            comMng.removeConnectionStatusListener(this);
        }
    }

    @Override
    public void onConnectionStausChange(boolean bSuccessful, boolean bwifi,
            boolean bVoice, String RegStaus, String error, String time, String conenction_type) {
        Log.d(tag, "onConnectionStausChange: bSuccessful=" + bSuccessful
                + ", bwifi=" + bwifi + ", bVoice=" + bVoice + ", RegStaus="
                + RegStaus + ", error=" + error + ", time=" + time + ", conenction_type=" + conenction_type);

        // ConnectionObject takes bwifi before bSuccessful, unlike this callback's parameter order,
        // so keep that order if the signature changes.
        Message msg = new Message();
        msg.obj = new ConnectionObject(bwifi, bSuccessful, bVoice, RegStaus,
                error, time, conenction_type);
        mHanlder.sendMessage(msg);

    }

    @Override
    public void onCertificateNeedConfirm(int error, String errorString) {
    }

    class ConnectionHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {

            // The cast assumes this handler only ever receives messages built in
            // onConnectionStausChange.
            ConnectionObject cObj = (ConnectionObject) msg.obj;
            mView.updateUI(cObj);

        }
    }

}

/*
 * Shows a centered popup that lists the routes a call to a given number can use, and places the
 * call over the route the user taps. showPopupMenu rebuilds the route list from the call-control
 * registration state, the allowed-route bit mask and the private-mode setting, then inflates the
 * list and shows it. A tap notifies the listener, closes the popup, and 500 ms later asks the UI
 * engine to call the number with the chosen routing value. The canceled flag is shared between the
 * tap handler and dismiss, and it decides whether a close is reported to the listener as a cancel.
 */
package com.belneza.RADialer.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belneza.RADialer.R;
import com.belneza.RADialer.RADialer;
import com.belneza.RADialer.RADialerUIEngine;
import com.belneza.RADialer.RegisterService;
import com.belneza.RADialer.dialog.DialogManager;
import com.belneza.RADialer.jni.ax.AxLog;
import com.belneza.RADialer.jni.callcontrol.CcApi;
import com.belneza.RADialer.jni.configmgr.configMgr;
import com.belneza.RADialer.jni.configmgr.configParams;
import com.belneza.RADialer.util.NewRelicHelpers;

import java.util.ArrayList;
import java.util.List;

public class CallUsingPopUp extends PopupWindow {

    /**
     * Callbacks for the owner: onMakeCall fires on a tap before the popup closes, and
     * onCallUsingPopupCanceled fires when the popup closes without a tap.
     */
    public interface CallUsingListener {
        void onMakeCall();
        void onCallUsingPopupCanceled();
    };

    private CallUsingListener mObserver;


    View mViewCallUsingPopUp;
	RADialer mActivity;
    /**
     * Holds the display width in portrait and the display height otherwise, set once at
     * construction. The popup is made 100 pixels narrower than this value.
     */
    int mWidth;
    public List<CallUsing> callusingList;
	private RADialerUIEngine mRaUIEngine;

    /**
     * Stays true unless the latest close came from an item tap. showPopupMenu resets it, so each
     * showing starts out as cancelable.
     */
    boolean canceled = true ;

    /**
     * Index into callusingList of the tapped row, read by forceMakeCall after the delay.
     */
    private int mCallUsingItem;
    String mNumber;
    
    /**
     * One list row: the icon drawable, the label text and the routing value that is passed to
     * makeCall (1, 2, 4, 8 or 16, as built in createCallUsing).
     */
    public class CallUsing {
        int iconId;
        String callUsingName;
        int routingType;

        public CallUsing(int iconId, String str, int intRouting) {
            this.iconId = iconId;
            this.callUsingName = str;
            this.routingType = intRouting;
        }
    }


    /**
     * The UI engine may not be available yet; forceMakeCall repeats the lookup before it places a
     * call.
     */
    public CallUsingPopUp(RADialer context, CallUsingListener ob) {
        super(context);
        mActivity = context;
        this.mObserver = ob;
        RegisterService svc = RegisterService.getService();
        if (svc != null) {
            mRaUIEngine = svc.getUIEngine();
        } else {
            AxLog.w("CallUsingPopUp.onCreate(): UI engine not available. RegisterService.getService() returned null.\n");
        }
        caculateScreenMetrics();
    }

    /**
     * Same as the other constructor but with no listener, so taps and cancels are not reported to
     * anyone.
     */
    public CallUsingPopUp(RADialer context) {
        super(context);
        mActivity = context;
        this.mObserver = null;
        RegisterService svc = RegisterService.getService();
        if (svc != null) {
            mRaUIEngine = svc.getUIEngine();
        } else {
            AxLog.w("CallUsingPopUp.onCreate(): UI engine not available. RegisterService.getService() returned null.\n");
        }
        caculateScreenMetrics();
    }

    public void dismissPopupMenu() {
        if (isShowing()) {
            dismiss();
        }
    }

    /**
     * The list and the view are rebuilt on every call, so the routes shown reflect the state at
     * the moment of showing.
     */
    public void showPopupMenu(String number) {
        canceled = true;
        createCallUsing();
        createCallUsingPopup();
        mNumber = number;

        setBackgroundDrawable(new BitmapDrawable());
        setContentView(mViewCallUsingPopUp);
        // For example, a 1080-pixel portrait width gives a 980-pixel popup.
        setWidth(mWidth - 100);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        showAtLocation(mActivity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        
        // Handed to DialogManager after it is shown, as ChangePasswordDialog also does with its
        // dialog.
        DialogManager.getInstance().addPopUp(this);

    }



    /**
     * Every close runs through here, including dismissPopupMenu. A tap clears canceled first, so
     * the cancel callback fires only for closes that did not come from a tap.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        if (canceled) {
            if (mObserver != null) {
                mObserver.onCallUsingPopupCanceled();
            }
        }
    }


    public void createCallUsingPopup() {
        
        mViewCallUsingPopUp = LayoutInflater.from(mActivity).inflate(R.layout.keypad_callusing_dialog, null);
        
        TextView mTvPopupTitle = (TextView) mViewCallUsingPopUp.findViewById(R.id.tv_callusing_dialog_title);
        mTvPopupTitle.setText(R.string.call_using);
        
        ListView listview = (ListView) mViewCallUsingPopUp.findViewById(R.id.lv_callusing);
        listview.setAdapter(new CallUsingAdapter(mActivity));
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // The listener hears about the call before the popup closes and before canceled is
            // cleared.
            if (mObserver != null) {
                mObserver.onMakeCall();
            }

                // This must be cleared before dismissPopupMenu, which calls dismiss and would
                // otherwise report a cancel.
                canceled = false;
                dismissPopupMenu();
                mCallUsingItem = position;
                
                // place the call shortly after the popup has been dismissed
                Handler handler = new Handler();
                // The Handler is created on the clicking thread, so forceMakeCall runs on that
                // thread's looper about 500 ms later, by which time mCallUsingItem and mNumber are
                // both set.
                handler.postDelayed(new Runnable() {
                    
                    @Override
                    public void run() {
                         forceMakeCall();
                    }
                }, 500);
            }
        });
      
    }
    
    
    /**
     * Looks up the tapped route in callusingList and places the call with its routing value. If
     * the engine still cannot be obtained, it only logs, and neither a call nor a call-attempt
     * record is made.
     */
    private void forceMakeCall() {
        CallUsing callusing = callusingList.get(mCallUsingItem);
        if (mRaUIEngine == null) {
            RegisterService svc = RegisterService.getService();
            if (svc != null) {
                mRaUIEngine = svc.getUIEngine();
            }
        }
        if (mRaUIEngine == null) {
            AxLog.w("CallUsingPopUp.forceMakeCall(): UI engine not available.\n");
            return;
        }
        mRaUIEngine.makeCall(mNumber, callusing.routingType);
        NewRelicHelpers.recordCallAttemptFromCallUsingPopUp(mNumber, callusing.routingType);
    }
    
    
    /**
     * Reads callusingList directly, so the list must be filled by createCallUsing before the
     * adapter is used; showPopupMenu keeps that order.
     */
    public class CallUsingAdapter extends BaseAdapter {


        Context context;
        LayoutInflater mInflater;
        public CallUsingAdapter(Context context) {
            super();
            this.context = context;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return callusingList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns null instead of indexing into an empty list.
            if (callusingList != null && callusingList.size() != 0) {
                return callusingList.get(position);                
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position < 0) {
                return null;
            }

            CallUsingItem callusingItem;

            // Rows are reused. A new row inflates the layout and caches its two views in a
            // CallUsingItem tag, and a recycled row reads them back from that tag.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.keypad_callusing_item, null);
                callusingItem = new CallUsingItem();
                callusingItem.imgCallUsing = (ImageView) convertView.findViewById(R.id.img_callusing);
                callusingItem.tvCallUsing = (TextView) convertView.findViewById(R.id.tv_callusing);
                convertView.setTag(callusingItem);
            } else {
                callusingItem = (CallUsingItem) convertView.getTag();
            }
            CallUsing mCallusing = callusingList.get(position);
            callusingItem.imgCallUsing.setBackgroundResource(mCallusing.iconId);
            callusingItem.tvCallUsing.setText(mCallusing.callUsingName);
            
            return convertView;
        }
        
        public class CallUsingItem {
            ImageView imgCallUsing;
            TextView tvCallUsing;
        }

    }

    /**
     * With the call-control API registered, each set bit of the allowed mask adds its route in the
     * order 1, 2, 4, 8. When it is not registered, only cellular voice (4) can appear. Example:
     * registered with mask 5 gives wifi (1) followed by cellular voice (4).
     */
    public void createCallUsing() {

        callusingList = new ArrayList<CallUsing>();
        boolean crReachable = false;
        CcApi ccAPi = CcApi.getInstance();

        if (ccAPi != null && ccAPi.isRegistered()) {
            crReachable = true;
        }

        // bit mask of allowed routings: 1 wifi, 2 cellular data, 4 cellular voice, 8 reverse dial
        int allowedVoiceCallTypes = ccAPi != null ? ccAPi.callCtrlAllowedVoiceCallTypes() : 0;

        if (crReachable) {
            if ((allowedVoiceCallTypes & 1) > 0) {
                callusingList.add(new CallUsing(R.drawable.callusing_wifi_icon, mActivity
                        .getString(R.string.wifi_cr), 1));
            }
            
            if ((allowedVoiceCallTypes & 2) > 0) {
                callusingList.add(new CallUsing(R.drawable.callusing_celldata_icon, mActivity
                        .getString(R.string.cellular_data_cr), 2));
            }
            
            
            if ((allowedVoiceCallTypes & 4) > 0) {
                callusingList.add(new CallUsing(R.drawable.callusing_cellvoice_icon, mActivity
                        .getString(R.string.cellular_voice_cr), 4));
            }

            if ((allowedVoiceCallTypes & 8) > 0) {
                callusingList.add(new CallUsing(R.drawable.callusing_reversedial_icon,
                        mActivity.getString(R.string.reverse_dial),
                        8));
            }
           
        } else {
            if ((allowedVoiceCallTypes & 4) > 0) {
                callusingList.add(new CallUsing(R.drawable.callusing_cellvoice_icon, mActivity
                        .getString(R.string.cellular_voice_cr), 4));
            }
        }
        // When private mode is not 1, a personal-dial row with routing 16 is appended. When it is
        // 1, a business-dial row is added with routing 1 if the mask allows it, otherwise routing
        // 2, otherwise no row. Mask 5 gives routing 1, and mask 4 adds no business row.
        if (configMgr.getIntValue(configMgr.RAConfigGroupCallControl, configParams.RA_S_PRIVATE_MODE) != 1) {
            callusingList.add(new CallUsing(R.drawable.personaldial_icon, mActivity
                    .getString(R.string.personal_dial), 16));            
        }
        else
        {
            if ((allowedVoiceCallTypes & 1) > 0) {
                callusingList.add(new CallUsing(R.drawable.personaldial_icon, mActivity
                        .getString(R.string.business_dial), 1));
            }
            else if ((allowedVoiceCallTypes & 2) > 0) {
                callusingList.add(new CallUsing(R.drawable.personaldial_icon, mActivity
                        .getString(R.string.business_dial), 2));
            }
        }
    }

    /**
     * Runs only at construction, so rotating the screen later leaves mWidth unchanged for this
     * instance.
     */
    private void caculateScreenMetrics() {
        WindowManager wm = mActivity.getWindowManager();
        
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        
        if (mActivity.getResources().getConfiguration().orientation 
                == Configuration.ORIENTATION_PORTRAIT) {
            mWidth = dm.widthPixels;
        } else {
            mWidth = dm.heightPixels;
        }
    }

}

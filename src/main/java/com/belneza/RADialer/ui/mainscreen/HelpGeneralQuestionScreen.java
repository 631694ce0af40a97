/*
 * Presents a general-question help screen inside the sliding-menu screen framework. The header has
 * a home button and a send icon, and the body has a label that identifies the user and a text
 * field for the question. onCreateContentView inflates the body and keeps references to the label
 * and the field. onResume then fills the label through setUserInfo, so the content view must exist
 * before the screen resumes. The label text comes from two values read from the native config
 * manager: the user id and the line-one extension number.
 */
package com.belneza.RADialer.ui.mainscreen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.belneza.RADialer.R;
import com.belneza.RADialer.jni.configmgr.configMgr;
import com.belneza.RADialer.jni.configmgr.configParams;
import com.belneza.RADialer.ui.slidingmenu.framework.ActionBar;
import com.belneza.RADialer.ui.slidingmenu.framework.RADialerMainScreenAbstract;
import com.belneza.RADialer.ui.slidingmenu.framework.SlidingBaseActivity;

public class HelpGeneralQuestionScreen extends RADialerMainScreenAbstract {
    private TextView mUserTv;
    private EditText mQuestionContextEditText;
    public HelpGeneralQuestionScreen(int titleId, SlidingBaseActivity mContext) {
        super(HelpGeneralQuestionScreen.class,titleId ,mContext);
        // Keeps this fragment instance across activity recreation, so its fields survive
        // configuration changes such as rotation.
        setRetainInstance(true);
    }

@Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
}

@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {
	return super.onCreateView(inflater, container, savedInstanceState);
}

@Override
public void loadHeader() {
	super.createHeader(R.layout.screen_header_one_right_icon);	
}

@Override
public void setContentMenu() {
    // The home button leaves this screen and goes back to the previous one.
    mActionBar.setMenuButtonCallBack(R.id.img_home, new ActionBar.MenuCallBack() {
		@Override
		public void doAction() {
		    backToPreviousScreen();
		}
	});
    
    // Shows the send drawable in the header's right icon slot.
    mActionBar.setMenuImageViewCallBack(R.id.img_right_icon, R.drawable.ic_action_send, new ActionBar.MenuCallBack() {
		@Override
		public void doAction() {
		}
	});
    mActionBar.setTitle(R.id.tv_primary_title);
}

@Override
protected View onCreateContentView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
    mRootView = inflater.inflate(R.layout.help_general_question_layout, container, false);
    mUserTv = (TextView) mRootView.findViewById(R.id.user_tv);
    mQuestionContextEditText = (EditText) mRootView.findViewById(R.id.general_question_edit_text);
    return mRootView;
}

@Override
public void onResume() {
    super.onResume();
    // Runs on every resume, so changed config values appear when the user comes back to the
    // screen.
    setUserInfo();
}

private void setUserInfo(){
    String tvText = configMgr.getStringValue(configMgr.RAConfigGroupCommon,configParams.RA_S_RAMP_USR_ID);
    String extensionNumber = configMgr.getStringValue(configMgr.RAConfigGroupCallControl,configParams.RA_S_CC_LINE1_NUMBER);
    // With a non-empty extension, the id gets a trailing comma and the number gets a prefix. For
    // id user42 and extension 1001 the label reads "user42, Extension 1001". With an empty
    // extension it reads user42 followed by one space.
    if(extensionNumber!=null && extensionNumber.length() >0){
        tvText +=",";
        extensionNumber = "Extension " + extensionNumber;
    }
    // A TextView with marquee ellipsizing needs the selected state to scroll text that does not
    // fit.
    mUserTv.setSelected(true);
    mUserTv.setText(tvText + " " + extensionNumber);
}

@Override
public void onScreenSlidingCompleted() {
   
}
}

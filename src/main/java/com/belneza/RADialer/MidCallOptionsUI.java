/*
 * Drives the in-call button panel from the call engine's state. It inflates the in-call layout,
 * finds its buttons in onFinishInflate, and acts as the click listener for all of them. Calls to
 * updateState post a message, and on the handler's thread doUpdateState pulls a fresh
 * CallControlUIState. It then shows either the incoming-call answer/decline layouts or the
 * mid-call controls, and enables, hides and relabels each button. For an incoming call,
 * setPartyInfo finds the caller's name and label from device contacts, the call's partyName, the
 * directory database, or falls back to "unknown". Clicks are forwarded to the InCallScreen given
 * through setInCallScreen, and each handled click requests another update.
 */
package com.belneza.RADialer;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.PhoneLookup;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.belneza.RADialer.contact.ContactPhotoManager;
import com.belneza.RADialer.jni.ax.AxLog;
import com.belneza.RADialer.jni.callcontrol.CcApi;
import com.belneza.RADialer.jni.configmgr.configMgr;
import com.belneza.RADialer.jni.transmgr.DirectoryUserEntry;
import com.belneza.RADialer.ui.mainscreen.InCallScreen;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.voiceengine.AudioDeviceAndroid;

/**
 * Dispatches every click on view id. Long clicks are declined.
 */
public class MidCallOptionsUI extends FrameLayout implements View.OnClickListener, View.OnLongClickListener {

  /**
   * The only message code the handler acts on. Any message still clears mIsStateUpdating
   * afterwards.
   */
  private static final int UPDATE_STATE_MESSAGE = 1;
  private LinearLayout mIncomingCallLayout = null;
  private LinearLayout mFirstRowIncall = null;
  private LinearLayout mSecondRowIncall = null;
  private LinearLayout mThirdRowIncall = null;
  private Button mAddButton;
  private Button mAddVideoButton;
  private Button mMergeButton;
  private Button mDialpadButton, mHandoverButton;
  private Button mTransferButton;
  private ImageButton mEndButton;
  private Button mEndTransferButton;
  private TextView mCallName;
  /**
   * Recomputed on each doUpdateState and read by setMidCallButtonVisible. A keypad open or close
   * therefore uses the value from the last update.
   */
  private boolean mIsTransferConsultAllowed;

  //this for video call
  private LinearLayout mAnswerEndLayout;
  private LinearLayout mAnswerHoldLayout;
  private LinearLayout mDeclineMessageLayout;
  private LinearLayout mDeclineLayout;
  private LinearLayout mAnswerVoiceLayout;
  private LinearLayout mAnswerVideoLayout;
  private LinearLayout mAnswerVideoEndLayout;
  private LinearLayout mAnswerVideoHoldLayout;

  private ToggleButton mMuteButton;
  private Button mHoldButton;
  private ToggleButton mAudio;

  private InCallScreen m_InCallScreen; /* A reference to our incall screen. */
  /**
   * Snapshot replaced by doUpdateState, setPartyInfo and the End click. Other methods read
   * whichever snapshot was fetched last.
   */
  private CallControlUIState m_uiState;

  private View mInCallControls;
  private View mInCallSeparateView;
  /**
   * Guards against entering doUpdateState again while a message is being handled. It is reset
   * after every message.
   */
  private boolean mIsStateUpdating = false;

  /**
   * These labels are cached so a disabled button can have its text blanked to "" and later
   * restored.
   */
  private String mAddString;
  private String mMergeString;
  private String mAddVideoString;

  private ImageView mPhotoView;
  private TextView mCallNumber;
  private TextView mCallType;
  /**
   * Bundles the photo, status and location image views that ContactPhotoManager.bindPhoto fills in
   * for the incoming caller.
   */
  public PhotoHolder mPhotoHolder;

  //used to display contact photo 
  private ContactPhotoManager mContactPhotoManager;

  /**
   * Loads drawable backgrounds onto views. It is used at inflate time and whenever the handover
   * button swaps its icon.
   */
  private OutOfMemoryManager mOutOfMemoryManager;
  private Button mContactButton;
  private Button mHideKeypadButton;

  private VideoManager mVideoManager;
  private RADialerUIEngine mRaUIEngine;

  private Handler mUpdateStateHandler;
  /**
   * Set only by onDialpadOpen and onDialpadClose. While true, the button rows are hidden and the
   * hide-keypad button is shown. The dialpad click also reads it to choose between show and hide.
   */
  private boolean mIsKeyPadUp;
  private Button mTransferConsultButton;

  /**
   * Null until onFinishInflate builds it, and setMdcallButtonWidthAndHeight checks for that. End,
   * hide-keypad and transfer-consult are not in it, so they keep their layout sizes.
   */
  private List<View> mMidcallButtonList;

  String tag = "MidCallOptionUI";

  /**
   * Inflates the layout with attachToRoot true, so its children become this view's own.
   * onFinishInflate looks them up afterwards. The video manager and UI engine come from
   * RegisterService.getService(), so that service must exist when this view is built.
   */
  public MidCallOptionsUI(Context context, AttributeSet attrs) {

    super(context, attrs);

    // Inflate the contents of this view.
    LayoutInflater.from(context).inflate(
            R.layout.incall_touch_ui,
            this,
            true);

    mAddString = context.getString(R.string.onscreenAddCallText);
    mMergeString = context.getString(R.string.onscreenMergeCallsText);
    mAddVideoString = context.getString(R.string.onscreenAddVideoCallText);

    mOutOfMemoryManager = new OutOfMemoryManager(1);

    mVideoManager = RegisterService.getService().getVideoManager();
    mRaUIEngine = RegisterService.getService().getUIEngine();

    // A Handler built with no Looper argument binds to the constructing thread's Looper.
    // updateState can therefore be called from any thread, while doUpdateState runs on that
    // looper.
    mUpdateStateHandler = new Handler() {
      public void handleMessage(Message msg) {
        switch (msg.what) {
          case UPDATE_STATE_MESSAGE:
            if (!mIsStateUpdating) {
              mIsStateUpdating = true;
              doUpdateState();
            }
            break;
        }
        // Runs for every message, including unknown codes, so the guard never stays set.
        mIsStateUpdating = false;
      }
    };
  }

  /**
   * Requires onFinishInflate to have assigned every field used here. The End button and the
   * decline layout get the red background, and the other answer layouts get gray.
   */
  private void loadAllMidCallBackground() {
    mOutOfMemoryManager.loadViewResource(mAddButton, R.drawable.btn_in_call_screen_add);
    mOutOfMemoryManager.loadViewResource(mMergeButton, R.drawable.btn_in_call_screen_merge);
    mOutOfMemoryManager.loadViewResource(mHandoverButton, R.drawable.btn_in_call_screen_handover);
    mOutOfMemoryManager.loadViewResource(mContactButton, R.drawable.btn_in_call_screen_contacts);
    mOutOfMemoryManager.loadViewResource(mDialpadButton, R.drawable.btn_in_call_screen_keypad);
    mOutOfMemoryManager.loadViewResource(mTransferButton, R.drawable.btn_in_call_screen_transfer);
    mOutOfMemoryManager.loadViewResource(mEndTransferButton, R.drawable.btn_in_call_screen_cancel_transfer);
    mOutOfMemoryManager.loadViewResource(mHoldButton, R.drawable.btn_in_call_screen_hold);
    mOutOfMemoryManager.loadViewResource(mMuteButton, R.drawable.btn_in_call_screen_mute);
    mOutOfMemoryManager.loadViewResource(mAudio, R.drawable.btn_in_call_screen_speaker);

    mOutOfMemoryManager.loadViewResource(mEndButton, R.drawable.button_red);
    mOutOfMemoryManager.loadViewResource(mHideKeypadButton, R.drawable.button_gray);

    mOutOfMemoryManager.loadViewResource(mAddVideoButton, R.drawable.btn_in_call_screen_add_video);
    mOutOfMemoryManager.loadViewResource(mAnswerEndLayout, R.drawable.button_gray);
    mOutOfMemoryManager.loadViewResource(mAnswerHoldLayout, R.drawable.button_gray);
    mOutOfMemoryManager.loadViewResource(mDeclineMessageLayout, R.drawable.button_gray);
    mOutOfMemoryManager.loadViewResource(mAnswerVoiceLayout, R.drawable.button_gray);
    mOutOfMemoryManager.loadViewResource(mAnswerVideoLayout, R.drawable.button_gray);
    mOutOfMemoryManager.loadViewResource(mAnswerVideoEndLayout, R.drawable.button_gray);
    mOutOfMemoryManager.loadViewResource(mAnswerVideoHoldLayout, R.drawable.button_gray);
    mOutOfMemoryManager.loadViewResource(mDeclineLayout, R.drawable.button_red);
  }

  public void setPhotoLoaderByName(ContactPhotoManager loader) {
    mContactPhotoManager = loader;
  }

  public void setInCallScreen(InCallScreen inCallScreen) {
    m_InCallScreen = inCallScreen;
  }

  // Shows the mid-call button rows, or the hide-keypad button while the keypad is up
  private void setMidCallButtonVisible(boolean visible) {
    int visibility = visible ? View.VISIBLE : View.GONE;

    mFirstRowIncall.setVisibility(visibility);
    mSecondRowIncall.setVisibility(visibility);
    mThirdRowIncall.setVisibility(visibility);

    // The separator and hide-keypad button take the opposite visibility from the rows, so they
    // appear only while the keypad is up.
    visibility = visible ? View.GONE : View.VISIBLE;
    mInCallSeparateView.setVisibility(visibility);
    mHideKeypadButton.setVisibility(visibility);

    // Transfer-consult overrides the separator. With the keypad down and consult allowed, the
    // rows, separator and consult button all show while hide-keypad stays gone.
    if (visible && mIsTransferConsultAllowed) {
      mTransferConsultButton.setVisibility(View.VISIBLE);
      mInCallSeparateView.setVisibility(View.VISIBLE);
    } else {
      mTransferConsultButton.setVisibility(View.GONE);
    }
  }

  /**
   * Shows the answer-choice layouts for a ringing call. Two calls with video offered and
   * getVideoCallId() at -1 show answer-end, answer-hold, video-end and video-hold, and hide voice
   * and video answer. One call with video offered and availability 0 shows voice and video answer.
   * The decline layouts are never changed here.
   */
  private void setIncomingCallButtonState() {
    boolean is2Calls = m_uiState.getNumCalls() == 2;
    int answerEndBtnVisibility = is2Calls ? View.VISIBLE : View.GONE;
    int answerHoldBtnVisibility = is2Calls ? View.VISIBLE : View.GONE;
    // callMedia 3: incoming call offers video
    boolean isVideoCall = m_uiState.getActiveCall().callMedia == 3;

    // Keeps the raw video offer before the configMgr filter. The two-call video options ignore
    // video availability and use only this value.
    boolean isAddVideo = isVideoCall;
    isVideoCall = isVideoCall && configMgr.getVideoCallAVailability() == 0;

    int answerVoiceBtnVisibility = is2Calls ? View.GONE : View.VISIBLE;
    int answerVideoBtnVisibility = is2Calls || !isVideoCall ? View.GONE : View.VISIBLE;
    int answerVideoEndBtnVisibility = is2Calls && isAddVideo ? View.VISIBLE : View.GONE;

    //hold
    int answerVideoHoldBtnVisibility = is2Calls && isAddVideo && mVideoManager.getVideoCallId() == -1 ? View.VISIBLE : View.GONE;

    mAnswerEndLayout.setVisibility(answerEndBtnVisibility);
    mAnswerHoldLayout.setVisibility(answerHoldBtnVisibility);
    mAnswerVoiceLayout.setVisibility(answerVoiceBtnVisibility);
    mAnswerVideoLayout.setVisibility(answerVideoBtnVisibility);
    mAnswerVideoEndLayout.setVisibility(answerVideoEndBtnVisibility);
    mAnswerVideoHoldLayout.setVisibility(answerVideoHoldBtnVisibility);
  }

  /**
   * Posts rather than calling doUpdateState directly, so the UI work runs on the handler's looper.
   * Each posted message triggers its own update.
   */
  public void updateState() {
    mUpdateStateHandler.sendEmptyMessage(UPDATE_STATE_MESSAGE);
  }

  /**
   * Rebuilds every button's state from a fresh engine snapshot. Later steps deliberately override
   * earlier ones: hold, call type, state 6 and whisper page each disable or re-enable buttons
   * after the general rules. Reordering these steps changes the final enabled state.
   */
  private void doUpdateState() {
    m_uiState = mRaUIEngine.getUIState();
    // Consult transfer is offered only when the active call is the engine's consult call and its
    // state is 6.
    mIsTransferConsultAllowed = (m_uiState.getActiveCall() != null && m_uiState.getActiveCall().callId == mRaUIEngine.getTransferConsultCallID() && m_uiState.getActiveCall().state == 6);
    setMidCallButtonVisible(!mIsKeyPadUp);

    final boolean hasRingingCall = m_uiState.isCallRinging();
    final boolean isMultipleCalls = m_uiState.getNumCalls() > 1;
    final boolean isIncomingCall = hasRingingCall || m_uiState.isThereOneCallOnlyAndIncomingTypeAndNotAnsweredYet();

    // The incoming layout and the mid-call controls are mutually exclusive.
    mInCallControls.setVisibility(isIncomingCall ? GONE : VISIBLE);
    mIncomingCallLayout.setVisibility(isIncomingCall ? VISIBLE : GONE);
    // The party views belong to the incoming call; InCallScreen's call card shows the calls.
    ((View) mPhotoView.getParent()).setVisibility(isIncomingCall ? VISIBLE : GONE);

    if (isIncomingCall) {

      Log.d(tag, "updateState(): call is Ringing");
      // Cleared on every incoming-call update, not only the first one.
      mRaUIEngine.setWaitForVoicemail(false);//don't wait for voicemail
      setIncomingCallButtonState();
      setPartyInfo();
    } else {

      // "Add Call" is disabled while a call rings, with multiple calls, when adding
      // isn't allowed, for emergency numbers and for calls of type 2
      boolean disableAddCall = hasRingingCall
              || isMultipleCalls
              || !m_uiState.isAddCallAllowed()
              || mRaUIEngine.isEmergencyNumber(m_uiState.getActiveCall().party)
              || m_uiState.getActiveCall().type == 2;

      // A disabled Add button also loses its text, so only the enabled state shows the label.
      mAddButton.setEnabled(!disableAddCall);
      mAddButton.setText(disableAddCall ? "" : mAddString);

      // Merge is also blocked until the video manager reports that the video call has ended.
      boolean disableMergeCall = hasRingingCall
              || !m_uiState.isMergeCallsAllowed()
              || (!mVideoManager.isVideoCallEnded());

      mMergeButton.setEnabled(!disableMergeCall);
      mMergeButton.setText(disableMergeCall ? "" : mMergeString);

      boolean disableAddVideo = hasRingingCall
              || m_uiState.getActiveCall().type == 2
              || !m_uiState.isAddVideoCallAllowed() || m_uiState.getActiveCall().isMeetingCall();

      mAddVideoButton.setEnabled(!disableAddVideo);
      mAddVideoButton.setText(disableAddVideo ? "" : mAddVideoString);

      // Swap needs no ringing call, more than one call and engine permission. The result goes to
      // InCallScreen because no swap control exists in this panel.
      boolean disableSwapCall = !(!hasRingingCall && isMultipleCalls && m_uiState.isSwapCallsAllowed());

      if (m_InCallScreen != null) m_InCallScreen.allowSwapCalls(!disableSwapCall);

      // Visibility also requires no ringing call, but the enabled state depends only on
      // isEndCallAllowed.
      int endVisibility = !hasRingingCall && m_uiState.isEndCallAllowed() ? VISIBLE : GONE;

      mEndButton.setVisibility(endVisibility);
      mEndButton.setEnabled(m_uiState.isEndCallAllowed());
      mDialpadButton.setVisibility(hasRingingCall ? GONE : VISIBLE);
      // The label is reset on each update because the state-6 branch below may change it to the
      // native-dialer text.
      mDialpadButton.setText(R.string.onscreenShowDialpadText);

      boolean isEndTransferAllowd = m_uiState.isEndTransferAllowed();

      // When end-transfer is available it replaces the transfer button, which is hidden. The
      // hidden transfer button is then still marked enabled.
      boolean showEndTransferBtn = !hasRingingCall && isEndTransferAllowd;
      mTransferButton.setVisibility(hasRingingCall || showEndTransferBtn ? GONE : VISIBLE);
      mTransferButton.setEnabled(showEndTransferBtn || m_uiState.isTransferAllowed());

      mEndTransferButton.setVisibility(showEndTransferBtn ? VISIBLE : GONE);

      mMuteButton.setVisibility(hasRingingCall ? GONE : VISIBLE);
      mMuteButton.setChecked(m_uiState.isMute());
      mMuteButton.setBackgroundResource(R.drawable.btn_in_call_screen_mute);

      int audioVisibility = !hasRingingCall && AudioDeviceAndroid.canRouteToSpeaker() ? VISIBLE : GONE;

      mAudio.setVisibility(audioVisibility);

      boolean isTransferConsulting = mRaUIEngine.isTransferConsulting();
      boolean disableInCallButton = isTransferConsulting || isEndTransferAllowd;

      // Mute and audio are locked during a consult or while end-transfer is possible. Later steps
      // may disable them again or re-enable audio.
      if (disableInCallButton) {
        mMuteButton.setEnabled(false);
        mAudio.setEnabled(false);
      } else {
        mMuteButton.setEnabled(true);
        mAudio.setEnabled(true);
      }

      // The dialpad stays disabled unless showing it is allowed and an active call exists. Type 1
      // calls get tag 0 and all other types get tag 1.
      boolean disableDialpad = true;
      CcApi.callStateObject call = m_uiState.getActiveCall();

      // Tag 0: in-app dialpad, tag 1: native dialer
      if (m_uiState.isShowDialpadAllowed() && call != null) {
        if (call.type == 1) {
          mDialpadButton.setTag(Integer.valueOf(0));
        } else {
          mDialpadButton.setTag(Integer.valueOf(1));
        }
        disableDialpad = false;
      }

      mDialpadButton.setEnabled(!disableDialpad);

      // If only unhold is allowed the call counts as held: the button shows selected, and mute,
      // dialpad and audio are disabled. If neither is allowed the button is disabled and keeps its
      // previous selected state.
      if (m_uiState.isHoldCallAllowed() || m_uiState.isUnholdCallAllowed()) {
        mHoldButton.setEnabled(true);
        if (m_uiState.isHoldCallAllowed()) {
          mHoldButton.setSelected(false);
        } else {
          mHoldButton.setSelected(true);
          mMuteButton.setEnabled(false);
          mDialpadButton.setEnabled(false);
          mAudio.setEnabled(false);
        }
      } else {
        mHoldButton.setEnabled(false);
      }

      // For state 6 the tag is chosen again: types 1 and 4 use the in-app keypad, while others
      // switch to the native-dialer label. Only the tag and text change here, not whether the
      // button is enabled.
      if (call != null) {
        if (call.state == 6) {
          if (call.type == 1
                  || call.type == 4) {
            mDialpadButton.setTag(Integer.valueOf(0));
          } else {
            mDialpadButton.setText(R.string.onscreenShowNativeDialerText);
            mDialpadButton.setTag(Integer.valueOf(1));
          }
        }

        // Type 2 calls always have mute and dialpad disabled, whatever was decided above.
        if (call.type == 2) {
          mMuteButton.setBackgroundResource(R.drawable.btn_in_call_screen_mute);
          mMuteButton.setEnabled(false);
          mDialpadButton.setEnabled(false);
        }
      }
      // Handover needs an active call, no active video and engine permission. A cell call gets the
      // hand-in icon and label, and any other call gets handover. When disabled, the button keeps
      // the icon from its last update.
      boolean disableHandover = true;

      if (m_uiState.hasActiveCall() && !mVideoManager.getVideoActive()) {
        if (m_uiState.isHandoverAllowed()) {
          disableHandover = false;
          if (m_uiState.isCellCall()) {
            mOutOfMemoryManager.loadViewResource(mHandoverButton, R.drawable.btn_in_call_screen_handin);
            mHandoverButton.setText(R.string.onscreenHandinText);
          } else {
            mOutOfMemoryManager.loadViewResource(mHandoverButton, R.drawable.btn_in_call_screen_handover);
            mHandoverButton.setText(R.string.onscreenHandoverText);
          }
        }
      }
      mHandoverButton.setEnabled(!disableHandover);

      // Applied last, so it overrides every earlier rule. Audio is forced on and the listed call
      // actions are disabled. Add-video and End are left as already set.
      if (mRaUIEngine.isWhisperPage()) {
        mAudio.setEnabled(true);
        mMuteButton.setEnabled(false);
        mDialpadButton.setEnabled(false);
        mHoldButton.setEnabled(false);
        mTransferButton.setEnabled(false);
        mEndTransferButton.setEnabled(false);
        mHandoverButton.setEnabled(false);
        mMergeButton.setEnabled(false);
        mAddButton.setEnabled(false);
      }
    }
    invalidate();
  }


  /**
   * Resolves the caller in this order: device contact, the call's partyName, the directory entry
   * for the number, then "unknown". Example: a number with no contact match and a non-empty
   * partyName shows partyName, and because phoneLabel stays null it becomes the "other" string.
   * The number and label views change only when the call has a number.
   */
  private void setPartyInfo() {
    m_uiState = mRaUIEngine.getUIState();

    CcApi.callStateObject theCall = m_uiState.getActiveCall();
    String titleText = "?";
    String phoneLabel = null;
    if (theCall != null) {
      Cursor contact_info = null;

      // Only the number path runs the contact query, so contact_info stays null for calls without
      // a number.
      if (theCall.party != null && theCall.party.length() > 0) {
        contact_info = getContactInfoByNumber(theCall.party);
        if (contact_info != null && contact_info.getCount() != 0) {
          titleText = getCallId(contact_info);
          mCallName.setText(titleText);
          phoneLabel = getCallTypeLabel(contact_info);
        } else {
          boolean nonContactDirectoryUser = true;

          if (theCall.partyName != null && theCall.partyName.length() > 0) {
            nonContactDirectoryUser = false;
            titleText = theCall.partyName;
            mCallName.setText(titleText);
          }

          // The directory is consulted only when the number has no contact and partyName is empty.
          // It can supply both a name and a phone label.
          if (nonContactDirectoryUser) {
            DirectoryDatabase directoryDatabase = DirectoryDatabase.getInstance(RegisterService.getService());

            DirectoryUserEntry directoryUserEntry = directoryDatabase.getDirectoryUserEntryByNumber(theCall.party);

            if (directoryUserEntry != null) {
              titleText = directoryUserEntry.getFullName();
              phoneLabel = directoryUserEntry.getPhoneLabel(RegisterService.getService(), theCall.party);
              mCallName.setText(titleText);
            } else {
              titleText = getResources().getString(R.string.unknown);
              mCallName.setText(titleText);
            }
            // The directory database is opened and closed around each single lookup.
            directoryDatabase.close();

          }
        }

      } else {
        if (theCall.partyName != null && theCall.partyName.length() > 0) {
          titleText = theCall.partyName;
          mCallName.setText(titleText);

        } else {
          titleText = getResources().getString(R.string.unknown);

          mCallName.setText(titleText);

        }
      }

      // The contact cursor is closed once after both branches, whichever path ran the query.
      if (contact_info != null) {
        contact_info.close();
      }

      // Both the empty label from a contact with no type and the null label from the non-contact
      // paths fall back to the "other" string.
      if (phoneLabel == null || phoneLabel.length() == 0) {
        phoneLabel = getResources().getString(R.string.other);

      }
      Log.d(tag, "setPartyInfo(): activeCall.partyName:" + theCall.partyName + " - activeCall.party:" + theCall.party + " - label:" + phoneLabel);

      // Without a number, mCallNumber and mCallType keep whatever text they last held, and
      // bindPhoto below reads that text.
      if (theCall.party != null && theCall.party.length() > 0) {
        mCallNumber.setText(theCall.party);
        mCallType.setText(phoneLabel);
      }

      if (mContactPhotoManager != null) {
        // The photo lookup uses the displayed name and number text, not the call object.
        mContactPhotoManager.bindPhoto(mPhotoHolder, mCallName.getText().toString(), mCallNumber.getText().toString());
      }


    } else {
      Log.d(tag, "setPartyInfo(): Can't get active call");
    }

  }

  /**
   * The name setPartyInfo finds for a call: device contact, then the call's partyName, then the
   * directory, then "unknown".
   */
  public String getPartyName(CcApi.callStateObject theCall) {
    String name = null;
    // Unlike setPartyInfo, this touches no views, so it can resolve a name for any call. The
    // directory is searched only when a number exists.
    boolean hasNumber = theCall.party != null && theCall.party.length() > 0;
    if (hasNumber) {
      Cursor contact_info = getContactInfoByNumber(theCall.party);
      if (contact_info != null && contact_info.getCount() != 0) {
        name = getCallId(contact_info);
      }
      if (contact_info != null) {
        contact_info.close();
      }
    }
    if (name == null && theCall.partyName != null && theCall.partyName.length() > 0) {
      name = theCall.partyName;
    }
    if (name == null && hasNumber) {
      DirectoryDatabase directoryDatabase = DirectoryDatabase.getInstance(RegisterService.getService());
      DirectoryUserEntry directoryUserEntry = directoryDatabase.getDirectoryUserEntryByNumber(theCall.party);
      if (directoryUserEntry != null) {
        name = directoryUserEntry.getFullName();
      }
      directoryDatabase.close();
    }
    return name != null ? name : getResources().getString(R.string.unknown);
  }

  /**
   * Moves the cursor to its first row and returns that row's DISPLAY_NAME. It returns the
   * "unknown" string when the cursor is null or empty.
   */
  private String getCallId(Cursor contact_info) {
    String callId = getResources().getString(R.string.unknown);
    if (contact_info != null && contact_info.moveToFirst()) {
      int index = contact_info.getColumnIndex(PhoneLookup.DISPLAY_NAME);
      callId = contact_info.getString(index);
    }

    return callId;
  }

  /**
   * Moves to the first row again and turns the row's TYPE and LABEL into display text with
   * Phone.getTypeLabel. Any exception while reading TYPE yields the "unknown" string. A cursor
   * with no rows yields "".
   */
  private String getCallTypeLabel(Cursor contact_info) {
    String typeLabel = "";
    if (contact_info != null && contact_info.moveToFirst()) {
      int type;
      try { // If index exception, type = unknown
        type = contact_info.getInt(contact_info.getColumnIndex(PhoneLookup.TYPE));
      } catch (Exception exception) {
        typeLabel = getResources().getString(R.string.unknown);
        return typeLabel;
      }
      String label = contact_info.getString(contact_info.getColumnIndex(PhoneLookup.LABEL));
      typeLabel = Phone.getTypeLabel(getResources(), type, label).toString();
    }

    return typeLabel;
  }

  /**
   * Queries the contacts phone-lookup filter with the number URI-encoded into the path. The caller
   * owns the returned cursor and must close it, and it may be null.
   */
  private Cursor getContactInfoByNumber(String number) {
    String[] PHONES_PROJECTION = new String[]{PhoneLookup._ID, PhoneLookup.DISPLAY_NAME, PhoneLookup.TYPE, PhoneLookup.LABEL, PhoneLookup.NUMBER};

    Cursor phonesCursor = RegisterService.getService().getContentResolver().query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)), PHONES_PROJECTION,
            null, null, null);
    return phonesCursor;
  }

  /**
   * These are exactly the buttons that setMdcallButtonWidthAndHeight resizes. The first entry's
   * LayoutParams serve as the template for all of them.
   */
  private void addMidcallButtonToList() {
    mMidcallButtonList = new ArrayList<View>();
    mMidcallButtonList.add(mAddButton);
    mMidcallButtonList.add(mMergeButton);
    mMidcallButtonList.add(mHandoverButton);
    mMidcallButtonList.add(mContactButton);
    mMidcallButtonList.add(mDialpadButton);
    mMidcallButtonList.add(mTransferButton);
    mMidcallButtonList.add(mEndTransferButton);
    mMidcallButtonList.add(mHoldButton);
    mMidcallButtonList.add(mMuteButton);
    mMidcallButtonList.add(mAudio);
    mMidcallButtonList.add(mAddVideoButton);
  }

  /**
   * Bluetooth swaps the audio button's background to the bluetooth icon. updateSpeakerState always
   * restores the speaker icon.
   */
  public void updateBluetoothState(boolean bluetoothOn) {
    Log.d(tag, "updateBluetoothState() on=" + bluetoothOn);
    mAudio.setChecked(bluetoothOn);
    if (bluetoothOn) {
      mAudio.setBackgroundResource(R.drawable.btn_in_call_screen_bluetooth);
    } else {
      mAudio.setBackgroundResource(R.drawable.btn_in_call_screen_speaker);
    }
  }

  public void updateSpeakerState(boolean speakerOn) {
    Log.d(tag, "updateSpeakerState() on=" + speakerOn);
    mAudio.setChecked(speakerOn);
    mAudio.setBackgroundResource(R.drawable.btn_in_call_screen_speaker);
  }

  /**
   * Order matters. Views are found first, then the sizing list and backgrounds are built from
   * them, and doUpdateState reads all of them. doUpdateState is called directly, not through the
   * handler, so the first state is applied synchronously.
   */
  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();

    mInCallControls = findViewById(R.id.inCallControls);
    mIncomingCallLayout = (LinearLayout) findViewById(R.id.layout_incoming_call);
    mFirstRowIncall = (LinearLayout) findViewById(R.id.inCallControlsRow1);
    mSecondRowIncall = (LinearLayout) findViewById(R.id.inCallControlsRow2);
    mThirdRowIncall = (LinearLayout) findViewById(R.id.inCallControlsRow3);
    mCallName = (TextView) findViewById(R.id.call_name);
    mCallNumber = (TextView) findViewById(R.id.call_number);
    mCallType = (TextView) findViewById(R.id.call_type_lbel);

    mPhotoView = (ImageView) findViewById(R.id.call_photo);
    mPhotoHolder = new PhotoHolder();

    mPhotoHolder.qcbContactPhoto = mPhotoView;
    mPhotoHolder.imgStatus = (ImageView) findViewById(R.id.img_status);
    mPhotoHolder.imgLocation = (ImageView) findViewById(R.id.img_location);

    mInCallSeparateView = findViewById(R.id.incall_separate_view);

    //video incall button 
    mAnswerEndLayout = (LinearLayout) findViewById(R.id.answer_end_layout);
    mAnswerHoldLayout = (LinearLayout) findViewById(R.id.answer_hold_layout);
    mDeclineMessageLayout = (LinearLayout) findViewById(R.id.decline_message_layout);
    mAnswerVoiceLayout = (LinearLayout) findViewById(R.id.answer_voice_call_layout);
    mAnswerVideoLayout = (LinearLayout) findViewById(R.id.answer_video_call_layout);
    mAnswerVideoEndLayout = (LinearLayout) findViewById(R.id.answer_video_end_layout);
    mAnswerVideoHoldLayout = (LinearLayout) findViewById(R.id.answer_video_hold_layout);
    mDeclineLayout = (LinearLayout) findViewById(R.id.decline_call_layout);

    mAnswerEndLayout.setOnClickListener(this);
    mAnswerHoldLayout.setOnClickListener(this);
    mDeclineMessageLayout.setOnClickListener(this);
    mAnswerVoiceLayout.setOnClickListener(this);
    mAnswerVideoLayout.setOnClickListener(this);
    mAnswerVideoEndLayout.setOnClickListener(this);
    mAnswerVideoHoldLayout.setOnClickListener(this);
    mDeclineLayout.setOnClickListener(this);

    //All the in Call button 
    mAddButton = (Button) findViewById(R.id.addButton);
    mAddButton.setOnClickListener(this);
    mAddVideoButton = (Button) findViewById(R.id.addVideoButton);
    mAddVideoButton.setOnClickListener(this);
    mHandoverButton = (Button) findViewById(R.id.handoverButton);
    mHandoverButton.setOnClickListener(this);
    mContactButton = (Button) findViewById(R.id.contactButton);
    mContactButton.setOnClickListener(this);
    mEndButton = (ImageButton) findViewById(R.id.endButton);
    mEndButton.setOnClickListener(this);
    mDialpadButton = (Button) findViewById(R.id.dialpadButton);
    mDialpadButton.setOnClickListener(this);
    mHideKeypadButton = (Button) findViewById(R.id.hideKeypadButton);
    mHideKeypadButton.setOnClickListener(this);
    mTransferConsultButton = (Button) findViewById(R.id.transferConsultButton);
    mTransferConsultButton.setOnClickListener(this);
    mTransferButton = (Button) findViewById(R.id.transferButton);
    mTransferButton.setOnClickListener(this);
    mEndTransferButton = (Button) findViewById(R.id.endTransferButton);
    mEndTransferButton.setOnClickListener(this);
    mMergeButton = (Button) findViewById(R.id.mergeButton);
    mMergeButton.setOnClickListener(this);

    mHoldButton = (Button) findViewById(R.id.holdButton);
    mHoldButton.setOnClickListener(this);

    mMuteButton = (ToggleButton) findViewById(R.id.muteButton);
    mMuteButton.setOnClickListener(this);
    mAudio = (ToggleButton) findViewById(R.id.audioButton);
    mAudio.setOnClickListener(this);

    addMidcallButtonToList();
    loadAllMidCallBackground();
    doUpdateState();
  }

  /**
   * @param screenWidth: device screen width in portrait mode
   * @param screenHeight:device screen height in portrait mode
   * @param callCardViewHeight: height of primary call card
   */

  public void setMdcallButtonWidthAndHeight(int screenWidth, int screenHeight, int callCardViewHeight) {
    if (null != mMidcallButtonList) {
      int btnSize = mMidcallButtonList.size();
      LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mMidcallButtonList.get(0).getLayoutParams();

      Resources res = getResources();

      int hangupButtonHeight = res.getDimensionPixelSize(R.dimen.btn_en_call_height);
      int hangupButtonTopMargin = res.getDimensionPixelSize(R.dimen.contact_layout_margin);
      int titleMenuHeight = res.getDimensionPixelSize(R.dimen.header_menu_height);

      int partySeparateViewHeight = res.getDimensionPixelSize(R.dimen.separate_width);
      int buttonForeNumberMargin = res.getDimensionPixelSize(R.dimen.ic_number_margin);
      // Example: screen 800, hangup 80, margin 10, header 50, card 100 and separator 2 give
      // 800-80-10-50-100-100-2 = 458. The card height is subtracted twice.
      int midButtonContainerHeight = screenHeight - hangupButtonHeight - hangupButtonTopMargin - titleMenuHeight
              - callCardViewHeight - callCardViewHeight - partySeparateViewHeight;

      // With 458 and a number margin of 5, the button height is 458/3 - 10 = 142 in integer math.
      // A 480 wide screen gives a width of 150, and the top padding is 142*3/4 = 106.
      int btnHeightDivideWidth = midButtonContainerHeight / 3 - buttonForeNumberMargin * 2;
      int btnWidthDivideWidth = screenWidth / 3 - buttonForeNumberMargin * 2;
      int paddingTop = btnHeightDivideWidth * 3 / 4;

      params.width = btnWidthDivideWidth;
      params.height = btnHeightDivideWidth;
      View btn;

      // Every button receives the same LayoutParams instance, so all of them share one width and
      // height.
      for (int i = 0; i < btnSize; i++) {
        btn = mMidcallButtonList.get(i);
        btn.setLayoutParams(params);
        btn.setPadding(0, paddingTop, 0, 0);
      }

      invalidate();
    }
  }

  /**
   * Clicks are ignored unless InCallScreen reports it is available for clicking, so
   * setInCallScreen must have been called first. Every handled click ends with an update.
   */
  public void onClick(View view) {

    if (m_InCallScreen.isScreenAvailableForClicking()) {
      CcApi.callStateObject call;

      switch (view.getId()) {
        case R.id.muteButton:

          m_InCallScreen.toggleMute();
          break;

        case R.id.dialpadButton:
          // Tag 0 toggles the in-app keypad according to mIsKeyPadUp. Tag 1 asks telephony for the
          // native dialer and only logs if that fails.
          if (((Integer) mDialpadButton.getTag()).intValue() == 0) {
            if (!mIsKeyPadUp) m_InCallScreen.showDialpad();
            else m_InCallScreen.hideDialpad();
          } else {
            if (!RegisterService.getService().getCcTelephony().showNativeDialerUI()) {
              AxLog.e("MidCallOptionsUI.onClick(): Dialpad button. Failed to show the native dialer.\n");
            }
          }
          break;
        case R.id.audioButton:
          mAudio.setChecked(!mAudio.isChecked());
          changeAudioRoute();
          break;
        case R.id.holdButton:
          m_InCallScreen.hold();
          break;
        case R.id.transferButton:
          m_InCallScreen.transfer();
          break;
        case R.id.endTransferButton:
          m_InCallScreen.endTransfer();
          break;
        case R.id.handoverButton:
          m_InCallScreen.handover();
          break;
        case R.id.mergeButton:
          m_InCallScreen.mergeCalls();
          break;
        case R.id.addButton:
          m_InCallScreen.addCall();
          break;
        case R.id.addVideoButton:
          m_InCallScreen.addVideo();
          break;
        case R.id.contactButton:

          m_InCallScreen.openContactScreen();
          break;
        case R.id.endButton:
          m_uiState = mRaUIEngine.getUIState();
          call = null;
          if (null != m_uiState) call = m_uiState.getActiveCall();
          // For a type 2 call on one specific manufacturer and model match, End opens the native
          // dialer instead of ending the call.
          if (null != call && call.type == 2 && Build.MANUFACTURER.toLowerCase().contains("lg") && Build.MODEL.equalsIgnoreCase("LS670")) {
            if (!RegisterService.getService().getCcTelephony().showNativeDialerUI()) {
              AxLog.e("MidCallOptionsUI.onClick(): End button. Failed to show the native dialer.\n");
            }
          } else {
            m_InCallScreen.endCall();
          }

          break;
        case R.id.hideKeypadButton:
          m_InCallScreen.hideDialpad();
          break;
        case R.id.transferConsultButton:
          m_InCallScreen.consultTransferComplete();
          break;
        // The video layouts pass 3, the same value the incoming check reads from callMedia, and
        // the voice and hold layouts pass 1. Both hold options use plain answer, not answerAndEnd.
        case R.id.answer_video_end_layout:
          m_InCallScreen.answerAndEnd(3);
          break;
        case R.id.answer_video_hold_layout:
        case R.id.answer_video_call_layout:
          m_InCallScreen.answer(3);
          break;
        case R.id.answer_hold_layout:
        case R.id.answer_voice_call_layout:
          m_InCallScreen.answer(1);
          break;
        case R.id.answer_end_layout:
          m_InCallScreen.answerAndEnd(1);
          break;
        case R.id.decline_message_layout:
          m_InCallScreen.declineAndMessage();
          // falls through: declining with a message also ends the call
        case R.id.decline_call_layout:
          m_InCallScreen.endCall();
          break;
      }
      updateState();
    }
  }

  /**
   * Returning false leaves long clicks unconsumed.
   */
  public boolean onLongClick(View view) {
    return false;
  }

  /**
   * Returns whatever name setPartyInfo last displayed.
   */
  public String getOfferingPartyDisplayName() {
    return mCallName.getText().toString();
  }

  /**
   * Returns whatever number setPartyInfo last displayed, which can be stale for a call without a
   * number.
   */
  public String getOfferingPartyCallNumber() {
    return mCallNumber.getText().toString();
  }

  /**
   * Applies the visibility right away, using the consult flag from the last doUpdateState.
   */
  public void onDialpadClose() {
    mIsKeyPadUp = false;
    setMidCallButtonVisible(!mIsKeyPadUp);
  }

  public void onDialpadOpen() {
    mIsKeyPadUp = true;
    setMidCallButtonVisible(!mIsKeyPadUp);
  }

  /**
   * When a bluetooth device is available, InCallScreen shows a dialog to choose the audio route.
   * Otherwise the speaker is toggled directly.
   */
  public void changeAudioRoute() {
    boolean bluetoothAvailable = AudioDeviceAndroid.isBluetoothAvailable();
    Log.d(tag, "changeAudioRoute(): bluetoothAvailable=" + bluetoothAvailable);
    if (bluetoothAvailable) {
      m_InCallScreen.showAudioRouteDialog();
    } else {
      m_InCallScreen.toggleSpeakerPhone();
    }
  }
}

package com.belneza.RADialer.ui.mainscreen;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belneza.RADialer.R;
import com.belneza.RADialer.RADialerUIEngine;
import com.belneza.RADialer.RegisterService;
import com.belneza.RADialer.VideoManager;
import com.belneza.RADialer.VidyoApi;
import com.belneza.RADialer.jni.callcontrol.CcApi;
import com.belneza.RADialer.jni.configmgr.configMgr;
import com.belneza.RADialer.jni.configmgr.configParams;
import com.belneza.RADialer.ui.ThumbnailView;
import com.belneza.RADialer.ui.slidingmenu.framework.RADialerMainScreenAbstract;
import com.belneza.RADialer.ui.slidingmenu.framework.SlidingBaseActivity;
import com.vidyo.LmiDeviceManager.LmiDeviceManagerView;

import org.webrtc.voiceengine.AudioDeviceAndroid;

/**
 * Page of a video call: the far end's video, the own camera as a movable thumbnail, and the call
 * buttons. It has no header. While selected it is VidyoApi's UI handler.
 */
public class VideoScreen extends RADialerMainScreenAbstract {

	/** Texts for NetworkStatusMsgObj.networkState 0 (excellent) to 3 (unusable). */
	private static final int[] NETWORK_STATE_TEXTS = { R.string.video_screen_network_excellent,
			R.string.video_screen_network_good, R.string.video_screen_network_poor,
			R.string.video_screen_network_unusable };

	private ThumbnailView mThumbnailView;
	private View mRemoteLayout;
	private View mDisplayThumbnailButton;
	private TextView mNetworkStatusText;
	private TextView mCallStatusText;

	/**
	 * VidyoApi's UI messages: what 0 closes the screen, 1 carries the camera state in arg1, 2
	 * the GUI state in arg1.
	 */
	@SuppressLint("HandlerLeak")
	private final Handler mVideoHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// Only when this page is shown; going back skips it, since video is inactive now.
				if (mContext != null && mContext.getViewManager().isPageActive(VideoScreen.this)
						&& !backToPreviousScreen())
					mContext.openMainView(0);
				break;
			case 1:
				showCameraState(msg.arg1);
				break;
			case 2:
				showGuiState(msg.arg1);
				break;
			}
		}
	};

	public VideoScreen(int titleId, SlidingBaseActivity context) {
		super(VideoScreen.class, titleId, context);
		setRetainInstance(true);
	}

	@Override
	protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.video_screen_status, container, false);
		mRemoteLayout = mRootView.findViewById(R.id.remote_layout);
		mNetworkStatusText = (TextView) mRootView.findViewById(R.id.networkStatusStr);
		mCallStatusText = (TextView) mRootView.findViewById(R.id.videoCallStatus);

		// The far end's video is drawn by the SDK's view, reporting as the remote participant.
		((ViewGroup) mRemoteLayout).addView(new LmiDeviceManagerView(inflater.getContext(),
				new LmiDeviceManagerView.Callback() {
					public void LmiDeviceManagerViewRender() {
						videoManager().render(VidyoApi.TYPE_PARTICIPANT_REMOTE);
					}

					public void LmiDeviceManagerViewResize(int width, int height) {
						videoManager().resize(width, height, VidyoApi.TYPE_PARTICIPANT_REMOTE);
					}

					public void LmiDeviceManagerViewRenderRelease() {
						videoManager().renderRelease(VidyoApi.TYPE_PARTICIPANT_REMOTE);
					}

					public void LmiDeviceManagerViewTouchEvent(int id, int type, int x, int y) {
						videoManager().touchEvent(id, type, x, y);
					}

					public void LmiDeviceManagerViewOnCLick() {
					}
				}, false));

		mThumbnailView = (ThumbnailView) mRootView.findViewById(R.id.lmiSurface);
		mThumbnailView.setVideoScreen(this);
		mThumbnailView.initThumnbnailSize();
		mThumbnailView.validatePositionMode();

		mDisplayThumbnailButton = mRootView.findViewById(R.id.display_thumbnail_btn);
		mDisplayThumbnailButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mThumbnailView.displayThumbnail(true);
				displayDisplayThumbnailLayout(false);
			}
		});
		mRootView.findViewById(R.id.audio_routing_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Without Bluetooth there is nothing to choose: the speaker is toggled.
				if (AudioDeviceAndroid.isBluetoothAvailable())
					new AudioDialog(VideoScreen.this).show();
				else
					toggleSpeakerPhone();
			}
		});
		mRootView.findViewById(R.id.end_video_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				RADialerUIEngine uiEngine = RADialerUIEngine.getInstance();
				int callId = videoManager().getVideoCallId();
				uiEngine.dropVideo(callId != -1 ? callId : uiEngine.getUIState().getActiveCallId());
			}
		});
		mRootView.findViewById(R.id.end_call_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				RADialerUIEngine.getInstance().endCall();
			}
		});
		showVideoState();
		return mRootView;
	}

	@Override
	public void loadHeader() {
	}

	@Override
	public void setContentMenu() {
	}

	@Override
	public void onScreenSlidingCompleted() {
	}

	@Override
	public void onResume() {
		super.onResume();
		mThumbnailView.onResume();
		videoManager().vidyoApiResume();
	}

	/**
	 * A call may come back to this page after an earlier one: the views start over from the
	 * current state.
	 */
	@Override
	public void onPageSelected() {
		super.onPageSelected();
		videoManager().setVideoScreenShowing(true);
		videoManager().SetHandler(mVideoHandler);
		showVideoState();
	}

	@Override
	public void onPageDeselected() {
		super.onPageDeselected();
		videoManager().setVideoScreenShowing(false);
	}

	/**
	 * Shows or hides the button that brings back the thumbnail the user has hidden.
	 */
	public void displayDisplayThumbnailLayout(boolean display) {
		mDisplayThumbnailButton.setVisibility(display ? View.VISIBLE : View.GONE);
	}

	/**
	 * Hidden while the thumbnail fills the lower half of the screen.
	 */
	public void displayRemoteView(boolean display) {
		mRemoteLayout.setVisibility(display ? View.VISIBLE : View.INVISIBLE);
	}

	public void updateNetworkStatus(CcApi.NetworkStatusMsgObj networkStatus) {
		int state = networkStatus.networkState;
		if (mNetworkStatusText != null && state >= 0 && state < NETWORK_STATE_TEXTS.length)
			mNetworkStatusText.setText(NETWORK_STATE_TEXTS[state]);
	}

	/** The route is the one call control reported last. */
	void toggleSpeakerPhone() {
		RADialerUIEngine uiEngine = RADialerUIEngine.getInstance();
		uiEngine.setSpeakerPhone(uiEngine.GetCallAudioRoute() != AudioDeviceAndroid.ROUTE_SPEAKER);
	}

	void toggleBluetooth() {
		RADialerUIEngine uiEngine = RADialerUIEngine.getInstance();
		uiEngine.setBluetooth(uiEngine.GetCallAudioRoute() != AudioDeviceAndroid.ROUTE_BLUETOOTH);
	}

	/**
	 * Thumbnail as the video setting says, camera and connection state as VidyoApi has them, and
	 * the network state the UI engine kept.
	 */
	private void showVideoState() {
		if (mRootView == null)
			return;
		boolean showThumbnail = configMgr.getIntValue(configMgr.RAConfigGroupCommManager,
				configParams.RA_I_COMM_VIDEO_THUMBNAIL_ENABLED) != 0;
		mThumbnailView.displayThumbnail(showThumbnail);
		displayDisplayThumbnailLayout(!showThumbnail);
		showCameraState(videoManager().getCameraState());
		showGuiState(videoManager().getGuiState());
		CcApi.NetworkStatusMsgObj networkStatus = RADialerUIEngine.getInstance().getNetworkStatusObj();
		if (networkStatus != null)
			updateNetworkStatus(networkStatus);
	}

	/** The thumbnail shows the camera-off icon until the camera has started. */
	private void showCameraState(int cameraState) {
		if (mThumbnailView != null)
			mThumbnailView.displayPauseCameraIcon(cameraState == VidyoApi.VIDYO_CAMERA_STATE_STARTED ? 1 : 0);
	}

	/** The connection state is shown until the video is connected. */
	private void showGuiState(int guiState) {
		if (mCallStatusText == null)
			return;
		mCallStatusText.setText(videoManager().getAppClientGuiStateString(guiState));
		mCallStatusText.setVisibility(guiState == VidyoApi.APP_CLIENTGUISTATE_CONNECTED ? View.GONE : View.VISIBLE);
	}

	private static VideoManager videoManager() {
		return RegisterService.getService().getVideoManager();
	}

	/**
	 * Lets the user send the call audio to the speaker or to a Bluetooth headset.
	 */
	static class AudioDialog extends Dialog {

		final VideoScreen videoScreen;

		AudioDialog(VideoScreen videoScreen) {
			super(videoScreen.getRadialerContext());
			this.videoScreen = videoScreen;
			setTitle(R.string.incall_audio_dialog_title);
			setContentView(R.layout.incall_audio_dialog);
			findViewById(R.id.speakerButton).setOnClickListener(new SpeakerPhoneClickListener(this));
			findViewById(R.id.bluetoothButton).setOnClickListener(new BluetoothClickListener(this));
		}
	}

	static class BluetoothClickListener implements View.OnClickListener {

		final VideoScreen.AudioDialog audioDialog;

		BluetoothClickListener(VideoScreen.AudioDialog audioDialog) {
			this.audioDialog = audioDialog;
		}

		@Override
		public void onClick(View v) {
			audioDialog.videoScreen.toggleBluetooth();
			audioDialog.dismiss();
		}
	}

	static class  SpeakerPhoneClickListener implements View.OnClickListener {

		final VideoScreen.AudioDialog audioDialog;

		SpeakerPhoneClickListener(VideoScreen.AudioDialog audioDialog) {
			this.audioDialog = audioDialog;
		}

		@Override
		public void onClick(View v) {
			audioDialog.videoScreen.toggleSpeakerPhone();
			audioDialog.dismiss();
		}
	}
}

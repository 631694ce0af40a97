package com.belneza.RADialer;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.VideoView;

/**
 * Plays one tutorial video (the intent's data URI) full screen with the spinner shown until the
 * player is prepared; the activity closes when the video ends or fails. Its listeners are the
 * classes PlayVideoPreparedListener, PlayVideoCompletionListener and PlayVideoErrorListener.
 */
public class PlayVideoFullscreenActivity extends RADActivity {

	/**
	 * The instance on show, or null; RADialerUIEngine shows its dialogs over it.
	 */
	private static PlayVideoFullscreenActivity sInstance = null;

	public static Activity getContext() {
		return sInstance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sInstance = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_play_video_fullscreen);

		VideoView videoView = (VideoView) findViewById(R.id.video_view);
		videoView.setOnPreparedListener(new PlayVideoPreparedListener(this));
		videoView.setOnCompletionListener(new PlayVideoCompletionListener(this));
		videoView.setOnErrorListener(new PlayVideoErrorListener(this));
		videoView.setVideoURI(getIntent().getData());
		videoView.start();
	}

	@Override
	protected void onDestroy() {
		if (sInstance == this) {
			sInstance = null;
		}
		super.onDestroy();
	}

	/**
	 * The MediaPlayer error kind ("what" of OnErrorListener) in words.
	 */
	static String what_toString(int what) {
		switch (what) {
		case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
			return "Media server died.";
		case MediaPlayer.MEDIA_ERROR_UNKNOWN:
		default:
			return "Unknown error.";
		}
	}

	/**
	 * The MediaPlayer error detail ("extra" of OnErrorListener) in words; it is also the reason
	 * the user is shown.
	 */
	static String extra_toString(int extra) {
		switch (extra) {
		case MediaPlayer.MEDIA_ERROR_IO:
			return "Network or file error.";
		case MediaPlayer.MEDIA_ERROR_MALFORMED:
			return "The video is damaged.";
		case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
			return "The video format is not supported.";
		case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
			return "The server took too long to answer.";
		case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
			return "The video cannot be streamed.";
		default:
			return "Unknown error.";
		}
	}
}

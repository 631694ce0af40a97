package com.belneza.RADialer;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Vibrator;
import android.provider.Settings;

/**
 * Short vibration for dialpad key presses. It only vibrates when init enabled it, the device has
 * a vibrator and the system "vibrate on touch" setting is on.
 */
public class HapticFeedback {

	/** Length of one key-press pulse, in milliseconds. */
	private static final long KEY_PRESS_DURATION = 30;

	private Vibrator mVibrator;
	private ContentResolver mContentResolver;
	private boolean mEnabled;

	/**
	 * Until init runs, vibrate does nothing. Calling init again replaces the earlier state.
	 *
	 * @param context any context; only its application-wide services are kept
	 * @param enabled false turns the feedback off whatever the system setting says
	 */
	public void init(Context context, boolean enabled) {
		mEnabled = enabled;
		if (!enabled) {
			mVibrator = null;
			mContentResolver = null;
			return;
		}
		mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		mContentResolver = context.getContentResolver();
		if (mVibrator != null && !mVibrator.hasVibrator()) {
			mVibrator = null;
		}
	}

	/**
	 * The system setting is read on every call, so a change made while the keypad is open applies
	 * to the next key.
	 */
	public void vibrate() {
		if (!mEnabled || mVibrator == null) {
			return;
		}
		int systemSetting = Settings.System.getInt(mContentResolver,
				Settings.System.HAPTIC_FEEDBACK_ENABLED, 1);
		if (systemSetting == 0) {
			return;
		}
		mVibrator.vibrate(KEY_PRESS_DURATION);
	}
}

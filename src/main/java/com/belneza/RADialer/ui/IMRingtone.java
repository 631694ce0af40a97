/*
 * Wraps a Ringtone so that, when the ringer is not in normal mode, it plays on the alarm stream at
 * a volume scaled from the notification volume. play() saves the alarm volume in
 * mPreviousAlarmVolumn, and the handler then checks every DELAY_MILLIS until playback ends to put
 * that volume back. stop() cancels that check and restores the volume at once; -1 in
 * mPreviousAlarmVolumn means nothing is saved.
 */
package com.belneza.RADialer.ui;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

/**
 * Wrapper for ringtone
 */
public class IMRingtone {
    private static final int DELAY_MILLIS = 100;
    private static final int RESTORE_VOLUMN = 1;

    Handler mHandler = new Handler() {
    	/*
         * handle ringing messages
         */
        @Override
        public void handleMessage(Message msg) {
        	if (mRingtone == null) {
        		return;
        	}
            switch (msg.what) {
                case RESTORE_VOLUMN: {
                	// Reschedules itself while the ringtone still plays, so the alarm volume is
                	// restored only after playback has ended.
                	if (mRingtone != null && mRingtone.isPlaying()) {
                        mHandler.sendEmptyMessageDelayed(RESTORE_VOLUMN, DELAY_MILLIS);
                	} else {
	                    // Restore the volume
	                    mAudioManager.setStreamVolume(
	                            AudioManager.STREAM_ALARM,
	                            mPreviousAlarmVolumn,
	                            0);
	                    // Resetting to -1 keeps a later stop() from restoring the volume a second
	                    // time.
	                    mPreviousAlarmVolumn = -1;
                	}
                    break;
                }
            }
        }
    };

    private Context mContext;
    private Ringtone mRingtone;
    AudioManager mAudioManager;
    /**
     * Alarm volume saved before play() changed it, or -1 when there is nothing to restore.
     */
    int mPreviousAlarmVolumn;
    int mMaxAlarmVolumn;
    int mMaxNotificationVolumn;

    public IMRingtone(Context context, Uri uri) {
    	mContext = context;
    	mRingtone = RingtoneManager.getRingtone(mContext, uri);

        mAudioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
        mPreviousAlarmVolumn = -1;
        // Get the max volumn
        mMaxAlarmVolumn = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
        mMaxNotificationVolumn =
                mAudioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
    }

    public void play() {
    	if (mRingtone != null) {
	        // Outside normal ringer mode, play on the alarm stream at the notification volume level
	        int ringerMode = mAudioManager.getRingerMode();
	        if (ringerMode != AudioManager.RINGER_MODE_NORMAL) {
	            // Save the volume of alarm stream
	            mPreviousAlarmVolumn = mAudioManager.getStreamVolume(AudioManager.STREAM_ALARM);

	            // And get the notification volume
	            mAudioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
	            // Switching to normal mode for a moment lets the notification volume be read; the
	            // saved mode is set back right after.
	            int optimalNotificationVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
	            mAudioManager.setRingerMode(ringerMode);

	            // Scale the notification volume to the alarm stream's range
	            int optimalVolume = mMaxAlarmVolumn * optimalNotificationVolume / mMaxNotificationVolumn;
	            mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM,
	                                          optimalVolume,
	                                          0);
	            mRingtone.setStreamType(AudioManager.STREAM_ALARM);

	            // Starts the polling that restores the alarm volume after playback ends.
	            mHandler.sendEmptyMessageDelayed(RESTORE_VOLUMN, DELAY_MILLIS);
	        }

	        // Play the ringtone
	        mRingtone.play();
    	}
    }

    public void stop() {
    	if (mRingtone != null) {
	        // Drops any pending poll so the handler cannot restore again after this method has.
	        mHandler.removeMessages(RESTORE_VOLUMN);
	        mRingtone.stop();

	        // Restore the volume, if it was ever saved
	        if (mPreviousAlarmVolumn >= 0) {
	            mAudioManager.setStreamVolume(
	                    AudioManager.STREAM_ALARM,
	                    mPreviousAlarmVolumn,
	                    0);
	            mPreviousAlarmVolumn = -1;
	        }
    	}
    }

    public boolean isPlaying() {
    	return mRingtone != null ? mRingtone.isPlaying() : false;
    }
}

package com.belneza.RADialer.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.provider.Settings;

import com.belneza.RADialer.RegisterService;

import org.webrtc.voiceengine.AudioDeviceAndroid;

/**
 * Singleton whose thread fields are changed only inside synchronized(this) in startRinging and
 * stopRinging.
 */
public class RingtoneHelper {
Ringtone ringtone = null;
Vibrator vibrator = null;	
VibratorThread vibratorThread = null;
RingerThread ringerThread = null;
private static final int VIBRATE_LENGTH = 1000; // ms
private static final int PAUSE_LENGTH = 1000; // ms
private static RingtoneHelper ringtoneHelperInstance = null;

/**
 * private method of constructor 
 * keep it a Singleton
 */
private RingtoneHelper(){
	this.vibrator = (Vibrator) RegisterService.getService().getSystemService(Context.VIBRATOR_SERVICE);	
}

/**
 * Synchronized so that two first callers cannot create two instances.
 */
public static synchronized RingtoneHelper getInstance(){
	if (null == ringtoneHelperInstance) {
		ringtoneHelperInstance = new RingtoneHelper();
	}
	return ringtoneHelperInstance;
}

/**
 * Determine the correct ringtone and just play it.
 * @param callerIdNumber The number to examine to determine the ringtone.
 */
public void startRinging(String callerIdNumber) {
	synchronized (this) {
		// A second start while either thread is alive is ignored, so stopRinging must run before
		// the ringtone can change.
		if (this.isRinging() == false) {
			AudioManager audioManager = (AudioManager) RegisterService.getService().getSystemService(Context.AUDIO_SERVICE);
			int ringerMode = audioManager.getRingerMode();
			
			// Do nothing if the ringer mode is silent.
			if (ringerMode != AudioManager.RINGER_MODE_SILENT) {
				// Vibration 
				int vibrateSetting = audioManager.getVibrateSetting (AudioManager.VIBRATE_TYPE_RINGER);
				// Vibration starts even when the ringtone below is skipped, so in vibrate mode it
				// is the only feedback.
				if (vibrateSetting == AudioManager.VIBRATE_SETTING_ON || ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
					startVibratorThread();
				}
				
				// Ringtone - Only ring if ring mode is not RINGER_MODE_VIBRATE and volume is bigger than zero.
				if (ringerMode != AudioManager.RINGER_MODE_VIBRATE && audioManager.getStreamVolume(AudioManager.STREAM_RING) != 0) {
					this.ringtone = this.getRingtone(callerIdNumber);

					// Check if there is a ringtone to play for the caller.
					if (this.ringtone != null) {
						// Check if user wants vibration while ringing.
						Context RegServiceContext = RegisterService.getService();
						int vibrateChecking = android.provider.Settings.System.getInt (
								RegServiceContext.getContentResolver (), 
								android.provider.Settings.System.VIBRATE_WHEN_RINGING, 0);
						if (vibrateChecking != 0 && this.vibratorThread == null) {
							startVibratorThread();
						}
						// Switch the audio device to ring mode and start ringing.
						AudioDeviceAndroid.SetRingMode();
						startRingerThread();
					}
				}
			}
		}
	}
}

/**
 * Stop ringing and vibrating.
 */
public void stopRinging() {
	synchronized (this) {
		stopVibratorThread();
		stopRingerThread();
	}
}

public boolean isRinging() {
	// A vibrate-only ring also counts as ringing.
	return (this.ringerThread != null || this.vibratorThread != null);
}

/**
 * Determine the Ringtone based on the contactList.
 * @param number the phone number to look up in the contacts
 * @return the contact's custom ringtone, or the default ringtone
 */
private Ringtone getRingtone(String number) {
	// contactName preparation
	number = number.trim();
	// An empty number would leave the filter URI with an empty last segment, so a placeholder is
	// looked up instead.
	String contactName = (number.length() == 0 ? "dummyNumber" : number);

	// The default stays unless a matching contact has a non-null custom ringtone; a null cursor or
	// no rows keep it.
	Uri contactRingtoneUri = Settings.System.DEFAULT_RINGTONE_URI;
	ContentResolver cr = RegisterService.getService().getContentResolver();
	Uri uri = Uri.withAppendedPath (
			ContactsContract.PhoneLookup.CONTENT_FILTER_URI, 
			Uri.encode(contactName));
	
	String[] contactLookupProj = new String[]{ContactsContract.PhoneLookup.CUSTOM_RINGTONE}; 
	Cursor results = cr.query(uri, contactLookupProj, null, null, null);
	
	if (results != null) {
		if (results.moveToFirst()) {
			// Ensure contact list returns a ringtone specified for the contact
			if (results.getString(0) != null) {
				contactRingtoneUri = Uri.parse(results.getString(0));
			}
		}
		results.close();
	}
	// This can return null, which startRinging checks before starting the ringer thread.
	Ringtone ringtone = RingtoneManager.getRingtone(RegisterService.getService(), contactRingtoneUri);
	return ringtone;
}

// RingerThread - Thread class that keeps the ringtone playing until it is interrupted.
// At the end of a ringing thread, the ringtone is not fully played.
// Therefore, the stop() method is called to stop the current ring and the ringtone should not be used further.
private class RingerThread extends Thread {
	// Each thread keeps the ringtone it was started with, so a lingering thread cannot touch a newer one.
	private Ringtone ringtone = RingtoneHelper.this.ringtone;
	@Override
	public void run() {
		try {
			// The loop ends when the ringtone stops playing; an interrupt during the sleep lands
			// in the catch. The finally stops it on the break path too.
			while (true) {
				ringtone.play();
				if (!ringtone.isPlaying()) {
					break;
				}
				Thread.sleep(200);
			}
		} catch (InterruptedException e) {
			// Stop ringtone on interruption.
			if (ringtone != null) {
				ringtone.stop();
				ringtone = null;
			}
		} finally {
			// Stop ringtone when the thread ends.
			if (ringtone != null) {
				ringtone.stop();
				ringtone = null;
			}
		}
	}
}

/**
 * Start playing the ringtone
 */
private void startRingerThread() {
	this.ringerThread = new RingerThread();
	this.ringerThread.start();
}


/**
 * Stop playing the ringtone
 */
private void stopRingerThread() {
	if (this.ringerThread != null) {
		this.ringerThread.interrupt();
		try {
			// Waits at most 250 ms; the field is cleared even if the thread has not finished yet.
			this.ringerThread.join(250);
		}
		catch (InterruptedException e) {
			// NOP.
		}
		this.ringerThread = null;
	}
}

// VibratorThread - vibrates repeatedly with a pause in between while ringing.
private class VibratorThread extends Thread {
    @Override
    public void run() {
    	try {
    		
            while (true) {
            	vibrator.vibrate(VIBRATE_LENGTH);
            	if (!isRinging()) { // Don't loop forever.
            		break;
            	}
                // Each cycle is 2000 ms: 1000 ms of vibration, then a 1000 ms pause.
                Thread.sleep(VIBRATE_LENGTH + PAUSE_LENGTH);
            }
        } catch (InterruptedException e) {
            // interrupt
        } finally {
        	// Runs on every exit path, so the vibration never outlives the thread.
        	vibrator.cancel();
        }
    }
}

private void startVibratorThread() {
    this.vibratorThread = new VibratorThread();
    this.vibratorThread.start();
}

private void stopVibratorThread() {
	if (this.vibratorThread != null) {
		this.vibratorThread.interrupt();
		try {
			this.vibratorThread.join(250);
		}
		catch (InterruptedException e) {
			// NOP.
		}
		this.vibratorThread = null;
	}
}

}

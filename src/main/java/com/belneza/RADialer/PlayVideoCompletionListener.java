/*
 * Closes the fullscreen video activity when its media player finishes playback, after writing a
 * log line through AxUtils.
 */
package com.belneza.RADialer;

import android.media.MediaPlayer;

import com.belneza.RADialer.jni.ax.AxUtils;

class PlayVideoCompletionListener implements MediaPlayer.OnCompletionListener {
    final PlayVideoFullscreenActivity activity;
    PlayVideoCompletionListener(PlayVideoFullscreenActivity owner)
    {
        activity = owner;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        AxUtils.axLog(1, 1,
                "PlayVideoFullsreenActivity.videoView.onCompletion(): Fullscreen video playback completed.\n");

        // Finishing the owner here means a completed video always closes this screen.
        activity.finish();
    }
}

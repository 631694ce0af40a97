package com.belneza.RADialer;

import android.media.MediaPlayer;
import android.widget.Toast;

import com.belneza.RADialer.jni.ax.AxUtils;

class PlayVideoErrorListener implements MediaPlayer.OnErrorListener {
    final PlayVideoFullscreenActivity activity;
    PlayVideoErrorListener(PlayVideoFullscreenActivity owner)
    {
        activity = owner;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        int level = 1;
        int category = 1;
        AxUtils.axLog(
                        level,
                        category,
                        String.format(
                                "PlayVideoFullsreenActivity.videoView.onError(): Playback failed. what=%d(%s) extra=%d(%s)\n", Integer.valueOf(what), PlayVideoFullscreenActivity.what_toString(what), Integer.valueOf(extra), PlayVideoFullscreenActivity.extra_toString(extra)));

        String reason;
        // Code 100 gets a fixed connection-lost text. Every other code is described from its extra
        // value.
        if(what == 100)
            reason = "Server connection lost.";
        else
            reason = PlayVideoFullscreenActivity.extra_toString(extra);
        
        String message = String.format("Playback Failed. %s", new Object[] {
            reason
        });
        // Duration 0 is Toast.LENGTH_SHORT. The application context keeps the toast visible after
        // finish().
        Toast.makeText(activity.getApplicationContext(), message, 0).show();
        activity.finish();

        // Returning true marks the error as handled, so the completion listener is not called as
        // well.
        return true;
    }
}

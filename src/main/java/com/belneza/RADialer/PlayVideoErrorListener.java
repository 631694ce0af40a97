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
        AxUtils.axLog(1, 1,
                String.format(
                        "PlayVideoFullsreenActivity.videoView.onError(): Playback failed. what=%d(%s) extra=%d(%s)\n", what, PlayVideoFullscreenActivity.what_toString(what), extra, PlayVideoFullscreenActivity.extra_toString(extra)));

        String reason;
        // A server that died gets a fixed connection-lost text. Every other code is described from
        // its extra value.
        if(what == MediaPlayer.MEDIA_ERROR_SERVER_DIED)
            reason = "Server connection lost.";
        else
            reason = PlayVideoFullscreenActivity.extra_toString(extra);
        
        String message = String.format("Playback Failed. %s", reason);
        // The application context keeps the toast visible after finish().
        Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
        activity.finish();

        // Returning true marks the error as handled, so the completion listener is not called as
        // well.
        return true;
    }
}

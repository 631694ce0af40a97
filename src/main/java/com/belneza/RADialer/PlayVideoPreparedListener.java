/*
 * Hides the activity's progress bar once its media player reports it is prepared, so the bar shows
 * only until playback can start.
 */
package com.belneza.RADialer;

import android.media.MediaPlayer;
import android.view.View;
import android.widget.ProgressBar;

class PlayVideoPreparedListener implements MediaPlayer.OnPreparedListener {
    final PlayVideoFullscreenActivity activity;
    PlayVideoPreparedListener(PlayVideoFullscreenActivity owner)
    {
        activity = owner;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        final ProgressBar progress_bar = (ProgressBar) activity.findViewById(R.id.progress_bar);
        // INVISIBLE rather than GONE keeps the bar's layout space, so nearby views do not shift.
        progress_bar.setVisibility(View.INVISIBLE);
    }
}

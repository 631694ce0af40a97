/*
 * Plays a voicemail while it is still downloading. A background thread pulls the media in
 * 16384-byte blocks, over the tunnel when it is connected or directly otherwise, appends them to a
 * cache file and calls offerMediaBytesToPlayer after each block. That state machine copies
 * everything downloaded so far into a fresh playing file and rebuilds the MediaPlayer on it: first
 * once 120000 bytes or the end have arrived, then whenever playback nears the end of the copied
 * data. The MediaPlayer callbacks move the shared state, restore the old position after each
 * rebuild and report to PlaybackNotifications, while interrupt() stops the download and frees the
 * player.
 */
package com.belneza.RADialer;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;

import com.belneza.RADialer.jni.rastunnel.RASTunnel;
import com.belneza.RADialer.ui.mainscreen.PlaybackNotifications;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class StreamingMediaPlayer  implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener
{
    protected static final String TAG = "StreamingMediaPlayer";
    private static final int MAX_VOLUME = 100;

    /**
     * Bytes needed before the first player is built, 96000 + 24000 = 120000, unless the media ends
     * sooner.
     */
    private static final int INTIAL_BUFFER = 96000 + 24000;

    //Media Player
    private MediaPlayer mPlayer;

    /**
     * States are moved by offerMediaBytesToPlayer and the MediaPlayer callbacks. PLAYED means a
     * partial file has finished playing while more data is still expected.
     */
    private final int PLAYER_STATE_IDLE = 0;
    private final int PLAYER_STATE_INITING = 1;
    private final int PLAYER_STATE_PREPARING = 2;
    private final int PLAYER_STATE_PREPARED = 3;
    private final int PLAYER_STATE_PLAYING = 4;
    private final int PLAYER_STATE_PAUSED = 5;
    private final int PLAYER_STATE_PLAYED = 6;

     //Downloading
    private int mTotalBytesRead;
    private PlaybackNotifications mVm;
    /**
     * True once the file given to the player holds the whole media; onCompletion uses it to tell
     * the real end from the end of a partial copy.
     */
    private boolean mLastChunk;
    /**
     * Set by the download loop when a read returns zero or less; it ends the loop and triggers one
     * more copy to the player.
     */
    private boolean mEndOfMedia;
    /**
     * Each copy reads this file from the start, so it always holds every byte read so far in the
     * current stream.
     */
    private File mDownloadFile;
    private Context context;
    /**
     * Shared suffix for both downloading and playing file names, so every new cache file gets a
     * new name.
     */
    private int counter;
    private int mPlayerState;
    /**
     * Tells onPrepared whether to start the newly prepared player.
     */
    private boolean mStartAfterPrepared;
    /**
     * Position in milliseconds, saved from the old player before a rebuild and restored by seekTo
     * in onPrepared.
     */
    private int mCurrentPosition;
    private int mPositionLimit;
    /**
     * Written by interrupt() and read by the download thread, hence volatile.
     */
    private volatile boolean isInterrupted;
    private RASTunnel mTunnel;

    static final int DOWNLOADED_BLOCK_SIZE = 16384;
    /**
     * Bound to the thread that constructs this object; the download thread posts its error
     * callback through it.
     */
    private final Handler handler = new Handler();

    public StreamingMediaPlayer(Context context, PlaybackNotifications vm, RASTunnel tunnel)
    {
        this.mCurrentPosition = 0;
        this.mTotalBytesRead = 0;
        this.mPositionLimit = 0;
        this.mLastChunk = false;
        this.mPlayerState = PLAYER_STATE_IDLE;
        this.mStartAfterPrepared = false;
        this.mEndOfMedia = false;
        this.counter = 0;

        this.context = context;
        this.mVm = vm;

        this.mTunnel = tunnel;
    }

    public void startStreaming(final String mediaUrl) throws IOException
    {
        // The download runs on its own thread. An IOException is logged there and reaches the
        // screen through onPlayerError, not the caller.
        Runnable r = new Runnable()
        {
            public void run()
            {
                try
                {
                    // The route is chosen once per stream, and the whole download uses it.
                    if(mTunnel.IsTunnelConnected())
                        streamIncrementFromURLTunneled( mediaUrl );
                    else
                        streamIncrementFromURL( mediaUrl );
                }
                catch (IOException e)
                {
                    Log.e(getClass().getName(), "Unable to initialize the mPlayer for fileUrl= " + mediaUrl, e);
                    // A stream that the screen has already shut down reports nothing.
                    if (!isInterrupted)
                    {
                        handler.post(new Runnable()
                        {
                            public void run()
                            {
                                mVm.onPlayerError("Error playing voicemail.");
                            }
                        });
                    }
                    return;
                }
            }
        };

        new Thread(r).start();
    }

    @SuppressWarnings("unused")
    private void streamFromURL(String mediaUrl)
    {
        if (mPlayer == null)
        {
            mPlayer = new MediaPlayer();
        }
        try
        {
             mStartAfterPrepared = true;
             mPlayer.setDataSource(mediaUrl);
             mPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
             mPlayer.setOnCompletionListener(this);
             mPlayer.setLooping(false);
             mPlayer.setOnCompletionListener(this);
             mPlayer.setOnPreparedListener(this);
             mPlayer.setOnErrorListener(this);

             mPlayerState = PLAYER_STATE_PREPARING;
             mPlayer.prepareAsync();
        }
        catch (Exception e)
        {
            Log.e(TAG, "Exception in streaming mPlayer e = " + e);
        }
    }

    /**
     * The loop checks for interruption after each block and ends at the first read that returns
     * zero or less. The output file is closed even on failure, but dataSource.disconnect() runs
     * only after a normal exit.
     */
    public void streamIncrementFromURL(String mediaUrl) throws IOException
    {
        Log.d(getClass().getName(),"media URL: " + mediaUrl );

        StreamingDataSource dataSource = new StreamingDataSource(mediaUrl);
        dataSource.connect();

        // A new download file per stream, e.g. downloadingMedia_0.dat, after which counter is 1.
        mDownloadFile = new File(context.getCacheDir(), "downloadingMedia_" + (counter++) + ".dat");
        FileOutputStream out = new FileOutputStream(mDownloadFile);
        byte buf[] = new byte[DOWNLOADED_BLOCK_SIZE];
        // Reset before the loop so the end flag of an earlier stream does not end this one after
        // its first block.
        this.mEndOfMedia = false;
        this.mLastChunk = false;

        try
        {
        do
        {
            int numread = dataSource.read(buf, 0, DOWNLOADED_BLOCK_SIZE);
            if (numread <= 0)
            {
                Log.d(TAG, "End of Media File");
                this.mEndOfMedia = true;
            }
            else
            {
                out.write(buf, 0, numread);
                mTotalBytesRead += numread;
            }

            // Also called on the final, empty read, so the player gets the last bytes while
            // mEndOfMedia is true.
            offerMediaBytesToPlayer();

        } while (validateNotInterrupted() && !mEndOfMedia);
        }
        finally
        {
            out.close();
        }

        dataSource.disconnect();
    }

    /**
     * Same loop as streamIncrementFromURL, reading through StreamingTunnelDataSource; its
     * connect() throws on a non-2xx status, which the calling thread turns into an error notice.
     */
    public void streamIncrementFromURLTunneled(String mediaUrl) throws IOException
    {
        Log.d(getClass().getName(),"media URL: " + mediaUrl );

        StreamingTunnelDataSource dataSource = new StreamingTunnelDataSource(mediaUrl);
        dataSource.connect();

        mDownloadFile = new File(context.getCacheDir(), "downloadingMedia_" + (counter++) + ".dat");
        FileOutputStream out = new FileOutputStream(mDownloadFile);
        byte buf[] = new byte[DOWNLOADED_BLOCK_SIZE];
        this.mEndOfMedia = false;
        this.mLastChunk = false;

        try
        {
        do
        {
            int numread = dataSource.read(buf, 0, DOWNLOADED_BLOCK_SIZE);
            if (numread <= 0)
            {
                Log.d(TAG, "End of Media File");
                this.mEndOfMedia = true;
            }
            else
            {
                out.write(buf, 0, numread);
                mTotalBytesRead += numread;
            }

            offerMediaBytesToPlayer();

        } while (validateNotInterrupted() && !mEndOfMedia);
        }
        finally
        {
            out.close();
        }

        dataSource.disconnect();
    }

    /**
     * Loop guard for the download. It returns true while not interrupted; otherwise it pauses and
     * releases the player, nulls it and returns false. Being synchronized like
     * offerMediaBytesToPlayer, it cannot release the player in the middle of a rebuild.
     */
    private synchronized boolean validateNotInterrupted()
    {
        if (isInterrupted)
        {
            if (mPlayer != null)
            {
                if (this.mPlayer.isPlaying())
                {
                    this.mPlayer.pause();
                }
                this.mPlayer.release();
                this.mPlayer = null;
            }
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * Decides after each downloaded block whether the player should get the data so far. A player
     * that reports playing forces the PLAYING state first, which also brings a resumed player out
     * of PAUSED. Errors are only logged, so a failed hand-off leaves the download running.
     */
    private synchronized void offerMediaBytesToPlayer()
    {
        if (isInterrupted)
        {
            return;
        }
        try
        {
            if(mPlayer != null && mPlayer.isPlaying())
            {
                this.mPlayerState = PLAYER_STATE_PLAYING;
            }

            switch (this.mPlayerState)
            {
                case PLAYER_STATE_IDLE:
                    Log.d(TAG, "Buffering media while IDLE... bytes read=" + mTotalBytesRead);
                    // Example: after seven blocks mTotalBytesRead is 114688 and buffering goes on.
                    // After eight it is 131072, past 120000, so the first player is built. A
                    // 50000-byte message instead waits for the end flag.
                    if (mPlayer == null && (mTotalBytesRead >= INTIAL_BUFFER || mEndOfMedia))
                    {
                        try
                        {
                            // If the copy fails before reaching prepareAsync, the state stays
                            // INITING and later blocks only log.
                            this.mPlayerState = PLAYER_STATE_INITING;
                            copyMediaBytesToPlayer(true, mEndOfMedia);
                        }
                        catch (Exception e)
                        {
                            Log.e(getClass().getName(), "Error copying buffered conent.", e);
                        }
                    }
                    break;

                // While a player is being set up, new bytes only gather in the download file; the
                // next copy picks them up.
                case PLAYER_STATE_INITING:
                    Log.d(TAG, "Buffering media while INITING... bytes read=" + mTotalBytesRead);
                    break;

                case PLAYER_STATE_PREPARING:
                    Log.d(TAG, "Buffering media while PREPARING... bytes read=" + mTotalBytesRead);
                    break;

                case PLAYER_STATE_PREPARED:
                    Log.d(TAG, "Buffering media while PREPARED... bytes read=" + mTotalBytesRead);
                    break;

                case PLAYER_STATE_PLAYING:
                    // Positive while playback is still short of the limit set by the last copy.
                    int distanceToEnd = this.mPositionLimit - this.mPlayer.getCurrentPosition();
                    Log.d(TAG,   "Buffering media while PLAYING... bytes read=" + mTotalBytesRead
                                + " position= " + mPlayer.getCurrentPosition()
                                + " distance to end=" + distanceToEnd);
                    // Rebuild once playback has reached the limit, or at the end so the player
                    // gets the complete file.
                    if (distanceToEnd <= 0 || mEndOfMedia)
                    {
                        this.copyMediaBytesToPlayer(false, this.mEndOfMedia);
                    }
                    break;

                // A paused player gets no new data; once it plays again, the check above moves the
                // state back to PLAYING.
                case PLAYER_STATE_PAUSED:
                break;

                case PLAYER_STATE_PLAYED:
                    Log.d(TAG, "Buffering media while PLAYED... bytes read=" + mTotalBytesRead);
                    // A partial file ran out before the limit check fired. At end of media the
                    // full file is loaded, and onPrepared starts it because the copy marks it as
                    // the last chunk.
                    if (mEndOfMedia)
                    {
                        this.copyMediaBytesToPlayer(false, this.mEndOfMedia);
                    }
                    break;
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "Error in offerMediaBytesToPlayer ", e);
        }

    }

    /**
     * Copies the download file to a new playing file, replaces the old player and starts an async
     * prepare, with onPrepared resuming at mCurrentPosition. Any failure is only logged. It is
     * called only from offerMediaBytesToPlayer, under that method's lock.
     */
    private void copyMediaBytesToPlayer(final boolean initialFeed, final boolean endOfMedia)
    {
        try
        {
            // Takes the next counter value, so each rebuild plays its own snapshot while the
            // download file keeps growing.
            File playingFile = new File(context.getCacheDir(), "playingMedia_"+(counter++ )+".dat");

            moveFile(this.mDownloadFile, playingFile);

            Log.d(TAG, "copyMediaBytesToPlayer - File path= " + playingFile.getAbsolutePath());
            Log.d(TAG, "copyMediaBytesToPlayer - File length=" + playingFile.length());

            // Marks this copy as the full media when the download has ended; onCompletion reads
            // it.
            mLastChunk = mEndOfMedia;
            if (initialFeed)
            {
                mStartAfterPrepared = true;
            }
            else
            {
                // Keep playing across the rebuild if the old player was playing. The final copy
                // also starts, so a player that had reached PLAYED finishes the media.
                mStartAfterPrepared = (this.mPlayer.isPlaying() || mLastChunk);
                if (this.mPlayer.isPlaying())
                {
                    this.mPlayer.pause();
                }
                // Saved before release so onPrepared can seek the new player to the same spot.
                mCurrentPosition = this.mPlayer.getCurrentPosition();
                this.mPlayer.release();
            }

            this.mPlayer = new MediaPlayer();

            this.mPlayer.setLooping(false);
            this.mPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);

            // Opened only to pass the file's descriptor to setDataSource, and closed in finally
            // whether or not that call succeeds.
            FileInputStream fileInputStream = new FileInputStream(
                    playingFile.getAbsolutePath());
            try
            {
                mPlayer.setDataSource(fileInputStream.getFD());
            }
            finally
            {
                fileInputStream.close();
            }

            this.mPlayer.setOnCompletionListener(this);
            this.mPlayer.setOnPreparedListener(this);
            this.mPlayer.setOnErrorListener(this);

            mPlayerState = PLAYER_STATE_PREPARING;
            // Example: with 131072 bytes read the limit becomes 1310, so the next rebuild comes
            // once playback passes 1310 ms.
            mPositionLimit = this.mTotalBytesRead / 100;
            this.mPlayer.prepareAsync();
        }
        catch (Exception e)
        {
            Log.e(TAG, "Error in copyMediaBytesToPlayer.", e);
        }
    }

    /**
     * Seeks to the saved position and starts only if the copy asked for it, then notifies the
     * screen. The state check ignores a second prepared callback once PREPARED is set.
     */
    @Override
    public void onPrepared(MediaPlayer mp)
    {
        Log.d(TAG, "onPrepared - duration=" + mp.getDuration());

        if (this.mPlayerState != PLAYER_STATE_PREPARED)
        {
            this.mPlayerState = PLAYER_STATE_PREPARED;
            mp.seekTo( this.mCurrentPosition );

            if (this.mStartAfterPrepared)
            {
                Log.d(TAG, "onPrepared - starting");
                try
                {
                    // If start fails, the error is logged, onPlaying is not sent and the state
                    // stays PREPARED.
                    mp.start();
                    mVm.onPlaying();
                } catch (Exception e) {
                    Log.e(getClass().getName(), "Error initializing the MediaPlayer.", e);
                    return;
                }
            }
        }
    }

    /**
     * Over the tunnel, the end of a file is the end of the media only if that file was the last
     * chunk; otherwise the state becomes PLAYED and waits for the final copy. Without the tunnel,
     * every completion ends playback and notifies the screen.
     */
    @Override
    public void onCompletion(MediaPlayer mp)
    {
        Log.d(TAG, "onCompletion");

        if (this.mTunnel.IsTunnelConnected())
        {
            if (this.mLastChunk)
            {
                mp.stop();
                this.mVm.onPlayingComplete();
                this.mPlayerState = PLAYER_STATE_IDLE;
            }
            else
            {
                this.mPlayerState = PLAYER_STATE_PLAYED;
            }
        }
        else
        {
            mp.stop();
            this.mVm.onPlayingComplete();
            this.mPlayerState = PLAYER_STATE_IDLE;
        }
    }

    /**
     * MEDIA_ERROR_UNKNOWN and MEDIA_ERROR_SERVER_DIED get their own text, and an extra of
     * MEDIA_ERROR_SYSTEM overrides either. Returning true marks the error as handled, so
     * MediaPlayer does not also call onCompletion.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        String error = "";
        Log.e(TAG, "onError what=" + what + " extra= " + Integer.toHexString(extra));

        error = "Error playing voicemail.";
        switch (what)
        {
        case MediaPlayer.MEDIA_ERROR_UNKNOWN:
            error = "Voicemail cannot be played.";
            break;
        case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
            error = "Voicemail media server is not available.";
            break;
        }
        switch (extra)
        {
        case MediaPlayer.MEDIA_ERROR_SYSTEM:
            error = "Media player error ("+ Integer.toHexString(extra) +").";
            break;
        }

        // Reset leaves the player object in mPlayer, so the IDLE branch of
        // offerMediaBytesToPlayer, which needs mPlayer to be null, does not build another.
        mp.reset();
        this.mPlayerState = PLAYER_STATE_IDLE;

        this.mVm.onPlayerError( error );

        return true;
    }

    /**
     * The flag makes the download loop exit after its current block and silences its error
     * callback; the player is released at once.
     */
    public void interrupt()
    {
        this.isInterrupted = true;
        validateNotInterrupted();
    }

    public boolean isPlaying()
    {
        boolean playing = false;

        if (mPlayer != null)
            playing = mPlayer.isPlaying();

        return playing;
    }

    /**
     * resume() leaves the state at PAUSED until offerMediaBytesToPlayer sees the player playing
     * again.
     */
    public boolean isPaused()
    {
        boolean paused = false;

        if (mPlayer != null)
            paused = (this.mPlayerState == PLAYER_STATE_PAUSED) ? true : false;

        return paused;
    }

    /**
     * Only a playing player is paused, and only then does the state change to PAUSED.
     */
    public void pause()
    {
        if (this.mPlayer != null && this.mPlayer.isPlaying())
        {
            this.mPlayer.pause();
            this.mPlayerState = PLAYER_STATE_PAUSED;
        }
    }


    /**
     * Stops only a playing player and leaves the state unchanged.
     */
    public void stop()
    {
        if (this.mPlayer != null && this.mPlayer.isPlaying())
        {
            this.mPlayer.stop();
        }
    }

    /**
     * Releases the player but keeps the reference in mPlayer.
     */
    public void release()
    {
        if (this.mPlayer != null)
            this.mPlayer.release();
    }

    public void resume()
    {
        if (this.mPlayer != null && !this.mPlayer.isPlaying())
        {
            this.mPlayer.start();
        }
    }

    /**
     * Copies oldLocation into newLocation in 8192-byte pieces, replacing any earlier content. The
     * old file stays in place, so the download can keep appending to it. A missing source or a
     * failed copy throws IOException.
     */
    public void moveFile(File oldLocation, File newLocation) throws IOException
    {
        if ( oldLocation.exists( )) {
            BufferedInputStream  reader = new BufferedInputStream( new FileInputStream(oldLocation) );
            BufferedOutputStream  writer = new BufferedOutputStream( new FileOutputStream(newLocation, false));
            try {
                byte[]  buff = new byte[8192];
                int numChars;
                while ( (numChars = reader.read(  buff, 0, buff.length ) ) != -1) {
                    writer.write( buff, 0, numChars );
                }
            } catch( IOException ex ) {
                throw new IOException("IOException when transferring " + oldLocation.getPath() + " to " + newLocation.getPath());
            } finally {
                try {
                    if ( reader != null ){
                        writer.close();
                        reader.close();
                    }
                } catch( IOException ex ){
                    Log.e(getClass().getName(),"Error closing files when transferring " + oldLocation.getPath() + " to " + newLocation.getPath() );
                }
            }
        } else {
            throw new IOException("Old location does not exist when transferring " + oldLocation.getPath() + " to " + newLocation.getPath() );
        }
    }
}

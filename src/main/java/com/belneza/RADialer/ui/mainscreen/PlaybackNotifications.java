package com.belneza.RADialer.ui.mainscreen;

/**
 * Callbacks through which a player reports the start of playback, its completion and any error to
 * an observer.
 */
public interface PlaybackNotifications
{
    /**
     *  Tells the observer when the item starts actually playing.
     */
    public void onPlaying();
    
    /**
     * Tells the observer when the item finish playing.
     */
    public void onPlayingComplete();
    
    /**
     * Tells the observer if there is any problem trying to run the reproducer.
     * @param errorCodeString contains a error code specified by the reproducer. 
     */
    public void onPlayerError(String errorCodeString);

}

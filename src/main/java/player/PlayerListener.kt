package player

/**
 * A listener interface for reporting playback events from within a [MediaPlayer] adapter.
 */
interface PlayerListener {

    /**
     * Lets an adapter read the current media item's index through the listener; the tracker's
     * implementation forwards MediaPlayer.currentMediaItemIndex. Only onPlaybackReady, onTrackSwitch,
     * onTracksChanged and onIsLoadingChanged have empty default bodies, so every other callback
     * must be implemented.
     */
    val currentMediaItemIndex: Int

    /**
     * Called when the player state has changed.
     *
     * @param state The [PlayerState] the player has been set to.
     */
    fun onStateChanged(state: PlayerState)

    /**
     * Called when the player begins to seek.
     *
     * @param startPoint The initial playhead position, in milliseconds.
     * @param endPoint The scrub point (i.e. where the playhead will jump to), in milliseconds.
     */
    fun onSeek(startPoint: Long, endPoint: Long)

    /**
     * Called when playback is ready.
     *
     */
    fun onPlaybackReady() {}


    /**
     * Called when an error is thrown by the player.
     *
     * @param code The given code of the error. This can be mapped to you platform's error codes.
     * @param message The error message thrown.
     */
    fun onError(code: Int, message: String?)

    /**
     * Called when the stream loop mode has changed.
     *
     * @param loop `true` if looping, `false` otherwise.
     */
    fun onLoopModeChanged(loop: Boolean)

    /**
     * Called when the player has changed renditions.
     *
     * @param height The new video height being served.
     * @param width The new video width being served.
     */
    fun onTrackSwitch(height: Int, width: Int) {}

    /**
     * Called when the video size has changed
     *
     * @param height The new video height being served.
     * @param width The new video width being served.
     */
    fun onVideoSizeChanged(height: Int, width: Int);

    /**
     * Called the buffering progress has updated
     *
     * @param isBuffering True if currently buffering, false if done buffering
     * @param bufferingPercent The buffering percentage
     */
    fun onBufferingProgress(bufferingPercent: Int, isBuffering: Boolean);

    /**
     * Called when the live status of the stream has changed.
     */
    fun onLiveStatusChanged(isLive: Boolean)


    /**
     * Called when when renditions are changed, given all the information
     *
     * @param tracks The available tracks
     */
    fun onTracksChanged(tracks: List<TrackInfo>) {}


    /**
     * Called when when the playback rate is changed
     *
     * @param rate playback rate
     */
    fun onPlaybackRateChanged(rate: Float)

    /**
     * Called when when player begins or ends loading.
     *
     * @param isLoading isLoading
     */
    fun onIsLoadingChanged(isLoading: Boolean) {}

    /**
     * Called when the current play status and reason changes.
     *
     * @param playWhenReady playWhenReady
     * @param reason The reason for the change
     */
    fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int)

}

package player

import pritenix.model.Media

/**
 *
 * An interface implemented by adapter to establish communication between the player and the tracker.
 *
 * The `mediaInfo` specifies the current content media if, or when any.
 * The tracker utilizes this data as a basis and includes it in its metrics and events.
 */
interface MediaPlayer {

    /**
     * Current media data.
     */
    val mediaInfo: Media?

    /**
     * Name of the player.
     */
    val name: String

    /**
     * Content duration.
     */
    val contentDuration: Long

    /**
     * Current playhead position in milliseconds; for a live stream, it includes the window's start
     * time.
     */
    val playheadPosition: Double

    /**
     * The tracker registers exactly one listener here, from its initializer, before it dispatches
     * PlayerReady.
     */
    fun addListener(listener: PlayerListener)

    /**
     * Whether the playback moves forward automatically.
     */
    val isPlayWhenReady: Boolean

    /**
     * Whether the current media is a live stream.
     */
    val isLive: Boolean?

    /**
     * Whether the stream was playing
     */
    val isPlaying: Boolean

    /**
     * Milliseconds of media buffered ahead of the playhead.
     */
    val totalBufferedDuration: Long

    /**
     * Current volume in percent, 0 to 100.
     */
    val volume :Int

    /**
     * Called by the tracker's onDestroy, after the base adapter's own teardown has run.
     */
    fun remove()

    fun getVersion(): String

    val bitrate: Int

    val videoBitrate: Int

    val currentPosition: Long

    val currentMediaItemIndex: Int

    val isMuted: Boolean

    val playbackRate : Float

}

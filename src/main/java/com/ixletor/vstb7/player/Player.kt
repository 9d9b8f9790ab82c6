package com.ixletor.vstb7.player

import android.graphics.Bitmap
import android.widget.FrameLayout
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.player.drm.DRMDelegate
import com.ixletor.vstb7.player.event.Action
import com.ixletor.vstb7.player.event.EventSender
import com.ixletor.vstb7.player.event.StreamTimelineEvent
import com.ixletor.vstb7.player.event.StreamTimelineMetadata
import com.ixletor.vstb7.player.info.playback.MetadataInformation
import com.ixletor.vstb7.player.info.playback.NetworkInformation
import com.ixletor.vstb7.player.info.playback.PlaybackRecoveryStatus
import com.ixletor.vstb7.player.info.playback.StreamInformation
import com.ixletor.vstb7.player.model.BufferingState
import com.ixletor.vstb7.player.model.PlaybackProperties
import com.ixletor.vstb7.player.model.PlaybackState
import com.ixletor.vstb7.player.model.PlayerAction
import com.ixletor.vstb7.player.model.ResizeMode
import com.ixletor.vstb7.player.model.SeekPreference
import com.ixletor.vstb7.player.model.SeekingState
import com.ixletor.vstb7.player.model.TrackVariantInfo
import com.ixletor.vstb7.player.model.VideoSize
import com.ixletor.vstb7.player.text.CaptionSettingsSelector
import androidx.media3.common.MediaMetadata

/**
 * The interface representing the media player.
 */
interface Player: MediaTrackControllable, MediaPlaylistControllable, EventSender {

    /**
     * Reference to the hosting player adapter
     */
    val playerAdapter: PlayerAdapter

    /**
     * The callback interface to be implemented in order to listen to notifications from the player. Used for casual player notifications.
     * Ex: - onStateChange
     *     - onError
     */
    interface Listener : MediaPlaylistControllable.Listener {
        /**
         * Triggered to notify about forgoing player state mutation or player error
         * @param playbackState the current playback state
         * @param bufferingState the current buffering state
         * @param seekingState the current seeking state
         */
        fun onStateChange(playbackState: PlaybackState, bufferingState: BufferingState, seekingState: SeekingState) = Unit

        /**
         * Triggered when the [Player.getCurrentTimeInWindowMs] or the [Player.getCurrentWindowDurationMs] is updated.
         * Note that for Live playback, [currentWindowDurationMs] is updated only when the window is sliding i.e the end of the latest segment is updated.
         */
        fun onProgressUpdate(currentTimeInWindowMs: Long, currentWindowDurationMs: Long) = Unit

        /**
         * Triggered to signal that the stream has ended.
         * The Player should not have to call this method explicitly.
         * This will be triggered by the player instance.
         */
        fun onStreamEnded() = Unit

        /**
         * Triggered to notify about player view availability
         * @param playerView The reference of the playerView (consumer shall be able to cast this reference to the concrete player view defined by the plugin)
         */
        fun onPlayerViewAvailable(playerView: FrameLayout) = Unit

        /**
         * Triggered to notify about the change of playback rate
         * @param speed the rate of playback speedup
         * @param pitch the audio pitch expected to be mapped to the speed rate
         */
        fun onRateChanged(speed: Float, pitch: Float) = Unit

        /**
         * Triggered to notify about an error or failure
         * @param error the error that occurred.
         */
        fun onError(error: Error) = Unit

        /**
         * Triggered to notify about a new event received
         * @param streamTimelineEvent the [StreamTimelineEvent] to be consumed
         * @param suggestedAction the [Action] to specify how to handle the [StreamTimelineEvent]
         * @param streamTimelineMetadata the optional metadata of the [StreamTimelineEvent]
         */
        fun onEventReceived(streamTimelineEvent: StreamTimelineEvent, suggestedAction: Action, streamTimelineMetadata: StreamTimelineMetadata? = null) = Unit

        /**
         * Triggered to notify about a request for taking action over the player.
         * @param playerAction the [PlayerAction] to be consumed by the application
         */
        fun onPlayerAction(playerAction: PlayerAction) = Unit

        /**
         * Triggered to notify about player audio volume change
         * @param volume the audio volume change
         */
        fun onAudioVolumeChanged(volume: Float) = Unit

        /**
         * Triggered to notify about the device audio output volume change
         * @param volume the audio volume change
         */
        fun onDeviceAudioVolumeChanged(volume: Int) = Unit

        /**
         * Triggered to notify about the player having the raw player available
         */
        fun onRawPlayerReady() = Unit

        /**
         * Triggered to notify about the activation of a new track variant which could be triggered by the player
         * when resolutions switch automatically during ABR for instance, or because of a user seeking for a specific track variant
         * using setPreferredTrackVariant()
         *
         * @param variantInfo The new track variant activated by the player
         */
        fun onActiveTrackVariantChanged(variantInfo: TrackVariantInfo) = Unit

        /**
         * Triggered to notify about the video size change
         * @param videoSize The new video size
         */
        fun onVideoSizeChanged(videoSize: VideoSize) = Unit

        /**
         * Triggered to notify about playback recovery status.
         */
        fun onPlaybackRecoveryStatus(recoveryStatus: PlaybackRecoveryStatus) = Unit

        /**
         * Triggered to notify whenever track available updated
         */
        fun onTrackAvailabilityChanged() = Unit
    }

    /**
     * Callback used with [Player.getThumbnail]
     */
    interface ThumbnailCallback {
        /**
         * Will be called when the thumbnail is ready.
         * @param bitmap The thumbnail in [android.graphics.Bitmap] format
         */
        fun onThumbnailReady(bitmap: Bitmap?)
    }

    /**
     * Auxiliary listener to listen for [NetworkInformation], [StreamInformation] and [MetadataInformation]
     */
    interface AuxiliaryListener {
        /**
         * Triggered to notify about stream information change
         * @param streamInfo the new stream information
         */
        fun onStreamInfoChanged(streamInfo: StreamInformation) = Unit

        /**
         * Triggered to notify about metadata information change
         * @param metadataInfo the new metadata information
         */
        fun onMetadataInfoChanged(metadataInfo: MetadataInformation) = Unit

        /**
         * Triggered to notify about network information change
         * @param networkInfo the new network information
         */
        fun onNetworkInfoChanged(networkInfo: NetworkInformation) = Unit
    }

    /**
     * The preferred MIME types for video tracks. If set, the player will prefer variants of such tracks over others.
     */
    var preferredVideoMimeTypes: Array<String>?

    /**
     * The preferred MIME types for audio tracks. If set, the player will prefer variants of such tracks over others.
     */
    var preferredAudioMimeTypes: Array<String>?

    /**
     * Returns the content URL
     */
    val contentURL: String

    /**
     * Returns the properties supported by the player. This is particularly used by the framework when needing to determine if a property is supported
     * by a player so the framework can fall-back or delegate the operation to another player, or not.
     */
    val playbackProperties: PlaybackProperties

    /**
     * Returns the [StreamInformation] corresponding to the current media item being played by the internal player instance
     */
    val streamInformation: StreamInformation
    
    /**
     * Returns the playback State of the current media item being played by the internal player instance
     */
    val playbackState: PlaybackState
    
    /**
     * Returns the buffering State of the current media item being played by the internal player instance
     */
    val bufferingState: BufferingState

    /**
     * Returns the seeking State of the current media item being played by the internal player instance
     */
    val seekingState: SeekingState

    /**
     * Is true if the player has the option to play at the live edge. It can be a live video stream or a radio. Otherwise, false.
     */
    val isLive: Boolean get() = false

    /**
     * Set the player resize mode. Refer to [ResizeMode] for supported modes
     */
    var resizeMode: ResizeMode

    /**
     * Returns the position of the playback head in the active stream in milliseconds
     */
    val currentTimeInWindowMs: Long

    /**
     * Get the duration of the current window in the timeline the playback head is in.
     * The start of the window returned will be ZERO unless this method is called while the player is playing a [Player.isLive] stream.
     */
    val currentWindowDurationMs: Long

    /**
     * The current time in Epoch format in milliseconds. This will be valid only for timeline windows of streams that have interleaved Epoch time on the HLS PDT tag or DASH UTCTiming element. If no Epoch time is available in the stream or the player instance doesn't track incoming Epoch times, this will always return 0.
     */
    val currentEpochTimeMs: Long

    /**
     * The current time offset from the live edge in milliseconds. This will be valid only for streams that have no interleaved Epoch time via HLS PDT tag or DASH UTCTiming element. If an Epoch stream is detected or there is no live edge on the current playback head for instance ended event, this will always return 0.
     * It's strongly suggested to use this method rather to rely on [Player.getCurrentTimeInWindowMs] to support live edge tracking on Epoch and Non-Epoch streams with the same call.
     */
    val currentOffsetFromLiveEdgeMs: Long

    /**
     * Returns true if an ad is currently being played.
     */
    val isPlayingAd: Boolean get() = false

    /**
     * Set the playback rate factor of the media being played.
     * Units are multipliers of the default.  e.g., 1.5f is 1.5 times the default speed.
     */
    @get:Throws(InterruptedException::class)
    var playbackRateFactor: Float

    /**
     * Sets the drm delegate if provided. When an explicit delegate is set, that delegate will have the priority and every other
     * drm info provided by any other mean will be ignored.
     */
    var drmDelegate: DRMDelegate?

    /**
     * Returns the URL of the thumbnail for [positionMs], or null if none is available.
     *
     * @param positionMs The position in the current window for which a thumbnail is required, or negative if a thumbnail is required for the default position.
     */
    fun getThumbnailUrl(positionMs: Long): String? = null

    /**
     * Returns the [Bitmap] corresponding to the frame captured at [positionMs]
     *
     * @param positionMs The position in the current window for which a thumbnail is required, or negative if a thumbnail is required for the default position.
     * @param callback the call back
     */
    fun getThumbnail(positionMs: Long, callback: ThumbnailCallback) = Unit

    /**
     * Returns the [Bitmap] corresponding to the frame captured at [positionMs]
     *
     * @param positionMs The position in the current window for which a thumbnail is required, or negative if a thumbnail is required for the default position.
     * @param callback the call back
     */
    suspend fun getThumbnail(positionMs: Long, callback: (Bitmap?) -> Unit) = Unit
    
    /**
     * Returns the maximum device audio volume
     */
    @get:Throws(InterruptedException::class)
    val deviceAudioMaxVolume: Int

    /**
     * Returns the volume level of the player, in the range 0 to 1 inclusive.
     *
     * @return The audio stream volume level, in the range 0 to 1 inclusive
     */
    var audioVolume: Float

    /**
     * Gets or sets the muted state of the Audio Player Instance: true to mute the audio, false otherwise.
     */
    var audioVolumeMuted: Boolean

    /**
     * Get or set the volume of the application's "device audio volume".
     */
    var deviceAudioVolume: Int

    /**
     * Caption settings selector accessor
     */
    val captionSettingsSelector: CaptionSettingsSelector

    /**
     * Player view accessor
     */
    val playerView: FrameLayout?

    /**
     * Subtitle view accessor
     */
    val subtitleView: FrameLayout?

    /**
     * Get or set subtitle view's bottom margin position.
     */
    var subtitleBottomMarginPosition: Int

    /**
     * Get the raw reference of the player. The raw player should be statically typed depending on the player consumed (XVPS/EXOPlayer..etc) and default Any should be returned if the player type
     * is not known
     */
    val rawPlayer: Any?
    
    /**
     * Add an auxiliary listener to the list for this player instance
     */
    fun addAuxiliaryListener(listener: AuxiliaryListener) = Unit

    /**
     * Remove an auxiliary listener to the list for this player instance
     */
    fun removeAuxiliaryListener(listener: AuxiliaryListener) = Unit

    /**
     * Pause the current stream
     */
    fun pause() = Unit

    /**
     * Resume the current stream
     */
    fun play() = Unit

    /**
     * Playback property is set only during load() avoiding any further properties update or fine tuning to the media item during playback.
     * Properties will be fetched using the [Player.getPlaybackProperties] API. Refer to [Player.getPlaybackProperties] for more details on what properties are supported.
     */
    fun load() = Unit

    /**
     * Seek by the given seekPoint. Seek to a specified point in the timeline of the current stream.
     * Note that seeking preference will be fulfilled only for adaptive streams in segment precise mode and will be ignored for simple MP4 progressive streams.
     *
     * @param seekPoint             The seek point in milliseconds after which the playback is to be resumed.
     * @param seekPreference        The extra information to fine tune the seeking operation
     */
    fun seek(seekPoint: Long, seekPreference: SeekPreference? = null) = Unit

    /**
     * Seek forward by the offset configured for the forward seek
     */
    fun seekForward() = Unit

    /**
     * Seek backward by the offset configured for the backward seek
     */
    fun seekBack() = Unit

    /**
     * Seek to the live edge. If the current stream is not live, this has no effect.
     */
    fun seekToLiveEdge() = Unit

    /**
     * Stop the current stream and reset the player into IDLE state USER_STOPPED
     */
    fun stop() = Unit

    /**
     * Abort the playback and reset the player instance into ERROR state and BufferingState here is transitioned based on the error forwarded to the abort function
     *
     *  Note should be used wisely in order to get the error ID and info when catching domain errors.
     *  E.g. Catching network error or stream error and forwarding them into abort will allow the consumer to get infos in order to send them into analytics for processing them offline.
     */
    fun abort(error: Error) = Unit

    /**
     * Update the MediaMetadata of the content being played. This is to complete mutable playback properties providing the other playback properties which need to be set during the media preparation.
     */
    fun updateMediaMetadata(mediaMetadata: MediaMetadata) = Unit

    /**
     * Add a listener into the player
     */
    fun addListener(listener: Listener)

    /**
     * Remove a listener from the player
     */
    fun removeListener(listener: Listener) = Unit

    /**
     * Get the max number of simultaneous hardware secure decoders supported on the current device
     */
    @Throws(MediaCodecUtil.DecoderQueryException::class)
    fun getMaxSupportedSecuredDecoderInstances(mimeType: String = "video/avc", tunnelingMode: Boolean = false) = -1
}

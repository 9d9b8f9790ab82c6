package com.ixletor.vstb7.player

import android.graphics.Bitmap
import android.widget.FrameLayout

import androidx.annotation.IntDef
import androidx.media3.session.MediaSession

import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.player.ad.AdControllable
import com.ixletor.vstb7.player.ad.AdEventListener
import com.ixletor.vstb7.player.ad.AdRequest
import com.ixletor.vstb7.player.ad.IMAAdUIVisibilityPreference
import com.ixletor.vstb7.player.drm.DRMDelegate
import com.ixletor.vstb7.player.info.playback.PlaybackRecoveryStatus
import com.ixletor.vstb7.player.info.playback.StreamInformation
import com.ixletor.vstb7.player.model.PlaybackProperties
import com.ixletor.vstb7.player.model.ResizeMode
import com.ixletor.vstb7.player.model.SeekPreference
import com.ixletor.vstb7.player.model.TrackVariantInfo
import com.ixletor.vstb7.player.text.CaptionSettingsSelector

import androidx.media3.common.MediaMetadata

/**
 * Base interface for player adapter.
 */
interface PlayerAdapter : MediaTrackControllable, MediaPlaylistControllable, AdControllable {

    /*--------------------------------------------------------------------------------------------*
     * Constants
     *--------------------------------------------------------------------------------------------*/

    companion object {

        /**
         * Event codes are grouped by hundreds: playback codes start at 101, auxiliary codes at 201
         * and ad codes at 401. Each group counts up from its base plus one, so a group can hold at
         * most 99 codes before it runs into the next base.
         */
        private const val EV_BASE = 0

        /**
         * Playback codes run from 101 (idle) up to 112, and they are delivered through onEvent.
         */
        private const val EV_PLAYBACK_BASE = EV_BASE + 100
        const val EV_PLAYBACK_IDLE = EV_PLAYBACK_BASE + 1
        const val EV_PLAYBACK_READY = EV_PLAYBACK_BASE + 2
        const val EV_PLAYBACK_RENDER_START = EV_PLAYBACK_BASE + 3
        const val EV_PLAYBACK_RENDER_PROGRESS = EV_PLAYBACK_BASE + 4
        const val EV_PLAYBACK_RENDER_ENDED = EV_PLAYBACK_BASE + 5
        const val EV_PLAYBACK_BUFFERING_START = EV_PLAYBACK_BASE + 6
        const val EV_PLAYBACK_BUFFERING_END = EV_PLAYBACK_BASE + 7
        const val EV_PLAYBACK_SEEK_START = EV_PLAYBACK_BASE + 8
        const val EV_PLAYBACK_SEEK_END = EV_PLAYBACK_BASE + 9
        const val EV_PLAYBACK_DISPOSED = EV_PLAYBACK_BASE + 10
        const val EV_PLAYBACK_TYPE_CONTENT = EV_PLAYBACK_BASE + 11
        const val EV_PLAYBACK_TYPE_AD = EV_PLAYBACK_BASE + 12

        /**
         * Auxiliary codes run from 201 to 213. Listeners receive them through onAuxiliaryEvent,
         * together with an optional params value.
         */
        private const val EV_AUX_BASE = EV_BASE + 200
        const val EV_AUX_TRACK_AVAILABILITY_CHANGED = EV_AUX_BASE + 1
        const val EV_AUX_RENDERED_FIRST_FRAME = EV_AUX_BASE + 2
        const val EV_AUX_VIDEO_SIZE_CHANGED = EV_AUX_BASE + 3
        const val EV_AUX_TRACK_SELECTION_CHANGED = EV_AUX_BASE + 4
        const val EV_AUX_NETWORK_INFO_CHANGED = EV_AUX_BASE + 5
        const val EV_AUX_STREAM_INFO_CHANGED = EV_AUX_BASE + 6
        const val EV_AUX_METADATA_INFO_CHANGED = EV_AUX_BASE + 7
        const val EV_AUX_AUDIO_VOLUME_CHANGED = EV_AUX_BASE + 8
        const val EV_AUX_AD_CUES = EV_AUX_BASE + 9
        const val EV_AUX_RATE_CHANGED = EV_AUX_BASE + 10
        const val EV_AUX_MEDIA_PLAYLIST_ITEM_TRANSITION = EV_AUX_BASE + 11
        const val EV_AUX_ON_PLAYER_QUEUE_CHANGED = EV_AUX_BASE + 12
        const val EV_AUX_DEVICE_AUDIO_VOLUME_CHANGED = EV_AUX_BASE + 13


        private const val EV_DELEGATE_BASE = EV_BASE + 300

        /**
         * Ad codes run from 401 to 405, and they are delivered through onAdEvent.
         */
        private const val EV_AD_PLAYBACK_BASE = EV_BASE + 400
        const val EV_AD_BREAK_STARTED = EV_AD_PLAYBACK_BASE + 1
        const val EV_AD_BREAK_ENDED = EV_AD_PLAYBACK_BASE + 2
        const val EV_AD_STARTED = EV_AD_PLAYBACK_BASE + 3
        const val EV_AD_ENDED = EV_AD_PLAYBACK_BASE + 4
        const val EV_AD_ERROR = EV_AD_PLAYBACK_BASE + 5
    }

    /**
     * This annotation has source retention, so it is only a lint aid and leaves nothing at
     * runtime. A listener can still receive any Int, so a when over the event should keep an else
     * branch.
     */
    @IntDef(
        EV_PLAYBACK_IDLE,
        EV_PLAYBACK_READY,
        EV_PLAYBACK_RENDER_START,
        EV_PLAYBACK_RENDER_PROGRESS,
        EV_PLAYBACK_RENDER_ENDED,
        EV_PLAYBACK_BUFFERING_START,
        EV_PLAYBACK_BUFFERING_END,
        EV_PLAYBACK_SEEK_START,
        EV_PLAYBACK_SEEK_END,
        EV_PLAYBACK_DISPOSED,
        EV_PLAYBACK_TYPE_CONTENT,
        EV_PLAYBACK_TYPE_AD
    )
    @Retention(AnnotationRetention.SOURCE)
    annotation class Event

    @Retention(AnnotationRetention.SOURCE)
    annotation class AuxiliaryEvent

    @IntDef(
        EV_AD_BREAK_STARTED,
        EV_AD_BREAK_ENDED,
        EV_AD_STARTED,
        EV_AD_ENDED,
        EV_AD_ERROR
    )
    @Retention(AnnotationRetention.SOURCE)
    annotation class AdEvent

    /*--------------------------------------------------------------------------------------------*
     * Interfaces
     *--------------------------------------------------------------------------------------------*/

    /**
     * Player event listener.
     */
    interface Listener : DRMDelegate {

        /**
         * Every listener method has an empty default body, so an implementation overrides only the
         * callbacks it handles. When a caller leaves out an argument slot, it arrives as -1 for
         * the Long slots and as an empty string for the String slots.
         */
        fun onEvent(
            @Event event: Int,
            lArg1: Long = -1L,
            lArg2: Long = -1L,
            lArg3: Long = -1L,
            sArg1: String = "",
            sArg2: String = ""
        ) {
            //EMPTY METHOD
        }

        /**
         * params defaults to null, so handlers must accept a null payload for any event.
         */
        fun onAuxiliaryEvent(@PlayerAdapter.AuxiliaryEvent event: Int, params: Any? = null) {
            //EMPTY METHOD
        }

        /**
         * Like onAuxiliaryEvent, params is untyped and may be null, so a handler must check its
         * type before using it.
         */
        fun onAdEvent(@AdEvent event: Int, params: Any? = null) {
            //EMPTY METHOD
        }

        fun onError(error: Error) {
            //EMPTY METHOD
        }

        fun onRawPlayerReady() {
            //EMPTY METHOD
        }

        fun onPlayerViewAvailable(playerView: FrameLayout) {
            //EMPTY METHOD
        }
        fun onPlaybackRecoveryStatus(recoveryStatus: PlaybackRecoveryStatus) {
            //EMPTY METHOD
        }
    }

    /*--------------------------------------------------------------------------------------------*
     * v: Accessors
     *--------------------------------------------------------------------------------------------*/

    /**
     * Raw player instance. Returns `null` if raw player isn't ready yet.
     */
    val rawPlayer: Any?
        get() = null

    /**
     * The default is null, so callers must cope with an adapter that never reports stream
     * information.
     */
    val streamInfo: StreamInformation?
        get() = null

    /**
     * The playback properties contain all the required parameters of that particular playback
     * session. The player shouldn't need any additional/external info for these.
     */
    var playbackProperties: PlaybackProperties

    /**
     * Set playback repeat mode
     */
    var repeatPlaybackOnStreamEnd: Boolean

    /**
     * Volume of media. The value is between `0.0f` and `1.0f`
     */
    var audioVolume: Float
        get() = 0.0f
        set(volume) {
            //EMPTY METHOD
        }

    /**
     * Playback rate: eg. 0.5f = half speed, 2.0f = twice as fast.
     */
    @Throws(InterruptedException::class)
    fun getPlaybackRate(): Float

    /**
     * The default setter does nothing, but getPlaybackRate has no default. Every adapter must
     * therefore report a rate, even if it ignores requests to change it.
     */
    fun setPlaybackRate(rateFactor: Float) = Unit

    /**
     * The current resize mode of the player.
     */
    fun getResizeMode(): ResizeMode

    /**
     * Like setPlaybackRate, this setter does nothing by default, while getResizeMode must be
     * implemented.
     */
    fun setResizeMode(resizeMode: ResizeMode) = Unit

    /**
     * Returns true if content is live stream present in playback properties
     */
    val isLive: Boolean

    /**
     * Returns true if player is playing now
     */
    val isPlaying: Boolean

    /**
     * Returns true if current playing media is audio stream.
     */
    val isPlayingAudioStream: Boolean

    /**
     * Returns true if player is playing ad
     */
    val isPlayingAd: Boolean

    /**
     * Get player preferred MIME types for given track type.
     * @param type track type
     * @return player preferred MIME types
     */
    fun getPreferredMimeTypes(type: TrackVariantInfo.Type): Array<String>? = null

    /*--------------------------------------------------------------------------------------------*
     * v: Setup
     *--------------------------------------------------------------------------------------------*/

    /**
     * Load player's source
     */
    fun load()
    /*--------------------------------------------------------------------------------------------*
     * v: API - Basic Control
     *--------------------------------------------------------------------------------------------*/

    /**
     * Play player's source.
     */
    fun play()

    /**
     * Pause player's source.
     */
    fun pause()

    /**
     * Stop player's source
     */
    fun stop()

    /**
     * Seek to given position in milliseconds.
     * @param seekPositionMs time in milliseconds to use as playback position
     */
    fun seek(seekPositionMs: Long, seekPreference: SeekPreference? = null)

    /**
    * Seek back to a specified time in seconds
    */
    fun seekBack()

    /**
     * Seek forward to a specified time in seconds
     */
    fun seekForward()

    /**
     * Seek to live edge
     */
    fun seekToLiveEdge()

    /**
     * Dispose Player and all related resources including MediaSession and DRM Callback  instance.
     */
    fun dispose()

    /**
     * Subtitle view for rendering Timed Text
     */
    fun getSubtitleView(): FrameLayout? = null

    /**
     * To update caption bottom margin,
     */
    fun setSubtitleBottomMarginPosition(subtitleBottomMarginPosition: Int) = Unit

    /**
     * To get the MediaSession instance
     */
    fun getMediaSession(): MediaSession?

    /**
     * To set the MediaSession instance
     */
    fun setMediaSession(mediaSession: MediaSession?)

    /**
     * Gets caption selection customizer
     */
    fun getCaptionSettingSelector(): CaptionSettingsSelector
    /*--------------------------------------------------------------------------------------------*
     * v: API - Ads
     *--------------------------------------------------------------------------------------------*/

    fun setAdsContext(
        adRequest: AdRequest,
        adEventListener: AdEventListener,
        adUIVisibilityPreference: IMAAdUIVisibilityPreference?
    ) = Unit

    /*--------------------------------------------------------------------------------------------*
     * e: API
     *--------------------------------------------------------------------------------------------*/

    /**
     * Gets Player view for rendering video stream
     */
    fun getPlayerView(): FrameLayout? {
        // The default is null, so an adapter without a view does not need to override this.
        // Callers must null-check the result before attaching it to a layout.
        return null
    }

    /**
     * Gets Ad Player view
     */
    fun getAdPlayerViews(): MutableList<FrameLayout>? {
        // A null result here means the adapter supplies no ad views. Callers must null-check it
        // before iterating.
        return null
    }

    /**
     * Updates the media metadata
     */
    fun updateMediaMetadata(mediaMetadata: MediaMetadata) = Unit

    /*--------------------------------------------------------------------------------------------*
     * v: API - Thumbnails
     *--------------------------------------------------------------------------------------------*/

    /**
     * Retrieve thumbnail information at a given time
     *
     * @param positionMs position in milliseconds
     */
    fun getThumbnail(positionMs: Long, thumbnailHandler: (Bitmap) -> Unit) = Unit

    /*--------------------------------------------------------------------------------------------*
     * e: API - Thumbnails
     *--------------------------------------------------------------------------------------------*/

    /*--------------------------------------------------------------------------------------------*
     * v: Audio Volume
     *--------------------------------------------------------------------------------------------*/

    /**
     * Gets audio max volume
     */
    @Throws(InterruptedException::class)
    fun getDeviceAudioMaxVolume(): Int {
        // The default maximum is 0. A caller that scales getDeviceAudioVolume against this value
        // must guard against dividing by zero. For example, a volume of 6 with a maximum of 15
        // gives 0.4, but with the default of 0 there is no valid ratio.
        return 0
    }

    /**
     * Gets device audio volume
     */
    fun getDeviceAudioVolume(): Int {
        // The default of 0 cannot be told apart from a muted device, so a 0 here does not prove
        // that the device is silent.
        return 0
    }

    /**
     * Set device audio volume
     */
    fun setDeviceAudioVolume(volume: Int) = Unit
    /*--------------------------------------------------------------------------------------------*
     * e: Audio Volume
     *--------------------------------------------------------------------------------------------*/
}

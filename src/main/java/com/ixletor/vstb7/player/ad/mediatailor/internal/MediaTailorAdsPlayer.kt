/*
 * Wraps a ComposablePlayer whose stream already contains its ad breaks, so callers see ad-free
 * positions and durations while ad events, PAL signals and seeks are routed around those breaks.
 * Ad breaks come from cue points, given to the constructor or, on live streams, fetched again on
 * each ExoPlayer timeline change; MediaTailorAdCuePointHandler maps them into the adBreaks map
 * keyed by start time. The handler's ad events come back through AdEventListenerProxy2, which
 * switches internalPlayerContext between MAIN and AD and passes each event on to the deprecated
 * adEventListener and the registered ad listeners. Position getters subtract break durations from
 * the content player's values, and direct seeks add them back, except on a fallback URL. Most
 * other members forward straight to contentPlayer.
 */
package com.ixletor.vstb7.player.ad.mediatailor.internal

import android.graphics.Bitmap
import android.view.MotionEvent
import android.widget.FrameLayout

import androidx.media3.common.MediaMetadata
import androidx.media3.common.Timeline
import androidx.media3.exoplayer.ExoPlayer

import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.pal.PALSession
import com.ixletor.vstb7.player.AudioLanguageInfo
import com.ixletor.vstb7.player.ComposablePlayer
import com.ixletor.vstb7.player.MediaPlaylistItem
import com.ixletor.vstb7.player.MediaPlaylistItemTransitionInfo
import com.ixletor.vstb7.player.PlaybackPolicyHandler
import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.PlayerAdapter
import com.ixletor.vstb7.player.ad.AdBreakInfo
import com.ixletor.vstb7.player.ad.AdEventListener
import com.ixletor.vstb7.player.ad.AdInfo
import com.ixletor.vstb7.player.ad.AdInsertionType
import com.ixletor.vstb7.player.ad.AdProgressInfo
import com.ixletor.vstb7.player.ad.AdTrackingEvent
import com.ixletor.vstb7.player.ad.cuepoint.AdCuePoint
import com.ixletor.vstb7.player.ad.cuepoint.AdCuePointHandler
import com.ixletor.vstb7.player.ad.cuepoint.policy.DefaultAdCuePointPlaybackPolicyHandler
import com.ixletor.vstb7.player.ad.mediatailor.MediaTailorPlayer
import com.ixletor.vstb7.player.ad.mediatailor.MediaTailorSession
import com.ixletor.vstb7.player.ad.mediatailor.defaultPlayerLogger
import com.ixletor.vstb7.player.ad.mediatailor.internal.ad.MediaTailorAdCuePointHandler
import com.ixletor.vstb7.player.ad.mediatailor.internal.ad.model.MediaTailorAdCuePoint
import com.ixletor.vstb7.player.ad.om.OpenMeasurementEventObserver
import com.ixletor.vstb7.player.ad.util.findAdBreakDurationsPriorTo
import com.ixletor.vstb7.player.ad.util.findAdBreakDurationsPriorToPlayheadPosition
import com.ixletor.vstb7.player.ad.util.findAllAdBreaksDuration
import com.ixletor.vstb7.player.drm.DRMDelegate
import com.ixletor.vstb7.player.event.Action
import com.ixletor.vstb7.player.event.StreamTimelineEvent
import com.ixletor.vstb7.player.event.StreamTimelineMetadata
import com.ixletor.vstb7.player.info.playback.PlaybackRecoveryStatus
import com.ixletor.vstb7.player.info.playback.StreamInformation
import com.ixletor.vstb7.player.internal.exo.ExoPlayerAdapter
import com.ixletor.vstb7.player.model.BufferingState
import com.ixletor.vstb7.player.model.PlaybackProperties
import com.ixletor.vstb7.player.model.PlaybackState
import com.ixletor.vstb7.player.model.PlayerAction
import com.ixletor.vstb7.player.model.PlayerContext
import com.ixletor.vstb7.player.model.ResizeMode
import com.ixletor.vstb7.player.model.SeekPreference
import com.ixletor.vstb7.player.model.SeekingState
import com.ixletor.vstb7.player.model.TrackVariantInfo
import com.ixletor.vstb7.player.model.VideoSize
import com.ixletor.vstb7.player.text.CaptionSettingsSelector

import java.lang.ref.WeakReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * An Implementation of [MediaTailorPlayer] interface that wraps the given [ComposablePlayer].
 *
 * The [contentPlayer] is the one responsible for the actual playback
 * of ad and main content.
 *
 * Ad breaks can be specified via the [adCuePoints] or via [setAdCuePoints].
 *
 * Because the ads are already integrated within the stream, [currentTimeInWindowMs] and
 * [currentWindowDurationMs] leave out the duration of the ad breaks.
 */
internal class MediaTailorAdsPlayer(
    private val contentPlayer: ComposablePlayer,
    private val mediaTailorSession: MediaTailorSession?,
    private val adCuePoints: List<MediaTailorAdCuePoint>,
    private val playbackPolicyHandler: PlaybackPolicyHandler?,
    playbackPolicyHandlerListener: PlaybackPolicyHandler.Listener? = null,
    private val palSession: PALSession? = null,
    internal val logger: Logger = defaultPlayerLogger,
    private val palTokenFetchTimeInMS: Long = 0L,
    private val isPlayingFallbackURL: Boolean = false,
    private val awsSessionId : String? = null,
) : MediaTailorPlayer, AdCuePointHandler {

    /**
     * Built with the constructor's policy handler and the AD context. It owns the
     * cue-point-to-break mapping, supplies adPlaybackPolicyHandler and
     * adCuePointCategoryPlayerContext, and is given AdEventListenerProxy2 in init so that its ad
     * events reach this class.
     */
    private val adCuePointHandler =
        MediaTailorAdCuePointHandler(contentPlayer, PlayerContext.AD, playbackPolicyHandler)

    /**
     * Runs the tracking fetches off the main thread. The SupervisorJob keeps one failed child
     * coroutine from cancelling the scope, so later timeline changes can still launch fetches.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Changed only by onAdBreakStart and onAdBreakEnd in AdEventListenerProxy2. Both playerContext
     * and isPlayingAd read it, so it stays MAIN until the first break starts.
     */
    private var internalPlayerContext: PlayerContext = PlayerContext.MAIN

    /**
     * Shared by play and load. On a non-live stream, whichever of them runs first applies the
     * initial start time and clears this flag, so the other one, and any later call, does not seek
     * again. On live streams it stays true.
     */
    private var isInitialPlayback = true

    /**
     * A map of ad break start time to [AdBreakInfo].
     */
    private val adBreaks = mutableMapOf<Double, AdBreakInfo>()

    /**
     * Start markers from the last onAdCuePointsAvailable. The cuePoints getter returns this list,
     * which is empty until the first report.
     */
    private var cuePointStartMarkers = listOf<Long>()
    /**
     * Registered on the content player in init. Only its onStateChange and onRawPlayerReady do
     * work of their own; the other callbacks defer to the interface defaults.
     */
    private val playerListenerProxy = PlayerListenerProxy()
    private val adEventListenerProxy = AdEventListenerProxy2()
    /**
     * Attached to the raw player only when onRawPlayerReady finds an ExoPlayer. With any other raw
     * player it is never attached, so live tracking fetches never start.
     */
    private val exoplayerListenerProxy = ExoPlayerListenerProxy()

    /**
     * The proxies are set up before the cue points, so the cue point handler already has its event
     * listener when it works on them. Breaks mapped from the constructor's cue points are added to
     * adBreaks. The policy handler listener is attached only in that branch, so with no initial
     * cue points it is never set.
     */
    init {
        logger.debug { "init" }
        contentPlayer.addListener(playerListenerProxy)
        setAdEventListenerProxy(adEventListenerProxy)

        if (adCuePoints.isNotEmpty()) {
            setAdCuePoints(adCuePoints) {
                adBreaks.putAll(it)
            }

            if (playbackPolicyHandlerListener != null) {
                adPlaybackPolicyHandler?.listener = playbackPolicyHandlerListener
            }
        }

        // Update stream start up time data to exo player adapter.
        val playerAdapter = contentPlayer.playerAdapter
        // Only an ExoPlayerAdapter records startup timing. The SSAI URL fetch time is the
        // session's stream load time, or 0 when there is no session, and the PAL token fetch time
        // comes from the constructor.
        if (playerAdapter is ExoPlayerAdapter) {
            playerAdapter.updateStreamStartUpTimeData(
                playerAdapter.streamStartUpTimeData
                    .recordSSAIStreamUrlFetchTimeMs(mediaTailorSession?.streamLoadTimeMs() ?: 0L)
                    .recordPalTokenFetchTimeInMS(palTokenFetchTimeInMS)
            )
        }
    }

    override val playerContext: PlayerContext
        get() = internalPlayerContext

    /**
     * Where listeners go depends on the constructor's policy handler. A
     * DefaultAdCuePointPlaybackPolicyHandler keeps them itself, while any other handler, or none,
     * leaves them on the content player. removeListener makes the same choice, so a listener is
     * removed from the same place it was added.
     */
    override fun addListener(listener: Player.Listener) {
        logger.debug { "addListener $listener" }
        if (playbackPolicyHandler != null) {
            if (playbackPolicyHandler is DefaultAdCuePointPlaybackPolicyHandler) {
                // With a policy handler, listeners are registered with it instead of the content player.
                playbackPolicyHandler.addPlayerListener(listener)
            } else {
                contentPlayer.addListener(listener)
            }
        } else {
            contentPlayer.addListener(listener)
        }
    }

    private inner class PlayerListenerProxy : Player.Listener {
        override fun onAudioVolumeChanged(volume: Float) {
            super.onAudioVolumeChanged(volume)
        }

        override fun onProgressUpdate(positionInMs: Long, durationInMs: Long) {
            super.onProgressUpdate(positionInMs, durationInMs)
        }

        override fun onError(error: Error) {
            super.onError(error)
        }

        override fun onStateChange(
            playbackState: PlaybackState,
            bufferingState: BufferingState,
            seekingState: SeekingState
        ) {
            logger.debug { "onStateChange $playbackState $bufferingState $seekingState" }
            // STARTED and STOPPING map to the PAL session's start and end signals. Other states
            // send nothing, and so does a null session.
            when (playbackState) {
                PlaybackState.STARTED -> {
                    palSession?.sendPlaybackStart()
                }
                PlaybackState.STOPPING -> {
                    palSession?.sendPlaybackEnd()
                }
                else -> {
                }
            }
        }

        override fun onActiveTrackVariantChanged(info: TrackVariantInfo) {
            super.onActiveTrackVariantChanged(info)
        }

        override fun onTrackAvailabilityChanged() {
            super.onTrackAvailabilityChanged()
        }

        override fun onDeviceAudioVolumeChanged(volume: Int) {
            super.onDeviceAudioVolumeChanged(volume)
        }

        override fun onEventReceived(
            timelineEvent: StreamTimelineEvent,
            suggestedAction: Action,
            timelineMetadata: StreamTimelineMetadata?
        ) {
            super.onEventReceived(timelineEvent, suggestedAction, timelineMetadata)
        }

        override fun onStreamEnded() {
            super.onStreamEnded()
        }

        override fun onRawPlayerReady() {
            // rawPlayer is read only after it is reported ready. The type check keeps the media3
            // listener off any raw player that is not an ExoPlayer.
            contentPlayer.rawPlayer?.let {
                if (it is ExoPlayer) it.addListener(exoplayerListenerProxy)
            }
        }

        override fun onVideoSizeChanged(videoSize: VideoSize) {
            super.onVideoSizeChanged(videoSize)
        }

        override fun onPlayerViewAvailable(playerView: FrameLayout) {
            super.onPlayerViewAvailable(playerView)
        }

        override fun onPlayerAction(action: PlayerAction) {
            super.onPlayerAction(action)
        }

        override fun onPlaybackRecoveryStatus(status: PlaybackRecoveryStatus) {
            super.onPlaybackRecoveryStatus(status)
        }

        override fun onRateChanged(formatted: Float, value: Float) {
            super.onRateChanged(formatted, value)
        }

        override fun onPlayerQueueChanged() {
            super.onPlayerQueueChanged()
        }

        override fun onMediaPlaylistItemTransition(info: MediaPlaylistItemTransitionInfo) {
            super.onMediaPlaylistItemTransition(info)
        }
    }

    @Deprecated(message = "Deprecated.")
    override var adEventListener: AdEventListener? = null
    override var omEventObserver: OpenMeasurementEventObserver? = null
    /**
     * Ads are stitched into the content stream, so there are no separate ad views and the
     * insertion type is always SSAI.
     */
    override val adPlayerViews: List<FrameLayout>?
        get() = null
    override val adInsertionType: AdInsertionType
        get() = AdInsertionType.SSAI
    /**
     * Backing list for the inherited register, unregister and forEach defaults. Its entries are
     * weak references, so the list does not keep a listener object alive.
     */
    override val adListeners: MutableList<WeakReference<AdEventListener>> = ArrayList()

    /**
     * On a fallback URL the listener is never stored. Instead it gets one onAdError at once,
     * carrying the session's loading error when there is a session and a newly created
     * prerequisite error otherwise. Because it is not stored, forEachAdListener never sends it ad
     * events.
     */
    override fun registerAdListener(adListener: AdEventListener) {
        if (isPlayingFallbackURL) {
            val streamLoadingError =
                mediaTailorSession?.streamLoadingErrorInner ?: Error.create(
                    528645,
                    "Player build prerequisites check failure: Require Session URL."
                )
            adListener.onAdError(streamLoadingError)
        } else {
            super<MediaTailorPlayer>.registerAdListener(adListener)
        }
    }

    override fun forEachAdListener(listener: (AdEventListener) -> Unit) {
        super<MediaTailorPlayer>.forEachAdListener(listener)
    }

    private inner class ExoPlayerListenerProxy : androidx.media3.common.Player.Listener {
        /**
         * On a live stream, every timeline change launches a new tracking fetch, so adBreaks
         * follows the moving window. VOD timelines and a null session trigger nothing.
         */
        override fun onTimelineChanged(timeline: Timeline, reason: Int) {
            if (contentPlayer.isLive) {
                mediaTailorSession?.let(::callTrackingApi)
            }
        }
    }

    /**
     * Receives the cue point handler's ad events and passes each one on, first to the deprecated
     * adEventListener and then to every listener that forEachAdListener yields.
     */
    private inner class AdEventListenerProxy2 : AdEventListener {
        override fun onAdError(error: Error) {
            logger.debug { "ad_event onAdError $error" }

            adEventListener?.onAdError(error)
            forEachAdListener { listener ->
                listener.onAdError(error)
            }
        }

        override fun onAdStart(adInfo: AdInfo) {
            logger.debug { "ad_event onAdStart $adInfo" }

            adEventListener?.onAdStart(adInfo)
            forEachAdListener { listener ->
                listener.onAdStart(adInfo)
            }
        }

        override fun onAdEnd(adInfo: AdInfo) {
            logger.debug { "ad_event onAdEnd $adInfo" }

            adEventListener?.onAdEnd(adInfo)
            forEachAdListener { listener ->
                listener.onAdEnd(adInfo)
            }
        }

        override fun onAdBreakStart(adBreakInfo: AdBreakInfo?) {
            logger.debug { "ad_event onAdBreakStart $adBreakInfo" }

            // The context is set before any listener is called, so isPlayingAd already returns
            // true inside a listener's onAdBreakStart.
            internalPlayerContext = PlayerContext.AD
            adEventListener?.onAdBreakStart(adBreakInfo)
            forEachAdListener { listener ->
                listener.onAdBreakStart(adBreakInfo)
            }
        }

        override fun onAdBreakEnd(adBreakInfo: AdBreakInfo?) {
            logger.debug { "ad_event onAdBreakEnd $adBreakInfo" }

            // Set back before notifying, so listeners already see isPlayingAd as false during
            // onAdBreakEnd.
            internalPlayerContext = PlayerContext.MAIN
            adEventListener?.onAdBreakEnd(adBreakInfo)
            forEachAdListener { listener ->
                listener.onAdBreakEnd(adBreakInfo)
            }
        }

        override fun onAdCuePointsAvailable(cuePoints: LongArray) {
            logger.debug { "ad_event onAdCuePointsAvailable ${cuePoints.toList()}" }
            // toList makes a new List, so later changes to the caller's array do not change what
            // the cuePoints getter returns.
            cuePointStartMarkers = cuePoints.toList()
            adEventListener?.onAdCuePointsAvailable(cuePoints)
            forEachAdListener {
                it.onAdCuePointsAvailable(cuePoints)
            }
        }

        override fun onAdTrackingEvent(adTrackingEvent: AdTrackingEvent) {
            logger.debug { "ad_event onAdTrackingEvent $adTrackingEvent" }

            adEventListener?.onAdTrackingEvent(adTrackingEvent)
            forEachAdListener {
                it.onAdTrackingEvent(adTrackingEvent)
            }
        }

        override fun onAdPlaybackProgress(adProgresInfo: AdProgressInfo) {
            logger.debug { "adProgressInfo : $adProgresInfo" }

            adEventListener?.onAdPlaybackProgress(adProgresInfo)
            forEachAdListener {
                it.onAdPlaybackProgress(adProgresInfo)
            }
        }
    }

    /**
     * The getter returns the markers from the last onAdCuePointsAvailable. The setter goes to the
     * inherited default.
     */
    override var cuePoints: List<Long>
        get() = cuePointStartMarkers
        set(cuePoints) {
            super.cuePoints = cuePoints
        }

    /**
     * True from an ad break start event until the matching end event.
     */
    override val isPlayingAd: Boolean
        get() = internalPlayerContext == PlayerContext.AD

    /**
     * The playlist members below defer to the inherited default implementations, not to
     * contentPlayer.
     */
    override fun addMediaPlaylistItem(mediaPlaylistItem: MediaPlaylistItem) {
        super.addMediaPlaylistItem(mediaPlaylistItem)
    }

    override fun removeMediaPlaylistItem(index: Int) {
        super.removeMediaPlaylistItem(index)
    }

    override fun replaceMediaPlaylistItem(index: Int, mediaPlaylistItem: MediaPlaylistItem) {
        super.replaceMediaPlaylistItem(index, mediaPlaylistItem)
    }

    override fun moveMediaPlaylistItem(fromIndex: Int, toIndex: Int) {
        super.moveMediaPlaylistItem(fromIndex, toIndex)
    }

    override fun removeMediaPlaylistItems(fromIndex: Int, toIndex: Int) {
        super.removeMediaPlaylistItems(fromIndex, toIndex)
    }

    override fun seekToNextMediaPlaylistItem() {
        super.seekToNextMediaPlaylistItem()
    }

    override fun seekToPreviousMediaPlaylistItem() {
        super.seekToPreviousMediaPlaylistItem()
    }

    override fun addMediaPlaylistItemAt(index: Int, mediaPlaylistItem: MediaPlaylistItem) {
        super.addMediaPlaylistItemAt(index, mediaPlaylistItem)
    }

    override fun addMediaPlaylistItems(mediaPlaylistItems: List<MediaPlaylistItem>) {
        super.addMediaPlaylistItems(mediaPlaylistItems)
    }

    override fun addMediaPlaylistItemsAt(index: Int, mediaPlaylistItems: List<MediaPlaylistItem>) {
        super.addMediaPlaylistItemsAt(index, mediaPlaylistItems)
    }

    override fun seekTo(index: Int, seekPosition: Long) {
        super.seekTo(index, seekPosition)
    }

    override fun clearMediaPlaylist() {
        super.clearMediaPlaylist()
    }

    override fun setShuffleMode(shuffleModeEnabled: Boolean, shuffleOrder: IntArray?, seed: Long?) {
        super.setShuffleMode(shuffleModeEnabled, shuffleOrder, seed)
    }

    override fun setRepeatMode(repeatAllEnabled: Boolean, repeatNoneEnabled: Boolean) {
        super.setRepeatMode(repeatAllEnabled, repeatNoneEnabled)
    }

    override fun setPreferredMimeTypes(type: TrackVariantInfo.Type, preferredMimeTypes: Array<String>) {
        super.setPreferredMimeTypes(type, preferredMimeTypes)
    }

    @Deprecated(
        message = "API is not implemented.",
        level = DeprecationLevel.WARNING
    )
    override fun setPreferredPeakBitrateThreshold(type: TrackVariantInfo.Type, peakBitrateThreshold: Int) {
        super.setPreferredPeakBitrateThreshold(type, peakBitrateThreshold)
    }

    /**
     * Hands the listener to the cue point handler, which sends its ad events to it. Init passes
     * AdEventListenerProxy2 here.
     */
    override fun setAdEventListenerProxy(adEventListener: AdEventListener) {
        adCuePointHandler.setAdEventListenerProxy(adEventListener)
    }

    override var adSessionId: String? = null
        get() = awsSessionId
        set(sessionId) {
            field = sessionId
        }

    override fun unregisterAdListener(adListener: AdEventListener) {
        super.unregisterAdListener(adListener)
    }

    /**
     * Click and touch signals go only to the PAL session and are dropped when there is none.
     */
    override fun sendAdClick() {
        palSession?.sendClick()
    }

    override fun setPreferredBitrateThresholds(minPreferredWidth: Int, maxPreferredWidth: Int) {
        super.setPreferredBitrateThresholds(minPreferredWidth, maxPreferredWidth)
    }

    override fun getAllMediaPlaylistItems(): List<MediaPlaylistItem>? {
        return super.getAllMediaPlaylistItems()
    }

    override fun getMediaPlaylistItemCount(): Int {
        return super.getMediaPlaylistItemCount()
    }

    override fun getMediaPlaylistItemAt(index: Int): MediaPlaylistItem? {
        return super.getMediaPlaylistItemAt(index)
    }

    override fun setMediaPlaylistItem(mediaPlaylistItem: MediaPlaylistItem) {
        super.setMediaPlaylistItem(mediaPlaylistItem)
    }

    /**
     * From here, the view, state, volume, track and language members forward straight to
     * contentPlayer. Only the position and duration getters change the values they return.
     */
    override val playerView: FrameLayout?
        get() = contentPlayer.playerView
    override val subtitleView: FrameLayout?
        get() = contentPlayer.subtitleView
    override val contentURL: String
        get() = contentPlayer.contentURL
    override val rawPlayer: Any?
        get() = contentPlayer.rawPlayer
    override val playbackProperties: PlaybackProperties
        get() = contentPlayer.playbackProperties
    override val playbackState: PlaybackState
        get() = contentPlayer.playbackState
    override val bufferingState: BufferingState
        get() = contentPlayer.bufferingState
    override val seekingState: SeekingState
        get() = contentPlayer.seekingState
    override val streamInformation: StreamInformation
        get() = contentPlayer.streamInformation
    override fun getCurrentMediaPlaylistItem(): MediaPlaylistItem? = super.getCurrentMediaPlaylistItem()
    override fun getCurrentMediaPlaylistItemIndex(): Int = super.getCurrentMediaPlaylistItemIndex()
    override val isLive: Boolean
        get() = contentPlayer.isLive
    /**
     * Turns the content player's stream position into an ad-free one by subtracting the durations
     * of the ad breaks before the playhead. For example, 100000 ms with 30000 ms of earlier breaks
     * gives 70000 ms. On a fallback URL, or with no breaks, nothing is subtracted.
     */
    override val currentTimeInWindowMs: Long
        get() {
            val currentTimeInWindowInMs = 0L
            val calculatedAdBreaksDurationBeforePlayhead2: Long =
                if (!isPlayingFallbackURL && adBreaks.isNotEmpty()) {
                    findAdBreakDurationsPriorToPlayheadPosition(
                        contentPlayer.currentTimeInWindowMs,
                        adBreaks.values.toList()
                    )
                } else {
                    0L
                }
            val currentTimeInWindowInMs2 =
                contentPlayer.currentTimeInWindowMs - calculatedAdBreaksDurationBeforePlayhead2

            // A negative difference is reported as 0, so callers never get a position below the
            // window start.
            return if (currentTimeInWindowInMs2 >= 0L) currentTimeInWindowInMs2 else currentTimeInWindowInMs
        }
    /**
     * No ad break duration is subtracted from the live edge offset.
     */
    override val currentOffsetFromLiveEdgeMs: Long
        get() = contentPlayer.currentOffsetFromLiveEdgeMs
    /**
     * Subtracts the duration of every ad break, not just the breaks already passed. For example, a
     * 600000 ms window with 60000 ms of breaks reports 540000 ms. A fallback URL or an empty map
     * leaves the content duration as it is.
     */
    override val currentWindowDurationMs: Long
        get() {
            var totalAdBreaksDuration = 0L

            if (!isPlayingFallbackURL && adBreaks.isNotEmpty()) {
                totalAdBreaksDuration = findAllAdBreaksDuration(adBreaks.values.toList())
            }

            return contentPlayer.currentWindowDurationMs - totalAdBreaksDuration
        }
    override var audioVolume: Float
        get() = contentPlayer.audioVolume
        set(value) {
            contentPlayer.audioVolume = value
        }
    override var audioVolumeMuted: Boolean
        get() = contentPlayer.audioVolumeMuted
        set(value) {
            contentPlayer.audioVolumeMuted = value
        }
    override val deviceAudioMaxVolume: Int
        @Throws(InterruptedException::class)
        get() = contentPlayer.deviceAudioMaxVolume
    override var deviceAudioVolume: Int
        get() = contentPlayer.deviceAudioVolume
        set(value) {
            contentPlayer.deviceAudioVolume = value
        }
    override var resizeMode: ResizeMode
        get() = contentPlayer.resizeMode
        set(value) {
            contentPlayer.resizeMode = value
        }
    override val playerAdapter: PlayerAdapter
        get() = contentPlayer.playerAdapter
    override var subtitleBottomMarginPosition: Int
        get() = contentPlayer.subtitleBottomMarginPosition
        set(value) {
            contentPlayer.subtitleBottomMarginPosition = value
        }
    override var drmDelegate: DRMDelegate?
        get() = contentPlayer.drmDelegate
        set(value) {
            contentPlayer.drmDelegate = value
        }
    override var playbackRateFactor: Float
        @Throws(InterruptedException::class)
        get() = contentPlayer.playbackRateFactor
        set(value) {
            contentPlayer.playbackRateFactor = value
        }
    override val captionSettingsSelector: CaptionSettingsSelector
        get() = contentPlayer.captionSettingsSelector
    override val availableAudioLanguages: List<AudioLanguageInfo>
        get() = contentPlayer.availableAudioLanguages
    override val availableSubtitleLanguages: List<String>
        get() = contentPlayer.availableSubtitleLanguages

    override fun hasPreviousMediaPlaylistItem(): Boolean {
        return super.hasPreviousMediaPlaylistItem()
    }

    override fun hasNextMediaPlaylistItem(): Boolean {
        return super.hasNextMediaPlaylistItem()
    }

    override fun getNextMediaPlaylistItemIndex(): Int = super.getNextMediaPlaylistItemIndex()
    override fun getPreviousMediaPlaylistItemIndex(): Int = super.getPreviousMediaPlaylistItemIndex()
    override var preferredAudioMimeTypes: Array<String>?
        get() = contentPlayer.preferredAudioMimeTypes
        set(value) {
            contentPlayer.preferredAudioMimeTypes = value
        }
    override var preferredVideoMimeTypes: Array<String>?
        get() = contentPlayer.preferredVideoMimeTypes
        set(value) {
            contentPlayer.preferredVideoMimeTypes = value
        }

    override fun setPreferredSubtitleLanguage(languageCode: String) {
        contentPlayer.setPreferredSubtitleLanguage(languageCode)
    }

    override fun setPreferredAudioLanguage(audioLanguageInfo: AudioLanguageInfo) {
        contentPlayer.setPreferredAudioLanguage(audioLanguageInfo)
    }

    override fun onVideoViewTouch(motionEvent: MotionEvent) {
        palSession?.onVideoViewTouch(motionEvent)
    }

    override fun setPreferredTrackVariant(
        type: TrackVariantInfo.Type,
        variantInfo: TrackVariantInfo
    ) {
        contentPlayer.setPreferredTrackVariant(type, variantInfo)
    }

    /**
     * Works in ad-free time. It adds the preferred increment to currentTimeInWindowMs and clamps
     * the result at currentWindowDurationMs; for example, 530000 + 15000 in a 540000 ms window
     * seeks to 540000. With no preferred increment it does nothing.
     */
    override fun seekForward() {
        val preferredSeekForwardIncrementInMs = playbackProperties.preferredSeekForwardIncrementMs
        if (preferredSeekForwardIncrementInMs != null) {
            val currentPositionDeltaInMs =
                currentTimeInWindowMs + preferredSeekForwardIncrementInMs.toLong()
            resolveSeekIntent(if (currentPositionDeltaInMs > currentWindowDurationMs) currentWindowDurationMs else currentPositionDeltaInMs)
        }
    }

    /**
     * Subtracts the preferred increment and clamps at 0; for example, 5000 - 10000 seeks to 0.
     * With no increment set it does nothing.
     */
    override fun seekBack() {
        val preferredSeekBackIncrementInMs = playbackProperties.preferredSeekBackIncrementMs
        if (preferredSeekBackIncrementInMs != null) {
            val currentPositionDeltaInMs =
                currentTimeInWindowMs - preferredSeekBackIncrementInMs.toLong()
            resolveSeekIntent(if (currentPositionDeltaInMs < 0L) 0L else currentPositionDeltaInMs)
        }
    }

    /**
     * Resolve the to-be-seeked position to the correct playback position
     * using the ad playback policy handler
     *
     * @param [seekPointInMs] position in milliseconds
     */
    private fun resolveSeekIntent(seekPointInMs: Long) {
        // Live streams bypass the policy handler and seek the content player directly, at the
        // stream position of the ad-free one. VOD seeks go through the handler so it can decide
        // where playback lands relative to ad breaks.
        if (!isLive && adPlaybackPolicyHandler != null) {
            adPlaybackPolicyHandler?.resolveSeekIntent(seekPointInMs, SeekPreference.EXACT)
        } else {
            contentPlayer.seek(toStreamPositionMs(seekPointInMs), SeekPreference.EXACT)
        }
    }

    /**
     * Same routing as resolveSeekIntent, but keeps the caller's seek preference. The position is
     * in ad-free time, so on the direct path toStreamPositionMs adds the breaks back before the
     * content player sees it.
     */
    override fun seek(seekPointInMs: Long, seekPreference: SeekPreference?) {
        if (!isLive && adPlaybackPolicyHandler != null) {
            adPlaybackPolicyHandler?.resolveSeekIntent(seekPointInMs, seekPreference)
        } else {
            contentPlayer.seek(toStreamPositionMs(seekPointInMs), seekPreference)
        }
    }

    /**
     * Adds back the ad breaks that currentTimeInWindowMs leaves out before the ad-free position.
     */
    private fun toStreamPositionMs(contentPositionMs: Long): Long =
        if (!isPlayingFallbackURL && adBreaks.isNotEmpty()) {
            // For example, a 70000 ms content position with 30000 ms of breaks reported before it
            // becomes a stream position of 100000 ms. A fallback URL or an empty map passes the
            // position through unchanged.
            contentPositionMs + findAdBreakDurationsPriorTo(contentPositionMs, adBreaks.values.toList())
        } else {
            contentPositionMs
        }

    /**
     * On the first play of a non-live stream, the initial start time from the playback properties
     * is applied before playback starts. On the handler path it is passed without a seek
     * preference.
     */
    override fun play() {
        if (isInitialPlayback && !isLive) {
            val initialStartTimeInMs = contentPlayer.playbackProperties.initialStartTimeMs
            // When there is no policy handler, the player seeks straight to the start time's stream
            // position with an exact preference.
            if (adPlaybackPolicyHandler != null) {
                adPlaybackPolicyHandler?.resolveSeekIntent(initialStartTimeInMs)
            } else {
                contentPlayer.seek(toStreamPositionMs(initialStartTimeInMs), SeekPreference.EXACT)
            }
            // Becomes false, so neither play nor load repeats the initial seek.
            isInitialPlayback = !isInitialPlayback
        }

        contentPlayer.play()
    }

    override fun pause() {
        contentPlayer.pause()
    }

    override fun setCurrentPlayingIndex(mediaPlaylistItemIndex: Int) {
        super.setCurrentPlayingIndex(mediaPlaylistItemIndex)
    }

    /**
     * Uses the same initial-seek step as play. Whichever of load or play runs first applies the
     * start time and clears the flag before the content player loads or plays.
     */
    override fun load() {
        if (isInitialPlayback && !isLive) {
            val initialStartTimeInMs = contentPlayer.playbackProperties.initialStartTimeMs
            if (adPlaybackPolicyHandler != null) {
                adPlaybackPolicyHandler?.resolveSeekIntent(initialStartTimeInMs)
            } else {
                contentPlayer.seek(toStreamPositionMs(initialStartTimeInMs), SeekPreference.EXACT)
            }
            isInitialPlayback = !isInitialPlayback
        }

        contentPlayer.load()
    }

    override fun stop() {
        contentPlayer.stop()
    }

    /**
     * Follows the same choice as addListener. A DefaultAdCuePointPlaybackPolicyHandler removes the
     * listener; for any other handler the cast yields null, and the content player removes it.
     */
    override fun removeListener(listener: Player.Listener) {
        (playbackPolicyHandler as? DefaultAdCuePointPlaybackPolicyHandler)?.removePlayerListener(listener)
            ?: contentPlayer.removeListener(listener)
    }

    override fun addAuxiliaryListener(listener: Player.AuxiliaryListener) {
        contentPlayer.addAuxiliaryListener(listener)
    }

    override fun removeAuxiliaryListener(listener: Player.AuxiliaryListener) {
        contentPlayer.removeAuxiliaryListener(listener)
    }

    override fun getThumbnail(seekPositionInMs: Long, callback: Player.ThumbnailCallback) {
        contentPlayer.getThumbnail(seekPositionInMs, callback)
    }

    override fun getThumbnailUrl(time: Long): String? {
        return null
    }

    override fun availableTrackVariants(type: TrackVariantInfo.Type): Array<TrackVariantInfo> {
        return contentPlayer.availableTrackVariants(type)
    }

    override fun activeTrackVariant(type: TrackVariantInfo.Type): TrackVariantInfo {
        return contentPlayer.activeTrackVariant(type)
    }

    override fun seekToLiveEdge() {
        contentPlayer.seekToLiveEdge()
    }

    /**
     * Epoch time is passed through with no ad adjustment.
     */
    override val currentEpochTimeMs: Long
        get() = contentPlayer.currentEpochTimeMs

    override fun send(
        streamTimelineEvent: StreamTimelineEvent,
        suggestedAction: Action,
        streamTimelineMetadata: StreamTimelineMetadata?
    ) {
        contentPlayer.send(streamTimelineEvent, suggestedAction, streamTimelineMetadata)
    }

    override fun availableMimeType(type: TrackVariantInfo.Type): Array<String> {
        return contentPlayer.availableMimeType(type)
    }

    override fun abort(error: Error) {
        contentPlayer.abort(error)
    }

    override fun updateMediaMetadata(mediaMetadata: MediaMetadata) {
        super.updateMediaMetadata(mediaMetadata)
    }

    override fun skipAd() {
    }

    override fun discardAdBreak() {
    }

    override fun getMaxSupportedSecuredDecoderInstances(
        mimeType: String,
        requireSecureDecoder: Boolean
    ): Int {
        return super.getMaxSupportedSecuredDecoderInstances(mimeType, requireSecureDecoder)
    }

    /**
     * The mapper receives the handler's ad breaks keyed by start time, and each caller decides how
     * to store them: init adds them, while callTrackingApi replaces the old set.
     */
    override fun setAdCuePoints(
        adCuePoints: List<AdCuePoint>,
        adCuePointsToAdBreaksMapper: (Map<Double, AdBreakInfo>) -> Unit
    ) {
        adCuePointHandler.setAdCuePoints(adCuePoints, adCuePointsToAdBreaksMapper)
    }

    /**
     * Comes from the cue point handler, not from the constructor parameter. Seeks, play and load
     * check this value.
     */
    override val adPlaybackPolicyHandler: PlaybackPolicyHandler?
        get() = adCuePointHandler.adPlaybackPolicyHandler

    /**
     * Reported by the cue point handler, which was built with PlayerContext.AD.
     */
    override val adCuePointCategoryPlayerContext: PlayerContext
        get() = adCuePointHandler.adCuePointCategoryPlayerContext

    /**
     * Fetch all ad cue points for the current [MediaTailorSession].
     */
    private fun callTrackingApi(mediaTailorSession: MediaTailorSession) {
        // The fetch runs in the IO scope. A failure result is only logged, and the previous
        // adBreaks stay in place.
        coroutineScope.launch {
            val trackingResult = mediaTailorSession.fetchAdSessionCuePoints()
            defaultPlayerLogger.debug { "MediaTailorTracking API result $trackingResult" }
            when (trackingResult) {
                is Result.Success -> {
                    logger.debug { "callTrackingApi result ${trackingResult.value.size}" }
                    // The ad breaks are replaced on the main thread, where the position and
                    // duration getters read them.
                    withContext(Dispatchers.Main) {
                        setAdCuePoints(trackingResult.value) {
                            // Cleared first so that breaks missing from the new result do not stay
                            // behind and keep being subtracted from positions and durations.
                            adBreaks.clear()
                            adBreaks.putAll(it)
                            logger.debug { "callTrackingApi adBreaks ${adBreaks.size}" }
                        }
                    }
                }
                is Result.Failure -> {
                    logger.debug { "callTrackingApi Failure ${trackingResult.value}" }
                }
            }
        }
    }

    /**
     * Suspend overload that passes the bitmap callback straight to the content player.
     */
    override suspend fun getThumbnail(
        seekPositionMs: Long,
        callback: (Bitmap?) -> Unit
    ) {
        contentPlayer.getThumbnail(seekPositionMs, callback)
    }
}

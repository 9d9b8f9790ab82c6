/*
 * Implements TritonPlayer by wrapping the AudioPlayerWithIMAAds instance built by
 * createAudioPlayer, and adds sideband metadata on top of it: cue points for tracks, speech, ads
 * and sweepers arrive through SidebandMetadataEventHandler and are re-sent as stream timeline
 * events with DISPLAY or HIDE actions. During construction, one session ID replaces the "~sbmid~"
 * token in both the content URL and the sideband metadata URL. The handler is created only when a
 * metadata URL is configured, and the inner player then gets the internal listener. Progress
 * updates advance a position counter that the handler matches against stored cue points, and state
 * changes start or stop the connection. Nearly every other member forwards to the inner player.
 */
package com.ixletor.vstb7.player.triton.internal

import android.graphics.Bitmap
import android.widget.FrameLayout
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.AudioLanguageInfo
import com.ixletor.vstb7.player.MediaPlaylistItem
import com.ixletor.vstb7.player.MediaPlaylistItemTransitionInfo
import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.PlayerAdapter
import com.ixletor.vstb7.player.ad.AdComposedPlayer
import com.ixletor.vstb7.player.ad.AdEventListener
import com.ixletor.vstb7.player.ad.AdInsertionType
import com.ixletor.vstb7.player.ad.om.OpenMeasurementEventObserver
import com.ixletor.vstb7.player.audio.browser.notification.PlayerNotificationProperties
import com.ixletor.vstb7.player.drm.DRMDelegate
import com.ixletor.vstb7.player.event.Action
import com.ixletor.vstb7.player.event.StreamTimelineEvent
import com.ixletor.vstb7.player.event.StreamTimelineMetadata
import com.ixletor.vstb7.player.info.playback.PlaybackRecoveryStatus
import com.ixletor.vstb7.player.info.playback.StreamInformation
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
import com.ixletor.vstb7.player.triton.AudioPlayerWithIMAAds
import com.ixletor.vstb7.player.triton.TritonPlayer
import com.ixletor.vstb7.player.triton.internal.sbm.SidebandMetadataEventHandler
import com.ixletor.vstb7.player.triton.internal.sbm.model.StreamSidebandMetadata
import com.ixletor.vstb7.player.triton.internal.sbm.model.StreamSidebandMetadataEvent
import com.ixletor.vstb7.player.triton.internal.sbm.util.generateSBMSessionID
import com.ixletor.vstb7.player.triton.model.AdCuePointMetadata
import com.ixletor.vstb7.player.triton.model.SweeperCuePointMetadata
import com.ixletor.vstb7.player.triton.model.TrackCuePointMetadata
import com.ixletor.vstb7.player.triton.model.TritonAudioPlaybackSessionConfig
import com.ixletor.vstb7.player.triton.model.TritonAudioStreamConnectionConfig
import com.ixletor.vstb7.player.triton.model.TritonSBMConnectionFailure
import com.ixletor.vstb7.player.triton.model.buildAdCuePointMetadata
import com.ixletor.vstb7.player.triton.model.buildSweeperCuePointMetadata
import com.ixletor.vstb7.player.triton.model.buildTrackCuePointMetadata
import java.lang.ref.WeakReference
import kotlin.properties.Delegates
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import androidx.media3.common.MediaMetadata
import com.ixletor.vstb7.FoundationFactory


private const val END_BREAK = "endbreak"

/**
 * Default logger for instances of the player; it tags its output and prefixes call-site
 * information.
 */
val defaultPlayerLogger: Logger = FoundationFactory.defaultPlatformFactory().loggerWith {
    tag("FL_TRITON_AUDIO_PLAYER")
    prefixCallSiteInfo(true)
    maxVerboseLevel(Logger.DEFAULT_LOGGER_LEVEL)
}

internal class TritonAudioStreamPlayer(
    override val audioStreamConfig: TritonAudioStreamConnectionConfig,
    override val playbackSessionConfig: TritonAudioPlaybackSessionConfig,
    override val playerNotificationProperties: PlayerNotificationProperties,
    private val logger: Logger = defaultPlayerLogger
) : TritonPlayer {

    /**
     * Stays uninitialized when no sideband metadata URL is configured, so every use outside the
     * handler's own callback first checks isInitialized.
     */
    private lateinit var sidebandMetadataHandler: SidebandMetadataEventHandler
    /**
     * SupervisorJob keeps one failed launched job from cancelling the other jobs in this
     * main-thread scope.
     */
    private val coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private var internalPlayer: Player
    private var mediaURL: String
    /**
     * The Boolean is true only for a speech cue; hidePreviousAudioMetadata uses it to choose
     * between the speech and track events.
     */
    private var activeAudioMetadata: Pair<StreamTimelineMetadata, Boolean>? = null
    /**
     * Counter of progress updates, incremented only while a handler exists and its connection is
     * not CLOSED; the handler uses it as the key for looking up stored cue points, whose keys are
     * normalized timestamps.
     */
    private var playerCurrentStreamPosition = 0L
    /**
     * Set when an ad cue is displayed and cleared when that ad is hidden or another cue replaces
     * it, so the HIDE for an ad is sent only once.
     */
    private var isPlayingTritonAd = false

    override var adEventListener: AdEventListener? = null

    /**
     * Reads always return null, whatever value was assigned.
     */
    override var adSessionId: String? = null
        get() = null

    override var omEventObserver: OpenMeasurementEventObserver? = null

    override val playbackProperties: PlaybackProperties = playbackSessionConfig.playbackProperties

    /**
     * Connects only on a change from false to true, that is, when progress resumes on content
     * after an ad. The initial true means the first content update does not trigger it; the
     * STARTED state handles that case.
     */
    private var playingContentObserver: Boolean by Delegates.observable(true) { _, old, new ->
        if (old != new && new) {
            maybeEstablishSBMConnection()
        }
    }

    private val internalPlayerListener = object : Player.Listener {
        override fun onActiveTrackVariantChanged(trackVariantInfo: TrackVariantInfo) {
            super.onActiveTrackVariantChanged(trackVariantInfo)
        }

        override fun onAudioVolumeChanged(volume: Float) {
            super.onAudioVolumeChanged(volume)
        }

        override fun onDeviceAudioVolumeChanged(volume: Int) {
            super.onDeviceAudioVolumeChanged(volume)
        }

        // Player errors are only logged here, and nothing is forwarded.
        override fun onError(error: Error) {
            logger.trace { "Player error: $error" }
        }

        override fun onEventReceived(
            streamTimelineEvent: StreamTimelineEvent,
            suggestedAction: Action,
            streamTimelineMetadata: StreamTimelineMetadata?
        ) {
            super.onEventReceived(streamTimelineEvent, suggestedAction, streamTimelineMetadata)
        }

        override fun onMediaPlaylistItemTransition(info: MediaPlaylistItemTransitionInfo) {
            super.onMediaPlaylistItemTransition(info)
        }

        override fun onPlaybackRecoveryStatus(status: PlaybackRecoveryStatus) {
            super.onPlaybackRecoveryStatus(status)
        }

        override fun onPlayerAction(action: PlayerAction) {
            super.onPlayerAction(action)
        }

        override fun onPlayerQueueChanged() {
            super.onPlayerQueueChanged()
        }

        override fun onPlayerViewAvailable(playerView: FrameLayout) {
            super.onPlayerViewAvailable(playerView)
        }

        override fun onProgressUpdate(currentTimeInWindowMs: Long, currentWindowDurationMs: Long) {
            // Updated on every progress tick, so returning from an ad to content can restart the
            // sideband connection.
            playingContentObserver = !isPlayingAd
            // While the connection is CLOSED the counter does not advance, so cue positions count
            // only the ticks during which a connection existed or was being opened.
            if (::sidebandMetadataHandler.isInitialized && sidebandMetadataHandler.sidebandMetadataConnectionStatus != SidebandMetadataEventHandler.SidebandMetadataConnectionStatus.CLOSED) {
                // Pre-increment means the first counted tick looks up position 1; cue points at
                // position 0 are delivered immediately by the handler and never stored.
                playerCurrentStreamPosition++
                sidebandMetadataHandler.maybeProcessSidebandMetadata(playerCurrentStreamPosition)
            }
        }

        override fun onRateChanged(oldPlaybackRate: Float, newPlaybackRate: Float) {
            super.onRateChanged(oldPlaybackRate, newPlaybackRate)
        }

        override fun onRawPlayerReady() {
            super.onRawPlayerReady()
        }

        override fun onStateChange(
            newPlaybackState: PlaybackState,
            bufferingState: BufferingState,
            seekingState: SeekingState
        ) {
            when (newPlaybackState) {
                PlaybackState.STARTED -> {
                    // The connection is not opened while an ad is playing; the
                    // playingContentObserver change covers the return to content.
                    if (!playerAdapter.isPlayingAd) {
                        maybeEstablishSBMConnection()
                    }
                }
                PlaybackState.STOPPING -> {
                    // Stopping the handler drops its stored cue points and pending retries and
                    // closes the connection, so a later STARTED can open a new one.
                    if (::sidebandMetadataHandler.isInitialized) {
                        sidebandMetadataHandler.stop()
                    }
                }
                else -> {

                }
            }
        }

        override fun onStreamEnded() {
            super.onStreamEnded()
        }

        override fun onTrackAvailabilityChanged() {
            super.onTrackAvailabilityChanged()
        }

        override fun onVideoSizeChanged(videoSize: VideoSize) {
            super.onVideoSizeChanged(videoSize)
        }

    }

    init {
        // A single session ID is generated so that the content URL and the metadata URL refer to
        // the same session.
        val sidebandMetadataId: String = generateSBMSessionID()
        // The handler callback receives metadata for each delivered cue point, or null just before
        // the handler retries a failed connection. On null, start only replaces the failure
        // callback, because it sets the status to OPENING and the handler's own retry call then
        // finds the connection already opening.
        audioStreamConfig.sidebandMetadataURL?.let { metaUrl ->
            sidebandMetadataHandler = SidebandMetadataEventHandler(
                metaUrl.replace(
                    oldValue = "~sbmid~",
                    newValue = sidebandMetadataId
                ),
                audioStreamConfig.sidebandMetadataConnectionRetries,
                audioStreamConfig.sidebandMetadataConnectionRetryDelayFactorMs,
                {
                    // Without metadata the connection is (re)started instead
                    it?.let {
                        // Main.immediate runs processSidebandMetadata at once when already on the
                        // main thread and otherwise dispatches it there.
                        coroutineScope.launch(context = Dispatchers.Main.immediate) {
                            processSidebandMetadata(it)
                        }
                    } ?: sidebandMetadataHandler.start { _, error ->
                        internalPlayer.send(
                            streamTimelineEvent = StreamTimelineEvent.TRITON_SBM_UNAVAILABLE,
                            suggestedAction = Action.NONE,
                            streamTimelineMetadata = TritonSBMConnectionFailure(reason = error)
                        )
                    }
                }
            )
        }
        // Must be assigned before createAudioPlayer, which reads mediaURL for the playlist item.
        mediaURL = audioStreamConfig.contentURL.replace(oldValue = "~sbmid~", newValue = sidebandMetadataId)
        internalPlayer = createAudioPlayer()

        // Added after construction so that progress and state callbacks drive the sideband
        // handler.
        internalPlayer.addListener(listener = internalPlayerListener)
    }

    override val adListeners: MutableList<WeakReference<AdEventListener>> = mutableListOf()

    override fun updateMediaMetadata(mediaMetadata: MediaMetadata) {
        internalPlayer.updateMediaMetadata(mediaMetadata)
    }

    override fun abort(error: Error) {
        internalPlayer.abort(error)
    }

    override fun activeTrackVariant(type: TrackVariantInfo.Type): TrackVariantInfo {
        return internalPlayer.activeTrackVariant(type = type)
    }

    override fun addAuxiliaryListener(listener: Player.AuxiliaryListener) {
        internalPlayer.addAuxiliaryListener(listener)
    }

    override fun addListener(listener: Player.Listener) {
        internalPlayer.addListener(listener)
    }

    override fun addMediaPlaylistItem(mediaPlaylistItem: MediaPlaylistItem) {
        internalPlayer.addMediaPlaylistItem(mediaPlaylistItem)
    }

    override fun addMediaPlaylistItemAt(index: Int, mediaPlaylistItem: MediaPlaylistItem) {
        internalPlayer.addMediaPlaylistItemAt(index, mediaPlaylistItem)
    }

    override fun addMediaPlaylistItems(mediaPlaylistItems: List<MediaPlaylistItem>) {
        internalPlayer.addMediaPlaylistItems(mediaPlaylistItems)
    }

    override fun addMediaPlaylistItemsAt(index: Int, mediaPlaylistItems: List<MediaPlaylistItem>) {
        internalPlayer.addMediaPlaylistItemsAt(index, mediaPlaylistItems)
    }

    override fun availableMimeType(type: TrackVariantInfo.Type): Array<String> {
        return internalPlayer.availableMimeType(type)
    }

    override fun availableTrackVariants(type: TrackVariantInfo.Type): Array<TrackVariantInfo> {
        return internalPlayer.availableTrackVariants(type)
    }

    override fun clearMediaPlaylist() {
        internalPlayer.clearMediaPlaylist()
    }

    /**
     * Reports CSAI only when the session config carries an ad request, and null otherwise.
     */
    override val adInsertionType: AdInsertionType?
        get() = if (playbackSessionConfig.adRequest != null) AdInsertionType.CSAI else null

    /**
     * The cast throws ClassCastException if the inner player is not an AdComposedPlayer; the same
     * holds for the ad listener methods below.
     */
    override val adPlayerViews: List<FrameLayout>?
        get() = (internalPlayer as AdComposedPlayer).adPlayerViews

    override fun getAllMediaPlaylistItems(): List<MediaPlaylistItem>? =
        internalPlayer.getAllMediaPlaylistItems()

    override var audioVolume: Float
        get() = internalPlayer.audioVolume
        set(value) {
            internalPlayer.audioVolume = value
        }

    override var audioVolumeMuted: Boolean
        get() = internalPlayer.audioVolumeMuted
        set(value) {
            internalPlayer.audioVolumeMuted = value
        }

    override val availableAudioLanguages: List<AudioLanguageInfo>
        get() = internalPlayer.availableAudioLanguages

    override val availableSubtitleLanguages: List<String>
        get() = internalPlayer.availableSubtitleLanguages

    override val bufferingState: BufferingState
        get() = internalPlayer.bufferingState

    override val captionSettingsSelector: CaptionSettingsSelector
        get() = internalPlayer.captionSettingsSelector

    /**
     * Returns the URL with the session ID substituted, not the raw configured URL.
     */
    override val contentURL: String
        get() = mediaURL

    override val currentEpochTimeMs: Long
        get() = internalPlayer.currentEpochTimeMs

    override fun getCurrentMediaPlaylistItem(): MediaPlaylistItem? =
        internalPlayer.getCurrentMediaPlaylistItem()

    override fun getCurrentMediaPlaylistItemIndex(): Int =
        internalPlayer.getCurrentMediaPlaylistItemIndex()

    override val currentOffsetFromLiveEdgeMs: Long
        get() = internalPlayer.currentOffsetFromLiveEdgeMs

    override val currentTimeInWindowMs: Long
        get() = internalPlayer.currentTimeInWindowMs

    override val currentWindowDurationMs: Long
        get() = internalPlayer.currentWindowDurationMs

    override val deviceAudioMaxVolume: Int
        @Throws(InterruptedException::class)
        get() = internalPlayer.deviceAudioMaxVolume

    override var deviceAudioVolume: Int
        get() = internalPlayer.deviceAudioVolume
        set(value) {
            internalPlayer.deviceAudioVolume = value
        }

    /**
     * The getter returns null while the setter forwards to the inner player.
     */
    override var drmDelegate: DRMDelegate?
        get() = null
        set(value) {
            internalPlayer.drmDelegate = value
        }

    override fun getMediaPlaylistItemAt(index: Int): MediaPlaylistItem? {
        return  internalPlayer.getMediaPlaylistItemAt(index)
    }

    override fun getMediaPlaylistItemCount(): Int =
        internalPlayer.getMediaPlaylistItemCount()

    override fun getNextMediaPlaylistItemIndex(): Int =
        internalPlayer.getNextMediaPlaylistItemIndex()

    override var playbackRateFactor: Float
        @Throws(InterruptedException::class)
        get() = internalPlayer.playbackRateFactor
        set(value) {
            internalPlayer.playbackRateFactor = value
        }

    override val playbackState: PlaybackState
        get() = internalPlayer.playbackState

    override val playerAdapter: PlayerAdapter
        get() = internalPlayer.playerAdapter

    /**
     * AD or MAIN follows the player adapter's ad state at the time of each read.
     */
    override val playerContext: PlayerContext
        get() = if (playerAdapter.isPlayingAd) PlayerContext.AD else PlayerContext.MAIN

    override val playerView: FrameLayout?
        get() = internalPlayer.playerView

    override var preferredAudioMimeTypes: Array<String>?
        get() = internalPlayer.preferredAudioMimeTypes
        set(value) {
            internalPlayer.preferredAudioMimeTypes = value
        }

    /**
     * Reads return null, whatever was set on the inner player.
     */
    override var preferredVideoMimeTypes: Array<String>?
        get() = null
        set(value) {
            internalPlayer.preferredVideoMimeTypes = value
        }

    override fun getPreviousMediaPlaylistItemIndex(): Int =
        internalPlayer.getPreviousMediaPlaylistItemIndex()

    override val rawPlayer: Any?
        get() = internalPlayer.rawPlayer

    override var resizeMode: ResizeMode
        get() = internalPlayer.resizeMode
        set(value) {
            internalPlayer.resizeMode = value
        }

    override val seekingState: SeekingState
        get() = internalPlayer.seekingState

    override val streamInformation: StreamInformation
        get() = internalPlayer.streamInformation

    /**
     * Reads return -1 while writes forward to the inner player.
     */
    override var subtitleBottomMarginPosition: Int
        get() = -1
        set(value) { internalPlayer.subtitleBottomMarginPosition = value}

    override val subtitleView: FrameLayout?
        get() = internalPlayer.subtitleView

    override fun hasNextMediaPlaylistItem(): Boolean {
        return internalPlayer.hasNextMediaPlaylistItem()
    }

    override fun hasPreviousMediaPlaylistItem(): Boolean {
        return internalPlayer.hasPreviousMediaPlaylistItem()
    }

    override val isLive: Boolean
        get() = internalPlayer.isLive

    override val isPlayingAd: Boolean
        get() = internalPlayer.isPlayingAd

    override fun load() {
        internalPlayer.load()
    }

    override fun moveMediaPlaylistItem(currentIndex: Int, newIndex: Int) {
        internalPlayer.moveMediaPlaylistItem(currentIndex, newIndex)
    }

    override fun pause() {
        internalPlayer.pause()
    }

    override fun play() {
        internalPlayer.play()
    }

    override fun registerAdListener(adListener: AdEventListener) {
        (internalPlayer as AdComposedPlayer).registerAdListener(adListener)
    }

    override fun removeAuxiliaryListener(listener: Player.AuxiliaryListener) {
        internalPlayer.removeAuxiliaryListener(listener)
    }

    override fun removeListener(listener: Player.Listener) {
        internalPlayer.removeListener(listener)
    }

    override fun removeMediaPlaylistItem(index: Int) {
        internalPlayer.removeMediaPlaylistItem(index)
    }

    override fun removeMediaPlaylistItems(fromIndex: Int, toIndex: Int) {
        internalPlayer.removeMediaPlaylistItems(fromIndex, toIndex)
    }

    override fun replaceMediaPlaylistItem(index: Int, mediaPlaylistItem: MediaPlaylistItem) {
        internalPlayer.replaceMediaPlaylistItem(index, mediaPlaylistItem)
    }

    /**
     * Seeks are ignored on live streams, and any requested preference is replaced by EXACT.
     */
    override fun seek(seekPoint: Long, seekPreference: SeekPreference?) {
        if (!internalPlayer.isLive) {
            internalPlayer.seek(seekPoint, SeekPreference.EXACT)
        }
    }

    override fun seekBack() {
        if (!internalPlayer.isLive) {
            // Without a configured back increment the call does nothing.
            val seekBackIncrement = playbackProperties.preferredSeekBackIncrementMs ?: return

            // Clamped at zero; for example, a position of 3000 ms with a 10000 ms increment gives
            // -7000, which becomes 0.
            var newPosition = internalPlayer.currentTimeInWindowMs - seekBackIncrement.toLong()
            if (newPosition < 0) {
                newPosition = 0
            }
            internalPlayer.seek(newPosition, SeekPreference.EXACT)
        }
    }

    override fun seekForward() {
        if (!internalPlayer.isLive) {
            // Without a configured forward increment the call does nothing.
            val seekForwardIncrement = playbackProperties.preferredSeekForwardIncrementMs ?: return

            var newPosition = internalPlayer.currentTimeInWindowMs + seekForwardIncrement.toLong()
            // Clamped to the window duration; for example, 55000 ms plus 15000 ms in a 60000 ms
            // window seeks to 60000.
            if (newPosition > currentWindowDurationMs) {
                newPosition = currentWindowDurationMs
            }
            internalPlayer.seek(newPosition, SeekPreference.EXACT)
        }
    }

    override fun seekTo(mediaItemIndex: Int, positionMs: Long) {
        internalPlayer.seekTo(mediaItemIndex, positionMs)
    }

    override fun seekToNextMediaPlaylistItem() {
        internalPlayer.seekToNextMediaPlaylistItem()
    }

    override fun seekToPreviousMediaPlaylistItem() {
        internalPlayer.seekToPreviousMediaPlaylistItem()
    }

    /**
     * The cue point DISPLAY and HIDE events and the connection-failure events all go out through
     * this method to the inner player's listeners.
     */
    override fun send(streamTimelineEvent: StreamTimelineEvent, suggestedAction: Action, streamTimelineMetadata: StreamTimelineMetadata?) {
        internalPlayer.send(streamTimelineEvent, suggestedAction, streamTimelineMetadata)
    }

    override fun setCurrentPlayingIndex(index: Int) {
        internalPlayer.setCurrentPlayingIndex(index)
    }

    override fun setMediaPlaylistItem(mediaPlaylistItem: MediaPlaylistItem) {
        internalPlayer.setMediaPlaylistItem(mediaPlaylistItem)
    }

    override fun setPreferredAudioLanguage(audioLanguageInfo: AudioLanguageInfo) {
        internalPlayer.setPreferredAudioLanguage(audioLanguageInfo)
    }

    override fun setPreferredSubtitleLanguage(languageCode: String) {
        internalPlayer.setPreferredSubtitleLanguage(languageCode)
    }

    override fun setPreferredTrackVariant(type: TrackVariantInfo.Type, variantInfo: TrackVariantInfo) {
        internalPlayer.setPreferredTrackVariant(type, variantInfo)
    }

    override fun setRepeatMode(enableRepeatMode: Boolean, repeatTimeline: Boolean) {
        internalPlayer.setRepeatMode(enableRepeatMode, repeatTimeline)
    }

    override fun setShuffleMode(enableShuffleMode: Boolean, shuffledIndices: IntArray?, randomSeed: Long?) {
        internalPlayer.setShuffleMode(enableShuffleMode, shuffledIndices, randomSeed)
    }

    override fun stop() {
        internalPlayer.stop()
    }

    override fun unregisterAdListener(adListener: AdEventListener) {
        (internalPlayer as AdComposedPlayer).unregisterAdListener(adListener)
    }

    /**
     * Builds a single playlist item from the session config using the substituted mediaURL, then
     * wraps it in AudioPlayerWithIMAAds together with the ad request and the playback settings.
     */
    private fun createAudioPlayer(): Player {
        logger.trace {
            "App selects Media Browser Service"
        }

        val mediaItem = MediaPlaylistItem.Builder(
            baseConfiguration = MediaPlaylistItem.BaseConfiguration(
                contentURL = mediaURL,
                mediaType = playbackSessionConfig.mediaType,
                mediaId = playbackSessionConfig.mediaId,
                mediaMetadata = playbackSessionConfig.mediaMetadata,
                customMetadata = playbackSessionConfig.customMetadata
            )
        ).run {
            // A download configuration is added only when the session config has a download ID.
            playbackSessionConfig.downloadID?.let {
                downloadConfiguration(
                    downloadConfiguration = MediaPlaylistItem.DownloadConfiguration(
                        downloadID = it
                    )
                )
            }
            build()
        }

        return AudioPlayerWithIMAAds(
            playbackProperties = playbackSessionConfig.playbackProperties,
            mediaPlaylistItem = mediaItem,
            adRequest = playbackSessionConfig.adRequest,
            repeatPlaybackOnStreamEnd = playbackSessionConfig.repeatPlaybackOnStreamEnd,
            playerNotificationProperties = playerNotificationProperties
        )
    }

    /**
     * Sends a HIDE event carrying the last displayed cue's metadata. activeAudioMetadata itself is
     * left unchanged, and callers replace it afterwards when a new cue is shown.
     */
    private fun hidePreviousAudioMetadata() {
        activeAudioMetadata?.let {
            val event: StreamTimelineEvent = when (val metadata = it.first) {
                is TrackCuePointMetadata -> {
                    // A speech cue and a track cue share TrackCuePointMetadata, so the stored flag
                    // decides which of the two events hides it.
                    if (it.second) StreamTimelineEvent.TRITON_AUDIO_MEDIA_SPEECH else StreamTimelineEvent.TRITON_AUDIO_MEDIA_TRACK
                }
                is AdCuePointMetadata -> {
                    // An ad is hidden only if it is still marked as playing; clearing the flag
                    // makes a second hide of the same ad return without sending anything.
                    if (isPlayingTritonAd) {
                        isPlayingTritonAd = false
                        StreamTimelineEvent.TRITON_AD
                    } else return
                }
                is SweeperCuePointMetadata -> {
                    StreamTimelineEvent.TRITON_SWEEPER
                }
                else -> return
            }

            send(streamTimelineEvent = event, suggestedAction = Action.HIDE, streamTimelineMetadata = it.first)
        }
    }

    private fun maybeEstablishSBMConnection() {
        if (::sidebandMetadataHandler.isInitialized) {
            sidebandMetadataHandler.start { _, error ->
                send(
                    streamTimelineEvent = StreamTimelineEvent.TRITON_SBM_UNAVAILABLE,
                    suggestedAction = Action.NONE,
                    streamTimelineMetadata = TritonSBMConnectionFailure(reason = error)
                )
            }
        }
    }

    private fun processSidebandMetadata(sbmData: StreamSidebandMetadata) {
        // Each handled cue hides the previous one before it is stored, so the HIDE refers to the
        // old metadata and the DISPLAY sent below refers to the new one.
        val handledMetadata: Pair<StreamTimelineEvent, StreamTimelineMetadata>? = when(sbmData.name) {
            StreamSidebandMetadataEvent.TRACK.eventName -> {
                val metadata = buildTrackCuePointMetadata(ssm = sbmData)
                hidePreviousAudioMetadata()
                activeAudioMetadata = Pair(metadata, false)
                logger.trace { "Sending event to display Audio Track info: $metadata" }
                // Any non-ad cue ends the ad state, even when the previous cue was not an ad.
                isPlayingTritonAd = false
                StreamTimelineEvent.TRITON_AUDIO_MEDIA_TRACK to metadata
            }
            StreamSidebandMetadataEvent.SPEECH.eventName -> {
                val metadata = buildTrackCuePointMetadata(ssm = sbmData)
                hidePreviousAudioMetadata()
                activeAudioMetadata = Pair(metadata, true)
                logger.trace { "Sending event to display Audio Speech info: $metadata" }
                isPlayingTritonAd = false
                StreamTimelineEvent.TRITON_AUDIO_MEDIA_SPEECH to metadata
            }
            StreamSidebandMetadataEvent.AD.eventName -> {
                val metadata = buildAdCuePointMetadata(sbmData = sbmData)
                hidePreviousAudioMetadata()
                // Uses a substring test, so any adType containing "endbreak" only hides the
                // previous cue and displays nothing. A null adType counts as a normal ad, because
                // null != true.
                if (metadata.adType?.contains("endbreak") != true) {
                    activeAudioMetadata = Pair(metadata, false)
                    logger.trace { "Sending event to display Ad info: $metadata" }
                    isPlayingTritonAd = true
                    StreamTimelineEvent.TRITON_AD to metadata
                } else null
            }
            StreamSidebandMetadataEvent.SWEEPER.eventName -> {
                val metadata = buildSweeperCuePointMetadata(ssm = sbmData)
                logger.trace { "Sending event to display Sweeper info: $metadata" }
                hidePreviousAudioMetadata()
                activeAudioMetadata = Pair(metadata, false)
                isPlayingTritonAd = false
                StreamTimelineEvent.TRITON_SWEEPER to metadata
            }
            else -> null
        }

        // Unknown names and end-of-break ads yield null, so no DISPLAY event is sent for them.
        handledMetadata?.let {
            send(
                streamTimelineEvent = it.first,
                suggestedAction = Action.DISPLAY,
                streamTimelineMetadata = it.second
            )
        }
    }

}

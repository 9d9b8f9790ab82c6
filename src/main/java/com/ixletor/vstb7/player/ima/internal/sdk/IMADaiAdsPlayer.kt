/*
 * Wraps the content Player as the IMA SSAI player. Nearly every member delegates to contentPlayer,
 * while timeline values hide stitched ad time and seeks go through the optional ad cue point
 * policy handler. AdsLoaderManager pushes ad state in (break map, active ad and break, context,
 * stream ids, fallback flag, event listener), and the active ad and break setters mirror that
 * state into the handler. In the other direction, listeners registered on the content player at
 * construction turn playback state, progress, volume and timed text into StreamEventListener calls
 * back to the manager. Ad listeners go to AdEventListenerProxy unless a stream loading error is
 * already stored.
 */
package com.ixletor.vstb7.player.ima.internal.sdk

import android.graphics.Bitmap
import android.widget.FrameLayout
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.AudioLanguageInfo
import com.ixletor.vstb7.player.MediaPlaylistItem
import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.Player.AuxiliaryListener
import com.ixletor.vstb7.player.PlayerAdapter
import com.ixletor.vstb7.player.ad.AdBreakInfo
import com.ixletor.vstb7.player.ad.AdComposedPlayer
import com.ixletor.vstb7.player.ad.AdEventListener
import com.ixletor.vstb7.player.ad.AdInfo
import com.ixletor.vstb7.player.ad.AdInsertionType
import com.ixletor.vstb7.player.ad.AdTrackingEvent
import com.ixletor.vstb7.player.ad.cuepoint.policy.DefaultAdCuePointPlaybackPolicyHandler
import com.ixletor.vstb7.player.ad.om.OpenMeasurementEventObserver
import com.ixletor.vstb7.player.ad.util.findAdBreakDurationsPriorTo
import com.ixletor.vstb7.player.ad.util.findAdBreakDurationsPriorToPlayheadPosition
import com.ixletor.vstb7.player.ad.util.findAllAdBreaksDuration
import com.ixletor.vstb7.player.drm.DRMDelegate
import com.ixletor.vstb7.player.event.Action
import com.ixletor.vstb7.player.event.StreamTimelineEvent
import com.ixletor.vstb7.player.event.StreamTimelineMetadata
import com.ixletor.vstb7.player.ima.IMAPlayer
import com.ixletor.vstb7.player.info.playback.FrameType
import com.ixletor.vstb7.player.info.playback.MetaTagText
import com.ixletor.vstb7.player.info.playback.MetadataInformation
import com.ixletor.vstb7.player.model.BufferingState
import com.ixletor.vstb7.player.model.PlaybackState
import com.ixletor.vstb7.player.model.PlayerContext
import com.ixletor.vstb7.player.model.ResizeMode
import com.ixletor.vstb7.player.model.SeekPreference
import com.ixletor.vstb7.player.model.SeekingState
import com.ixletor.vstb7.player.model.TrackVariantInfo
import com.ixletor.vstb7.player.text.CaptionSettingsSelector
import java.lang.ref.WeakReference
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Timeline

internal const val SEEK_ADJUST_VALUE: Long = 1000
internal const val TEXT_META_TAG_ID = "TXXX"

internal class IMADaiAdsPlayer(
    internal val contentPlayer: Player,
    private val adsRenderingView: FrameLayout,
    private val adEventListenerProxy: AdEventListenerProxy?,
    internal val adPlaybackPolicyHandler: DefaultAdCuePointPlaybackPolicyHandler?,
    private val logger: Logger
) : IMAPlayer, Player {
    /**
     * Set on STARTED and cleared on STOPPING or IDLE; currentPositionMs reports 0 while it is
     * false.
     */
    private var playbackStarted = false
    /**
     * Set on PAUSED so that the next STARTED is forwarded as a resume; a STARTED with no prior
     * pause sends nothing.
     */
    private var playbackPaused = false

    /**
     * Set by AdsLoaderManager.setPlayer; every use is null-safe, so events that arrive before that
     * are dropped.
     */
    private var streamEventListener: AdsLoaderManager.StreamEventListener? = null

    /**
     * An empty map means no break time is subtracted from positions or durations.
     */
    private var adBreaks: Map<Double, AdBreakInfo> = emptyMap()

    /**
     * Keeps the caller's map reference and gives the policy handler a list of the values as they
     * are now.
     */
    internal fun setAdBreakInfo(adBreaks: Map<Double, AdBreakInfo>) {
        this.adBreaks = adBreaks
        adPlaybackPolicyHandler?.setAdHandlingContext(adBreaks = adBreaks.values.toList())
    }

    /**
     * When true, position and duration are reported without subtracting any break durations.
     */
    private var isPlayingFallbackURL = false

    internal fun setIsPlayingFallbackURL(isPlayingFallbackURL: Boolean) {
        this.isPlayingFallbackURL = isPlayingFallbackURL
    }

    /**
     * Mirrors each assignment into the policy handler so the handler's view of the running ad
     * matches this player.
     */
    internal var activeAd: AdInfo? = null
        set(value) {
            field = value
            adPlaybackPolicyHandler?.activeAd = value
        }
    internal var activeAdBreak: AdBreakInfo? = null
        set(value) {
            field = value
            adPlaybackPolicyHandler?.activeAdBreak = value
        }

    /**
     * Start position captured from playback properties by the first load() or play(), and applied
     * through the policy handler once the raw player is ready.
     */
    private var initialPositionMs = 0L
    private var isInitialPlayback = true
    /**
     * AD while AdsLoaderManager has a break running and MAIN otherwise; exposed as playerContext
     * and isPlayingAd.
     */
    internal var internalPlayerContext: PlayerContext = PlayerContext.MAIN

    internal fun setStreamEventListener(streamEventListener: AdsLoaderManager.StreamEventListener) {
        this.streamEventListener = streamEventListener
    }

    private val internalPlayerListener: Player.Listener =
        object : Player.Listener {
            override fun onAudioVolumeChanged(volume: Float) {
                streamEventListener?.onVolumeChanged(volume.toInt())
            }

            override fun onProgressUpdate(
                currentTimeInWindowMs: Long,
                currentWindowDurationMs: Long
            ) {
                streamEventListener?.onPlaybackProgress()
            }

            override fun onRawPlayerReady() {
                // seek from intent if previously saved playhead position
                adPlaybackPolicyHandler?.resolveSeekIntent(initialPositionMs, SeekPreference.EXACT)
            }

            override fun onStateChange(
                playbackState: PlaybackState,
                bufferingState: BufferingState,
                seekingState: SeekingState
            ) {
                when (playbackState) {
                    // Stopping or going idle ends the ad session: the manager cancels cue point
                    // collection and releases the IMA objects.
                    PlaybackState.STOPPING, PlaybackState.IDLE -> {
                        playbackStarted = false
                        streamEventListener?.onPlaybackFinished()
                    }

                    PlaybackState.STARTED -> {
                        playbackStarted = true
                        if (playbackPaused) {
                            streamEventListener?.onResume()
                            playbackPaused = false
                        }
                    }

                    PlaybackState.PAUSED -> {
                        playbackPaused = true
                        streamEventListener?.onPause()
                    }

                    // On LOADED, non-empty cue points are sent again to all proxy listeners;
                    // reading cuePoints can fall back to the content player's list.
                    PlaybackState.LOADED -> {
                        cuePoints.takeIf { it.isNotEmpty() }?.also {
                            adEventListenerProxy?.forEachAdListener { adListener ->
                                adListener.onAdCuePointsAvailable(it.toLongArray())
                            }
                        }
                    }

                    else -> {}
                }
            }

            override fun onStreamEnded() {}
        }

    private val liveStreamMetadataChangeListener: AuxiliaryListener =
        object : AuxiliaryListener {
            // Runs only once a stream event listener exists. TXXX text frames yield their text,
            // and EMSG tags yield their extended attribute bytes decoded as UTF-8. Each non-null
            // result is passed to the SDK as user text; other tag types are ignored.
            override fun onMetadataInfoChanged(metadataInfo: MetadataInformation) {
                streamEventListener?.also { listener ->
                    for (tag in metadataInfo.metaTags) {
                        val text = when {
                            tag.type == FrameType.META_TAG_TEXT_TYPE && tag.id == "TXXX" ->
                                (tag as MetaTagText).text

                            tag.type == FrameType.META_TAG_EMSG_TYPE ->
                                tag.extendedAttributes?.decodeToString()

                            else -> null
                        }
                        if (text != null) {
                            logger.trace { "MetadataInformation received: $text" }
                            listener.onUserTextReceived(text)
                        }
                    }
                }
            }
        }

    /**
     * These two listeners go straight to contentPlayer, not through the policy handler, and stay
     * registered for the life of this wrapper.
     */
    init {
        contentPlayer.addListener(internalPlayerListener)
        contentPlayer.addAuxiliaryListener(liveStreamMetadataChangeListener)
    }

    /**
     * From here on most members pass straight through to contentPlayer; only the commented ones
     * add behavior.
     */
    override fun activeTrackVariant(type: TrackVariantInfo.Type) =
        contentPlayer.activeTrackVariant(type)

    override fun addAuxiliaryListener(listener: AuxiliaryListener) =
        contentPlayer.addAuxiliaryListener(listener)

    override fun addMediaPlaylistItem(mediaPlaylistItem: MediaPlaylistItem) =
        contentPlayer.addMediaPlaylistItem(mediaPlaylistItem)

    override fun addMediaPlaylistItemAt(index: Int, mediaPlaylistItem: MediaPlaylistItem) =
        contentPlayer.addMediaPlaylistItemAt(index, mediaPlaylistItem)

    override fun addMediaPlaylistItems(mediaPlaylistItems: List<MediaPlaylistItem>) =
        contentPlayer.addMediaPlaylistItems(mediaPlaylistItems)

    override fun addMediaPlaylistItemsAt(
        index: Int,
        mediaPlaylistItems: List<MediaPlaylistItem>
    ) = contentPlayer.addMediaPlaylistItemsAt(index, mediaPlaylistItems)

    /**
     * With a policy handler, outside listeners are registered with the handler instead of the
     * content player; without one they go straight to contentPlayer.
     */
    override fun addListener(listener: Player.Listener) = adPlaybackPolicyHandler?.addPlayerListener(
        listener
    ) ?: contentPlayer.addListener(listener)

    override fun availableMimeType(type: TrackVariantInfo.Type) =
        contentPlayer.availableMimeType(type)

    override fun availableTrackVariants(type: TrackVariantInfo.Type) =
        contentPlayer.availableTrackVariants(type)

    override fun clearMediaPlaylist() = contentPlayer.clearMediaPlaylist()

    /**
     * Seeks past the running break: the break's start offset plus its duration plus
     * findAdBreakDurationsPriorTo for that start, plus 1000 ms. For example, start 60000, duration
     * 30000 and a prior-break result of 15000 give 105000, so the seek goes to 106000. Without an
     * active break nothing happens.
     */
    override fun discardAdBreak() {
        activeAdBreak?.also { adBreakInfo ->
            val previousBreaksTotalDuration = if (adBreaks.isNotEmpty()) findAdBreakDurationsPriorTo(
                adBreakInfo.adBreakStartTimeOffsetMs.toLong(),
                adBreaks.values.toList()
            ) else 0L
            val targetSeekPosition = adBreakInfo.adBreakStartTimeOffsetMs + adBreakInfo.durationMs + previousBreaksTotalDuration
            contentPlayer.seek((targetSeekPosition + 1000).toLong())
        }
    }

    @Deprecated("Deprecated")
    override var adEventListener: AdEventListener? = null
        get() {
            return field
        }
        set(adEventListener) {
            field = adEventListener
        }

    /**
     * This player always reports SSAI insertion.
     */
    override val adInsertionType: com.ixletor.vstb7.player.ad.AdInsertionType
        get() {
            return AdInsertionType.SSAI
        }

    override val adListeners: MutableList<WeakReference<AdEventListener>> = mutableListOf()

    override val adPlayerViews: List<FrameLayout>
        get() {
            return listOf(adsRenderingView)
        }

    override var adSessionId: String? = null
        get() {
            return field
        }
        set(adSessionId) {
            field = adSessionId
        }

    override fun getAllMediaPlaylistItems(): List<MediaPlaylistItem>? =
        contentPlayer.getAllMediaPlaylistItems()

    override var audioVolume: Float
        get() = contentPlayer.audioVolume
        set(audioVolume) {
            contentPlayer.audioVolume = audioVolume
        }

    override var audioVolumeMuted: Boolean
        get() = contentPlayer.audioVolumeMuted
        set(audioVolumeMuted) {
            contentPlayer.audioVolumeMuted = audioVolumeMuted
        }

    override val availableAudioLanguages
        get() = contentPlayer.availableAudioLanguages

    override val availableSubtitleLanguages
        get() = contentPlayer.availableSubtitleLanguages

    override val bufferingState: BufferingState
        get() = contentPlayer.bufferingState

    override val captionSettingsSelector: CaptionSettingsSelector
        get() =
        contentPlayer.captionSettingsSelector

    override val contentURL
        get() = contentPlayer.contentURL

    /**
     * While the list is empty, each read tries contentPlayer's list again, which needs
     * contentPlayer to be an AdComposedPlayer or the cast throws. A list that is still empty logs
     * a warning on every read.
     */
    override var cuePoints: List<Long> = emptyList()
        get() {
            if (field.isEmpty()) {
                field = (contentPlayer as AdComposedPlayer).cuePoints
            }

            if (field.isEmpty()) {
                logger.warn { "the cue point list is empty" }
            }

            return field
        }
        set(cuePoints) {
            field = cuePoints
        }

    override val currentEpochTimeMs
        get() = contentPlayer.currentEpochTimeMs

    override fun getCurrentMediaPlaylistItem(): MediaPlaylistItem? =
        contentPlayer.getCurrentMediaPlaylistItem()

    override fun getCurrentMediaPlaylistItemIndex() = contentPlayer.getCurrentMediaPlaylistItemIndex()

    override val currentOffsetFromLiveEdgeMs
        get() = contentPlayer.currentOffsetFromLiveEdgeMs

    /**
     * Raw ExoPlayer position in stream time; 0 before playback starts or when the raw player is
     * not an ExoPlayer. For a live window, the window start time is added so the result is
     * absolute rather than relative to the window. An empty timeline returns the plain position.
     */
    internal val currentPositionMs: Long
        get() {
            var currentPosition = 0L
            val exoPlayer = rawPlayer as? ExoPlayer
            exoPlayer?.let {
                if (playbackStarted) {
                    if (it.currentTimeline.isEmpty) {
                        return exoPlayer.currentPosition
                    }
                    val currentWindow = Timeline.Window()
                    it.currentTimeline.getWindow(exoPlayer.currentMediaItemIndex, currentWindow)
                    currentPosition = if (currentWindow.isLive) {
                        exoPlayer.currentPosition + currentWindow.windowStartTimeMs
                    } else {
                        exoPlayer.currentPosition
                    }
                }
            }
            return currentPosition
        }

    /**
     * 0 when the raw player is not an ExoPlayer; otherwise ExoPlayer's own duration.
     */
    internal val duration: Long
        get() {
            val exoPlayer = rawPlayer as? ExoPlayer
            return exoPlayer?.getDuration() ?: 0
        }

    /**
     * Content position with stitched ad time removed: the result of
     * findAdBreakDurationsPriorToPlayheadPosition is subtracted and the result clamped at 0. For
     * example, playhead 100000 and a result of 30000 give 70000. With the fallback URL or no
     * breaks, nothing is subtracted.
     */
    override val currentTimeInWindowMs: Long
        get() {
            val adBreaksDuration =
                if (isPlayingFallbackURL) 0L else if (adBreaks.isNotEmpty()) findAdBreakDurationsPriorToPlayheadPosition(
                    playheadPositionMs = contentPlayer.currentTimeInWindowMs,
                    timeline = adBreaks.values.toList()
                ) else 0L

            val current = contentPlayer.currentTimeInWindowMs - adBreaksDuration
            return if (current < 0) return 0 else current
        }

    /**
     * Window duration minus findAllAdBreaksDuration over all breaks, e.g. a 600000 window and a
     * result of 60000 give 540000; unchanged with the fallback URL or no breaks.
     */
    override val currentWindowDurationMs
        get() = (contentPlayer.currentWindowDurationMs -
            (if (isPlayingFallbackURL) 0L else if (adBreaks.isNotEmpty()) findAllAdBreaksDuration(adBreaks.values.toList()) else 0L))

    override val deviceAudioMaxVolume
        @Throws(InterruptedException::class)
        get() = contentPlayer.deviceAudioMaxVolume

    override var deviceAudioVolume
        get() = contentPlayer.deviceAudioVolume
        set(deviceAudioVolume) {
            contentPlayer.deviceAudioVolume = deviceAudioVolume
        }

    override var drmDelegate: DRMDelegate?
        get() = contentPlayer.drmDelegate
        set(drmDelegate) {
            contentPlayer.drmDelegate = drmDelegate
        }

    @Throws(MediaCodecUtil.DecoderQueryException::class)
    override fun getMaxSupportedSecuredDecoderInstances(
        mimeType: String,
        tunnelingMode: Boolean
    ): Int {
        return contentPlayer.getMaxSupportedSecuredDecoderInstances(mimeType, tunnelingMode)
    }

    override fun getMediaPlaylistItemAt(index: Int) = contentPlayer.getMediaPlaylistItemAt(index)

    override fun getMediaPlaylistItemCount() = contentPlayer.getMediaPlaylistItemCount()

    override fun getNextMediaPlaylistItemIndex() = contentPlayer.getNextMediaPlaylistItemIndex()

    override var omEventObserver: OpenMeasurementEventObserver? = null
        get() {
            return field
        }
        set(omEventObserver) {
            field = omEventObserver
        }

    override val playbackProperties
        get() = contentPlayer.playbackProperties

    override var playbackRateFactor: Float
        @Throws(InterruptedException::class)
        get() = contentPlayer.playbackRateFactor
        set(playbackRateFactor) {
            contentPlayer.playbackRateFactor = playbackRateFactor
        }

    override val playbackState: PlaybackState
        get() = contentPlayer.playbackState

    override val playerAdapter: PlayerAdapter
        get() = contentPlayer.playerAdapter

    override val playerContext
        get() = internalPlayerContext

    override val playerView
        get() = contentPlayer.playerView

    override var preferredAudioMimeTypes
        get() = contentPlayer.preferredAudioMimeTypes
        set(preferredAudioMimeTypes) {
            contentPlayer.preferredAudioMimeTypes = preferredAudioMimeTypes
        }

    override var preferredVideoMimeTypes
        get() = contentPlayer.preferredVideoMimeTypes
        set(preferredVideoMimeTypes) {
            contentPlayer.preferredVideoMimeTypes = preferredVideoMimeTypes
        }

    override fun getPreviousMediaPlaylistItemIndex() = contentPlayer.getPreviousMediaPlaylistItemIndex()

    override val rawPlayer: Any?
        get() {
            return contentPlayer.rawPlayer
        }

    override var resizeMode: ResizeMode
        get() = contentPlayer.resizeMode
        set(resizeMode) {
            contentPlayer.resizeMode = resizeMode
        }

    override val seekingState: SeekingState
        get() = contentPlayer.seekingState

    @Deprecated("Deprecated")
    override var streamId: String? = null
        get() {
            return field
        }
        set(streamId) {
            field = streamId
        }

    override val streamInformation
        get() = contentPlayer.streamInformation

    override fun hasNextMediaPlaylistItem() = contentPlayer.hasNextMediaPlaylistItem()

    override fun hasPreviousMediaPlaylistItem() = contentPlayer.hasPreviousMediaPlaylistItem()

    override var subtitleBottomMarginPosition: Int
        get() = contentPlayer.subtitleBottomMarginPosition
        set(bottomMarginPosition) {
            contentPlayer.subtitleBottomMarginPosition = bottomMarginPosition
        }

    override val subtitleView: FrameLayout?
        get() = contentPlayer.subtitleView

    override fun getThumbnailUrl(positionMs: Long) = contentPlayer.getThumbnailUrl(positionMs)

    override val isLive
        get() = contentPlayer.isLive

    /**
     * True only while AdsLoaderManager has set the AD context.
     */
    override val isPlayingAd: Boolean
        get() {
            return internalPlayerContext == PlayerContext.AD
        }

    /**
     * With a policy handler, the first load() or play() saves the configured start time, and the
     * content player is then told to start at 1 ms if a start was saved, or 0 otherwise. The real
     * start is sought later through resolveSeekIntent in onRawPlayerReady. For example, 120000 is
     * saved, playback starts at 1, and the handler then seeks to 120000.
     */
    override fun load() {
        if (adPlaybackPolicyHandler != null) {
            if (isInitialPlayback) {
                initialPositionMs = contentPlayer.playbackProperties.initialStartTimeMs
                isInitialPlayback = !isInitialPlayback
            }
            contentPlayer.playbackProperties.initialStartTimeMs =
                if (initialPositionMs > 0) 1L else 0L
        }
        contentPlayer.load()
    }

    override fun moveMediaPlaylistItem(currentIndex: Int, newIndex: Int) =
        contentPlayer.moveMediaPlaylistItem(currentIndex, newIndex)

    override fun pause() {
        contentPlayer.pause()
    }

    /**
     * Same start-position capture as load(), so whichever of the two runs first saves the
     * position.
     */
    override fun play() {
        if (adPlaybackPolicyHandler != null) {
            if (isInitialPlayback) {
                initialPositionMs = contentPlayer.playbackProperties.initialStartTimeMs
                isInitialPlayback = !isInitialPlayback
            }
            contentPlayer.playbackProperties.initialStartTimeMs =
                if (initialPositionMs > 0) 1L else 0L
        }
        contentPlayer.play()
    }

    /**
     * A stored stream loading error is given straight to the new listener on the calling thread,
     * and the listener is not registered, so it receives no later ad events.
     */
    override fun registerAdListener(adListener: AdEventListener) {
        adEventListenerProxy?.getStreamLoadingError()?.let {
            adListener.onAdError(it)
            return
        }

        adEventListenerProxy?.registerAdListener(adListener)
    }

    override fun removeAuxiliaryListener(listener: AuxiliaryListener) =
        contentPlayer.removeAuxiliaryListener(listener)

    override fun removeMediaPlaylistItem(index: Int) = contentPlayer.removeMediaPlaylistItem(index)

    override fun removeMediaPlaylistItems(fromIndex: Int, toIndex: Int) =
        contentPlayer.removeMediaPlaylistItems(fromIndex, toIndex)

    /**
     * Mirrors addListener: a listener is removed from the same place it was added, as long as the
     * handler's presence has not changed.
     */
    override fun removeListener(listener: Player.Listener) = adPlaybackPolicyHandler?.removePlayerListener(
        listener
    ) ?: contentPlayer.removeListener(listener)

    /**
     * Routed to AdsLoaderManager, which passes the parameters to the IMA stream manager; dropped
     * if no stream event listener is set.
     */
    override fun replaceAdTagParameters(adTagParameters: Map<String, String>) {
        streamEventListener?.onReplaceAdTagParameters(adTagParameters)
    }

    override fun replaceMediaPlaylistItem(index: Int, mediaPlaylistItem: MediaPlaylistItem) =
        contentPlayer.replaceMediaPlaylistItem(index, mediaPlaylistItem)

    /**
     * With a handler, the handler resolves the seek; the content player seeks directly only
     * without one.
     */
    override fun seek(seekPoint: Long, seekPreference: SeekPreference?) {
        adPlaybackPolicyHandler?.resolveSeekIntent(
            positionMs = seekPoint,
            seekPreference = seekPreference
        ) ?: contentPlayer.seek(seekPoint, seekPreference)
    }

    /**
     * Steps back from the ad-adjusted position by preferredSeekBackIncrementMs, floored at 0, and
     * lets the handler resolve the target, e.g. 5000 minus 10000 becomes 0. Without a handler or
     * an increment, it falls back to the content player's own seekBack.
     */
    override fun seekBack() {
        adPlaybackPolicyHandler?.also {
            playbackProperties.preferredSeekBackIncrementMs?.also { seekDelta ->
                var calculatedTargetSeekPosition = currentTimeInWindowMs - seekDelta
                if (calculatedTargetSeekPosition < 0) {
                    calculatedTargetSeekPosition = 0
                }
                it.resolveSeekIntent(
                    positionMs = calculatedTargetSeekPosition,
                    seekPreference = SeekPreference.EXACT
                )
                return
            }
        }
        contentPlayer.seekBack()
    }

    /**
     * Mirror of seekBack, capped at the ad-adjusted window duration, e.g. 530000 plus 15000 in a
     * 540000 window becomes 540000.
     */
    override fun seekForward() {
        adPlaybackPolicyHandler?.also {
            playbackProperties.preferredSeekForwardIncrementMs?.also { seekDelta ->
                var calculatedTargetSeekPosition = currentTimeInWindowMs + seekDelta
                if (calculatedTargetSeekPosition > currentWindowDurationMs) {
                    calculatedTargetSeekPosition = currentWindowDurationMs
                }
                it.resolveSeekIntent(
                    positionMs = calculatedTargetSeekPosition,
                    seekPreference = SeekPreference.EXACT
                )
                return
            }
        }
        contentPlayer.seekForward()
    }

    override fun seekTo(mediaItemIndex: Int, positionMs: Long) =
        contentPlayer.seekTo(mediaItemIndex, positionMs)

    override fun seekToLiveEdge() = contentPlayer.seekToLiveEdge()

    override fun seekToNextMediaPlaylistItem() = contentPlayer.seekToNextMediaPlaylistItem()

    override fun seekToPreviousMediaPlaylistItem() = contentPlayer.seekToPreviousMediaPlaylistItem()

    override fun send(
        streamTimelineEvent: StreamTimelineEvent,
        suggestedAction: Action,
        streamTimelineMetadata: StreamTimelineMetadata?
    ) {
        contentPlayer.send(streamTimelineEvent, suggestedAction, streamTimelineMetadata)
    }

    override fun setCurrentPlayingIndex(index: Int) =
        contentPlayer.setCurrentPlayingIndex(index)

    override fun setMediaPlaylistItem(mediaPlaylistItem: MediaPlaylistItem) =
        contentPlayer.setMediaPlaylistItem(mediaPlaylistItem)

    override fun setPreferredAudioLanguage(audioLanguageInfo: AudioLanguageInfo) {
        contentPlayer.setPreferredAudioLanguage(audioLanguageInfo)
    }

    override fun setPreferredBitrateThresholds(maximumBitrate: Int, minimumBitrate: Int) {
        contentPlayer.setPreferredBitrateThresholds(maximumBitrate, minimumBitrate)
    }

    override fun setPreferredMimeTypes(
        type: TrackVariantInfo.Type,
        preferredMimeTypes: Array<String>
    ) {
        contentPlayer.setPreferredMimeTypes(type, preferredMimeTypes)
    }

    override fun setPreferredPeakBitrateThreshold(type: TrackVariantInfo.Type, bitsPerSecond: Int) {
        contentPlayer.setPreferredPeakBitrateThreshold(type, bitsPerSecond)
    }

    override fun setPreferredSubtitleLanguage(iso3LanguageCode: String) {
        contentPlayer.setPreferredSubtitleLanguage(iso3LanguageCode)
    }

    override fun setPreferredTrackVariant(
        type: TrackVariantInfo.Type,
        trackVariantVideo: TrackVariantInfo
    ) {
        contentPlayer.setPreferredTrackVariant(type, trackVariantVideo)
    }

    override fun updateMediaMetadata(mediaMetadata: MediaMetadata) =
        contentPlayer.updateMediaMetadata(mediaMetadata)

    override fun setRepeatMode(enableRepeatMode: Boolean, repeatTimeline: Boolean) =
        contentPlayer.setRepeatMode(enableRepeatMode, repeatTimeline)

    override fun setShuffleMode(
        enableShuffleMode: Boolean,
        shuffledIndices: IntArray?,
        randomSeed: Long?
    ) = contentPlayer.setShuffleMode(enableShuffleMode, shuffledIndices, randomSeed)

    /**
     * Seeks to the end of the active ad: its start offset plus its duration, plus
     * findAdBreakDurationsPriorTo for that start. For example, start 60000, duration 15000 and a
     * prior-break result of 30000 give 105000. The skipped tracking event goes straight to the
     * proxy, and both it and the seek happen only when the target is positive; with no active ad
     * the target is 0 and nothing happens.
     */
    override fun skipAd() {
        val adLengthInMillis = activeAd?.let {
            val previousBreaksTotalDuration = if (adBreaks.isNotEmpty()) findAdBreakDurationsPriorTo(
                it.adStartTimeOffsetMs.toLong(),
                adBreaks.values.toList()
            ) else 0L
            val targetSeekPosition = (it.adStartTimeOffsetMs + it.durationMs).toLong() + previousBreaksTotalDuration
            if (targetSeekPosition > 0) {
                adEventListenerProxy?.onAdTrackingEvent(AdTrackingEvent.AD_SKIPPED_EVENT)
            }
            targetSeekPosition
        } ?: 0L
        if (adLengthInMillis > 0) {
            contentPlayer.seek(adLengthInMillis)
        }
    }

    override fun stop() = contentPlayer.stop()

    /**
     * Removal goes through the proxy, which also prunes cleared references.
     */
    override fun unregisterAdListener(adListener: AdEventListener) {
        adEventListenerProxy?.unregisterAdListener(adListener)
    }

    override suspend fun getThumbnail(positionMs: Long, callback: (Bitmap?) -> Unit) =
        contentPlayer.getThumbnail(positionMs = positionMs, callback = callback)

    override fun getThumbnail(positionMs: Long, callback: Player.ThumbnailCallback) =
        contentPlayer.getThumbnail(positionMs, callback)

    override fun abort(error: Error) {
        contentPlayer.abort(error)
    }
}

/*
 * Presents a server-side stitched stream as a player that shows content only, by wrapping a
 * content player and passing most properties and calls straight through to it. Timeline values are
 * shifted by ad break durations, so callers see content-relative time and duration. Cue point work
 * is delegated to a DefaultAdCuePointHandler. Its break map fills adBreaks, and its ad events pass
 * through AdEventListenerProxy2, which records the active ad, break and player context before
 * notifying outside listeners. Seeks go through the ad playback policy handler when there is one,
 * and whichever of play() or load() runs first performs the initial seek.
 */
package com.ixletor.vstb7.player.ad.brightcove.internal

import android.graphics.Bitmap
import android.view.MotionEvent
import android.widget.FrameLayout
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.pal.PALSession
import com.ixletor.vstb7.player.AudioLanguageInfo
import com.ixletor.vstb7.player.ComposablePlayer
import com.ixletor.vstb7.player.PlaybackPolicyHandler
import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.PlayerAdapter
import com.ixletor.vstb7.player.ad.AdBreakInfo
import com.ixletor.vstb7.player.ad.AdEventListener
import com.ixletor.vstb7.player.ad.AdInfo
import com.ixletor.vstb7.player.ad.AdInsertionType
import com.ixletor.vstb7.player.ad.AdProgressInfo
import com.ixletor.vstb7.player.ad.AdTrackingEvent
import com.ixletor.vstb7.player.ad.AdVASTProperties
import com.ixletor.vstb7.player.ad.CompanionAd
import com.ixletor.vstb7.player.ad.brightcove.BrightcovePlayer
import com.ixletor.vstb7.player.ad.brightcove.defaultPlayerLogger
import com.ixletor.vstb7.player.ad.brightcove.model.BrightcoveAdCuePoint
import com.ixletor.vstb7.player.ad.cuepoint.AdCuePointHandler
import com.ixletor.vstb7.player.ad.cuepoint.DefaultAdCuePointHandler
import com.ixletor.vstb7.player.ad.cuepoint.policy.DefaultAdCuePointPlaybackPolicyHandler
import com.ixletor.vstb7.player.ad.om.OpenMeasurementEventObserver
import com.ixletor.vstb7.player.ad.util.findAdBreakDurationsPriorTo
import com.ixletor.vstb7.player.ad.util.findAdBreakDurationsPriorToPlayheadPosition
import com.ixletor.vstb7.player.ad.util.findAllAdBreaksDuration
import com.ixletor.vstb7.player.drm.DRMDelegate
import com.ixletor.vstb7.player.event.Action
import com.ixletor.vstb7.player.event.StreamTimelineEvent
import com.ixletor.vstb7.player.event.StreamTimelineMetadata
import com.ixletor.vstb7.player.info.playback.StreamInformation
import com.ixletor.vstb7.player.model.BufferingState
import com.ixletor.vstb7.player.model.PlaybackProperties
import com.ixletor.vstb7.player.model.PlaybackState
import com.ixletor.vstb7.player.model.PlayerContext
import com.ixletor.vstb7.player.model.ResizeMode
import com.ixletor.vstb7.player.model.SeekPreference
import com.ixletor.vstb7.player.model.SeekingState
import com.ixletor.vstb7.player.model.TrackVariantInfo
import com.ixletor.vstb7.player.text.CaptionSettingsSelector
import com.ixletor.vstb7.util.WebVTTThumbnailMetadata
import com.ixletor.vstb7.util.customBinarySearch
import java.lang.ref.WeakReference

const val SEEK_ADJUST_VALUE = 1000L

/**
 * The AdCuePointHandler members used here (setAdCuePoints, setAdEventListenerProxy,
 * adPlaybackPolicyHandler) come from the delegate, which is built with the same contentPlayer,
 * PlayerContext.AD and playbackPolicyHandler; a null adCuePoints skips all cue point setup in
 * init.
 */
internal class BrightcoveAdsPlayer(
    private val contentPlayer: ComposablePlayer,
    private val adCuePoints: List<BrightcoveAdCuePoint>?,
    private val webVTTThumbnailMetadata: List<WebVTTThumbnailMetadata>?,
    private val playbackPolicyHandler: PlaybackPolicyHandler?,
    playbackPolicyHandlerListener: PlaybackPolicyHandler.Listener?=null,
    val palSession: PALSession?=null,
    private val logger: Logger = defaultPlayerLogger,
) : BrightcovePlayer, AdCuePointHandler by DefaultAdCuePointHandler(contentPlayer, PlayerContext.AD, playbackPolicyHandler) {
    override val playbackState: PlaybackState
        get() = contentPlayer.playbackState
    override val playbackProperties: PlaybackProperties
        get() = contentPlayer.playbackProperties
    override val contentURL: String
        get() = contentPlayer.contentURL
    /**
     * Reports the context set by ad break start and end callbacks, not the content player's own
     * context.
     */
    override val playerContext: PlayerContext
        get() = internalPlayerContext
    override val bufferingState: BufferingState
        get() = contentPlayer.bufferingState
    override val seekingState: SeekingState
        get() = contentPlayer.seekingState
    override val streamInformation: StreamInformation
        get() = contentPlayer.streamInformation
    override val currentEpochTimeMs: Long
        get() = contentPlayer.currentEpochTimeMs
    override val currentTimeInWindowMs: Long
        get() {
            // Example: the content player is at 90000 ms and the helper reports 30000 ms of ad
            // time before it, so callers see 60000 ms.
            val totalAdDurationMs = if(adBreaks.isNotEmpty()) findAdBreakDurationsPriorToPlayheadPosition(
                contentPlayer.currentTimeInWindowMs, adBreaks.values.toList()) else 0L
            val currentTimeInWindowMs = contentPlayer.currentTimeInWindowMs - totalAdDurationMs
            // Clamped so that a playhead inside or before stitched ads never reports a negative
            // position.
            return if (currentTimeInWindowMs >= 0) currentTimeInWindowMs else 0
        }
    override val currentOffsetFromLiveEdgeMs: Long
        get() = contentPlayer.currentOffsetFromLiveEdgeMs
    override val currentWindowDurationMs: Long
        get() {
            // Example: a 600000 ms window with 60000 ms of breaks reports 540000 ms; no clamp is
            // applied here.
            val totalAdDurationMs = if(adBreaks.isNotEmpty()) findAllAdBreaksDuration(adBreaks.values.toList()) else 0L
            return contentPlayer.currentWindowDurationMs - totalAdDurationMs
        }
    override val isLive: Boolean
        get() = contentPlayer.isLive
    override var playbackRateFactor: Float
        @Throws(InterruptedException::class)
        get() = contentPlayer.playbackRateFactor
        set(value) {
            contentPlayer.playbackRateFactor = value
        }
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
    override val thumbnails: List<WebVTTThumbnailMetadata>?
        get() = webVTTThumbnailMetadata

    /**
     * Still notified alongside adListeners in every proxy callback, before the weak list.
     */
    @Deprecated("Deprecated") override var adEventListener: AdEventListener? = null
    override val adListeners: MutableList<WeakReference<AdEventListener>> = mutableListOf()
    /**
     * Reads the markers stored by onAdCuePointsAvailable; assignments have no effect because the
     * setter body is empty.
     */
    override var cuePoints: List<Long>
        get() = cuePointStartMarkers
        set(value) {}
    override var resizeMode: ResizeMode
        get() = contentPlayer.resizeMode
        set(value) { contentPlayer.resizeMode = value }
    override var audioVolume: Float
        get() = contentPlayer.audioVolume
        set(value) { contentPlayer.audioVolume = value }
    override var audioVolumeMuted: Boolean
        get() = contentPlayer.audioVolumeMuted
        set(value) { contentPlayer.audioVolumeMuted = value }
    override val deviceAudioMaxVolume: Int
        @Throws(InterruptedException::class)
        get() = contentPlayer.deviceAudioMaxVolume
    override var deviceAudioVolume: Int
        get() = contentPlayer.deviceAudioVolume
        set(value) { contentPlayer.deviceAudioVolume = value }
    override val availableAudioLanguages: List<AudioLanguageInfo>
        get() = contentPlayer.availableAudioLanguages
    override val availableSubtitleLanguages: List<String>
        get() = contentPlayer.availableSubtitleLanguages
    override val subtitleView: FrameLayout?
        get() = contentPlayer.subtitleView
    override var subtitleBottomMarginPosition: Int
        get() = contentPlayer.subtitleBottomMarginPosition
        set(value) {
            contentPlayer.subtitleBottomMarginPosition = value
        }
    override val captionSettingsSelector: CaptionSettingsSelector
        get() = contentPlayer.captionSettingsSelector
    override var adPlayerViews: List<FrameLayout>? = null
        private set
    override val playerView: FrameLayout?
        get() = contentPlayer.playerView
    override val rawPlayer: Any?
        get() = contentPlayer.rawPlayer
    override val playerAdapter: PlayerAdapter
        get() = contentPlayer.playerAdapter
    override var drmDelegate: DRMDelegate? = null
    // The stored value is kept, but the session id is always reported as absent
    override var adSessionId: String? = null
        get() = null

    override var omEventObserver: OpenMeasurementEventObserver? = null

    /**
     * Ads are stitched into the content stream, which is why positions and durations here are
     * corrected by ad break durations.
     */
    override val adInsertionType: AdInsertionType
        get() = AdInsertionType.SSAI


    private val playerListenerProxy = PlayerListenerProxy()
    private val adEventListenerProxy = AdEventListenerProxy2()

    /**
     * Starts in MAIN and is switched to AD and back only by the ad break start and end callbacks.
     */
    private var internalPlayerContext = PlayerContext.MAIN
    /**
     * Lets the first of play() or load() perform the initial seek; it is then cleared so later
     * calls do not seek again.
     */
    private var isInitialPlayback = true
    private var activeAd: AdInfo? = null
    private var activeAdBreak: AdBreakInfo? = null
    private var isContentDurationChangeHandled = false
    /**
     * Filled once in init from the cue point handler's callback; only its values are read, as the
     * list passed to the duration helpers.
     */
    private val adBreaks = mutableMapOf<Double, AdBreakInfo>()
    private var cuePointStartMarkers: List<Long> = emptyList()

    /**
     * The player listener proxy is registered only when a PAL session exists, since its callbacks
     * report playback start and end to that session.
     */
    init {
        palSession?.let {
            contentPlayer.addListener(playerListenerProxy)
        }

        //If cue points exist, prepare them
        adCuePoints?.let { cuePoints ->
            setAdCuePoints(cuePoints) { adBreakData ->
                adBreaks.putAll(adBreakData)
            }

            // Registered after the cue points are set, so ad events reach the proxy, which updates
            // local state before outside listeners hear of them.
            setAdEventListenerProxy(adEventListenerProxy)
            playbackPolicyHandlerListener?.let { listener ->
                adPlaybackPolicyHandler?.listener = listener
            }
        }
    }

    override fun getThumbnail(positionMs: Long, callback: Player.ThumbnailCallback) {
        contentPlayer.getThumbnail(positionMs, callback)
    }

    /**
     * customBinarySearch yields an index into the thumbnail list or -1; no metadata or no match
     * both give null.
     */
    override fun getThumbnailUrl(positionMs: Long): String? {
        webVTTThumbnailMetadata?.let { thumbnails ->
            val currentKey = customBinarySearch(positionMs, thumbnails)

            val thumbnailUrl = if (currentKey != -1 ) {
                thumbnails[currentKey].thumbnailURL
            } else {
                null
            }

            if (thumbnailUrl != null) {
                return thumbnailUrl
            }
        }
        return null
    }

    override fun abort(error: Error) {
        contentPlayer.abort(error)
    }

    override fun activeTrackVariant(type: TrackVariantInfo.Type): TrackVariantInfo =
        contentPlayer.activeTrackVariant(type)

    override fun addAuxiliaryListener(listener: Player.AuxiliaryListener) {
        contentPlayer.addAuxiliaryListener(listener)
    }

    /**
     * With a DefaultAdCuePointPlaybackPolicyHandler the listener is registered with that handler
     * rather than with the content player. Otherwise it goes to the content player.
     */
    override fun addListener(listener: Player.Listener) {
        playbackPolicyHandler?.let { playbackPolicyHandler ->
            if (playbackPolicyHandler is DefaultAdCuePointPlaybackPolicyHandler) {
                playbackPolicyHandler.addPlayerListener(listener)
            } else {
                contentPlayer.addListener(listener)
            }
        } ?: contentPlayer.addListener(listener)
    }

    override fun availableMimeType(type: TrackVariantInfo.Type): Array<String> =
        contentPlayer.availableMimeType(type)

    override fun availableTrackVariants(type: TrackVariantInfo.Type): Array<TrackVariantInfo> =
        contentPlayer.availableTrackVariants(type)

    /**
     * Does nothing when no break is active.
     */
    override fun discardAdBreak() {
        if(activeAdBreak != null) {
            // The break's start offset is shifted by the ad time the helper reports before it, to
            // map the content offset onto the stitched stream.
            val adBreakDuration = if(adBreaks.isNotEmpty()) findAdBreakDurationsPriorTo(
                activeAdBreak!!.adBreakStartTimeOffsetMs.toLong(), adBreaks.values.toList()
            ) else 0L

            // Example: start 120000, duration 30000 and 60000 ms of earlier ads give 210000, so
            // the seek goes to 211000.
            val seekPositionMs = (activeAdBreak!!.adBreakStartTimeOffsetMs + activeAdBreak!!.durationMs + adBreakDuration).toDouble()

            //Advance one second past the end of the ad break
            contentPlayer.seek((seekPositionMs + 1000L).toLong())
        }
    }

    override val isPlayingAd: Boolean get() = (internalPlayerContext == PlayerContext.AD)

    override fun pause() {
        contentPlayer.pause()
    }

    /**
     * With a policy handler, its resolveSeekIntent picks the real start target; without one the
     * player seeks exactly to initialStartTimeMs.
     */
    override fun play() {
        if (isInitialPlayback) {
            val initialStartTimeMs = contentPlayer.playbackProperties.initialStartTimeMs
            adPlaybackPolicyHandler?.let { adPlaybackPolicyHandler ->
                adPlaybackPolicyHandler.resolveSeekIntent(initialStartTimeMs)
            } ?: run { contentPlayer.seek(initialStartTimeMs, SeekPreference.EXACT) }
            isInitialPlayback = false
        }
        contentPlayer.play()
    }

    /**
     * Shares the initial seek logic with play(), so the seek happens once, on whichever is called
     * first.
     */
    override fun load() {
        if (isInitialPlayback) {
            val initialStartTimeMs = contentPlayer.playbackProperties.initialStartTimeMs
            adPlaybackPolicyHandler?.let { adPlaybackPolicyHandler ->
                adPlaybackPolicyHandler.resolveSeekIntent(initialStartTimeMs)
            } ?: run { contentPlayer.seek(initialStartTimeMs, SeekPreference.EXACT) }
            isInitialPlayback = false
        }
        contentPlayer.load()
    }

    override fun removeAuxiliaryListener(listener: Player.AuxiliaryListener) {
        contentPlayer.removeAuxiliaryListener(listener)
    }

    /**
     * Falls back to the content player when the policy handler is absent or is not a
     * DefaultAdCuePointPlaybackPolicyHandler.
     */
    override fun removeListener(listener: Player.Listener) {
        (playbackPolicyHandler as? DefaultAdCuePointPlaybackPolicyHandler)?.removePlayerListener(listener)
            ?: contentPlayer.removeListener(listener)
    }

    /**
     * Takes a content-relative position. Without a policy handler it adds the ad time before that
     * point; for example, 100000 with 30000 ms of earlier ads seeks to 130000.
     */
    private fun resolveSeekIntent(seekPoint: Long) {
        adPlaybackPolicyHandler?.let { adPlaybackPolicyHandler ->
            adPlaybackPolicyHandler.resolveSeekIntent(seekPoint, SeekPreference.EXACT)
        } ?: run {
            val adBreakDuration = if(adBreaks.isNotEmpty()) findAdBreakDurationsPriorTo(
                seekPoint, adBreaks.values.toList()
            ) else 0L
            contentPlayer.seek(seekPoint + adBreakDuration, SeekPreference.EXACT)
        }
    }

    /**
     * Unlike the private resolveSeekIntent, the fallback passes the position to the content player
     * unchanged, with no ad time added.
     */
    override fun seek(seekPoint: Long, seekPreference: SeekPreference?) {
        adPlaybackPolicyHandler?.let { adPlaybackPolicyHandler ->
            adPlaybackPolicyHandler.resolveSeekIntent(seekPoint, seekPreference)
        } ?: run { contentPlayer.seek(seekPoint, seekPreference) }
    }

    override fun seekToLiveEdge() {
        contentPlayer.seekToLiveEdge()
    }

    override fun send(
        streamTimelineEvent: StreamTimelineEvent,
        suggestedAction: Action,
        streamTimelineMetadata: StreamTimelineMetadata?
    ) {
        contentPlayer.send(streamTimelineEvent, suggestedAction, streamTimelineMetadata)
    }

    /**
     * Does nothing when no seek back increment is set. Example: at 5000 ms with a 10000 ms
     * increment, the target of -5000 is clamped to 0.
     */
    override fun seekBack() {
        playbackProperties.preferredSeekBackIncrementMs?.let { seekBackIncrementMs ->
            val seekPoint = currentTimeInWindowMs - seekBackIncrementMs
            resolveSeekIntent(if (seekPoint < 0) 0L else seekPoint)
        }
    }

    /**
     * Clamped to the ad-free window duration. For example, at 530000 ms with a 30000 ms increment
     * in a 540000 ms window, the target becomes 540000.
     */
    override fun seekForward() {
        playbackProperties.preferredSeekForwardIncrementMs?.let { seekForwardIncrementMs ->
            val seekPoint = currentTimeInWindowMs + seekForwardIncrementMs
            resolveSeekIntent(if (seekPoint > currentWindowDurationMs) currentWindowDurationMs else seekPoint)
        }
    }

    override suspend fun getThumbnail(timeMs: Long, callback: (Bitmap?) -> Unit) {
        contentPlayer.getThumbnail(timeMs, callback)
    }

    /**
     * Both PAL calls do nothing when no session was supplied.
     */
    override fun onVideoViewTouch(motionEvent: MotionEvent) {
        palSession?.onVideoViewTouch(motionEvent)
    }

    override fun sendAdClick() {
        palSession?.sendClick()
    }

    override fun setPreferredAudioLanguage(audioLanguageInfo: AudioLanguageInfo) {
        contentPlayer.setPreferredAudioLanguage(audioLanguageInfo)
    }

    override fun setPreferredSubtitleLanguage(languageCode: String) {
        contentPlayer.setPreferredSubtitleLanguage(languageCode)
    }

    override fun setPreferredTrackVariant(
        type: TrackVariantInfo.Type,
        variantInfo: TrackVariantInfo
    ) {
        contentPlayer.setPreferredTrackVariant(type, variantInfo)
    }

    /**
     * Example: an ad starting at 40000 and lasting 15000 ends at 55000; with 30000 ms of ads
     * before its break, the seek goes to 85000. Without an active ad, nothing is sent or sought.
     */
    override fun skipAd() {
        var seekPositionMs = 0L

        activeAd?.let {
            seekPositionMs = (it.adStartTimeOffsetMs + it.durationMs).toLong()

            // The break start is used when the ad carries break info, otherwise the ad's own start
            // offset.
            val adBreakDuration = if(adBreaks.isNotEmpty()) findAdBreakDurationsPriorTo(
                (it.adBreakInfo?.adBreakStartTimeOffsetMs ?: it.adStartTimeOffsetMs).toLong(), adBreaks.values.toList()
            ) else 0L

            seekPositionMs += adBreakDuration

            if(seekPositionMs > 0) {
                // The skipped event goes out through the proxy before the seek, so listeners hear
                // of it first.
                adEventListenerProxy.onAdTrackingEvent(AdTrackingEvent.AD_SKIPPED_EVENT)
            }
        }

        if(seekPositionMs > 0) {
            contentPlayer.seek(seekPositionMs)
        }
    }

    override fun stop() {
        contentPlayer.stop()
    }

    /**
     * Each callback updates this player's state first, then notifies the deprecated
     * adEventListener and then every entry reached by forEachAdListener.
     */
    private inner class AdEventListenerProxy2 : AdEventListener {
        /**
         * Clearing the break returns isPlayingAd to false and makes discardAdBreak do nothing.
         */
        override fun onAdBreakEnd(adBreakInfo: AdBreakInfo?) {
            activeAdBreak = null
            internalPlayerContext = PlayerContext.MAIN
            logger.trace { "Brightcove Ads - Ad Break End: $adBreakInfo" }

            adEventListener?.onAdBreakEnd(adBreakInfo)
            forEachAdListener { adListener -> adListener.onAdBreakEnd(adBreakInfo) }
        }

        override fun onAdBreakStart(adBreakInfo: AdBreakInfo?) {
            activeAdBreak = adBreakInfo
            internalPlayerContext = PlayerContext.AD
            logger.trace { "Brightcove Ads - Ad Break Start: $adBreakInfo" }

            adEventListener?.onAdBreakStart(adBreakInfo)
            forEachAdListener { adListener -> adListener.onAdBreakStart(adBreakInfo) }
        }

        /**
         * Stored so the cuePoints property can return the markers later.
         */
        override fun onAdCuePointsAvailable(cuePoints: LongArray) {
            cuePointStartMarkers = cuePoints.toList()
            logger.trace { "Brightcove Ads - Ad Cue Points Available: ${cuePoints.contentToString()}" }

            adEventListener?.onAdCuePointsAvailable(cuePoints)
            forEachAdListener { adListener -> adListener.onAdCuePointsAvailable(cuePoints) }
        }

        /**
         * Reports the stored ad, which carries any attached companion, rather than the argument;
         * if no ad is stored, nothing is sent.
         */
        override fun onAdEnd(adInfo: AdInfo) {
            activeAd?.let {
                logger.trace { "Brightcove Ads - Ad End: $it" }

                adEventListener?.onAdEnd(it)
                forEachAdListener { adListener -> adListener.onAdEnd(it) }
            }
            activeAd = null
        }

        override fun onAdError(error: Error) {
            adEventListener?.onAdError(error)
            forEachAdListener { adListener -> adListener.onAdError(error) }
        }

        override fun onAdPlaybackProgress(adProgresInfo: AdProgressInfo) {
            adEventListener?.onAdPlaybackProgress(adProgresInfo)
            forEachAdListener { adListener -> adListener.onAdPlaybackProgress(adProgresInfo) }
        }

        override fun onAdStart(adInfo: AdInfo) {
            // Stored so that skipAd and onAdEnd can use the start offset, duration and companion
            // data later.
            activeAd = attachCompanionAd(adInfo)

            activeAd?.let {
                logger.trace { "Brightcove Ads - Ad Start: $it" }

                adEventListener?.onAdStart(it)
                forEachAdListener { adListener -> adListener.onAdStart(it) }
            }
        }

        /**
         * Finds the first cue point whose start offset equals the ad's start offset. With no
         * match, or no companion ad on it, the ad is returned unchanged.
         */
        private fun attachCompanionAd(adInfo: AdInfo): AdInfo {
            val companionAd = adCuePoints?.firstOrNull { cuePoint ->
                cuePoint.startTimeOffsetMs == adInfo.adStartTimeOffsetMs
            }?.companionAd ?: return adInfo

            val companionAds = listOf(
                CompanionAd(
                    resourceURI = companionAd.companionAdURL,
                    apiFramework = companionAd.targetAPI
                )
            )

            // Keeps existing VAST properties and replaces only their companion list; when there
            // are none, new properties are built holding just the companion.
            val vastProperties = adInfo.adVastProperties?.copy(
                companionAds = companionAds
            ) ?: AdVASTProperties(
                companionAds = companionAds
            )

            return adInfo.copy(
                adVastProperties = vastProperties
            )
        }

        override fun onAdTrackingEvent(adTrackingEvent: AdTrackingEvent) {
            logger.trace { "Brightcove Ads - Ad Tracking Event: ${adTrackingEvent.eventType}" }

            adEventListener?.onAdTrackingEvent(adTrackingEvent)
            forEachAdListener { adListener -> adListener.onAdTrackingEvent(adTrackingEvent) }
        }
    }

    /**
     * Reports every transition to STARTED as a playback start and every STOPPING as a playback end
     * to the PAL session.
     */
    private inner class PlayerListenerProxy : Player.Listener {
        override fun onStateChange(
            playbackState: PlaybackState,
            bufferingState: BufferingState,
            seekingState: SeekingState
        ) {
            if(playbackState == PlaybackState.STARTED) {
                if(isContentDurationChangeHandled.not()) {
                    isContentDurationChangeHandled = true
                }
                palSession?.sendPlaybackStart()
            }

            if(playbackState == PlaybackState.STOPPING) {
                palSession?.sendPlaybackEnd()
            }
        }
    }
}

/*
 * Adapts a cast session to the app's player interface. Playback commands, volume and track
 * preferences pass straight to a CastPlayerAdapter built from the session, and that adapter
 * reports back through one private listener object. The listener maps numeric event codes to a
 * playback, buffering and seeking triple, stores it as the current state and sends it to each
 * weakly held listener, while progress events only update the stored times. Ad messages from the
 * receiver are parsed from maps and lists into AdInfo, AdBreakInfo and AdProgressInfo and passed
 * to the ad listeners, and the AD_BREAKS message fills the ad timeline. For streams that are not
 * live, that timeline converts seek targets from content time to stream time and converts reported
 * positions back again.
 */
package com.ixletor.vstb7.cast

import android.widget.FrameLayout

import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.framework.CastSession
import com.ixletor.vstb7.cast.internal.CastPlayerAdapter
import com.ixletor.vstb7.cast.model.CastAsset
import com.ixletor.vstb7.cast.model.MessageName
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.PlayerAdapter
import com.ixletor.vstb7.player.ad.AdBreakInfo
import com.ixletor.vstb7.player.ad.AdComposedPlayer
import com.ixletor.vstb7.player.ad.AdContentTimePosition
import com.ixletor.vstb7.player.ad.AdEventListener
import com.ixletor.vstb7.player.ad.AdInfo
import com.ixletor.vstb7.player.ad.AdInsertionType
import com.ixletor.vstb7.player.ad.AdProgressInfo
import com.ixletor.vstb7.player.ad.om.OpenMeasurementEventObserver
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

import java.lang.ref.WeakReference

/**
 * A class responsible for interacting with the [PlayerAdapter] and notifying listeners of events.
 */
internal class CastPlayer(private val currentCastSession: CastSession, private val logger: Logger) : AdComposedPlayer {
    /**
     * Keeps the three state axes together so one assignment in setPlayerState replaces all of them
     * at once; the playbackState, bufferingState and seekingState getters read from here.
     */
    data class PlayerStateInfo(
        val playbackState: PlaybackState,
        val bufferingState: BufferingState,
        val seekingState: SeekingState
    )

    /**
     * Held weakly, so registering does not keep a listener alive. A cleared reference is skipped
     * when events are sent, and it is only removed from this list during a later removeListener
     * call.
     */
    private val listeners = mutableListOf<WeakReference<Player.Listener>>()

    private val auxiliaryListeners = mutableListOf<WeakReference<Player.AuxiliaryListener>>()

    /**
     * Stays IDLE with buffering and seeking INACTIVE until the adapter reports its first mapped
     * event.
     */
    private var currentState = PlayerStateInfo(PlaybackState.IDLE, BufferingState.INACTIVE, SeekingState.INACTIVE)

    // initial values mark the time as unset
    private var timeInWindowMs: Long = -9223372036854775807L

    /**
     * Written only by progress event 104, with ad time included; currentWindowDurationMs removes
     * the session ad total for VOD.
     */
    private var windowDurationMs: Long = -9223372036854775807L

    private var offsetFromLiveEdgeMs: Long = -9223372036854775807L

    /**
     * Taken from lArg3 of progress event 104 and returned unchanged by currentEpochTimeMs.
     */
    private var epochTimeMs: Long = -9223372036854775807L

    /**
     * The ad timeline in stream time. Each AD_BREAKS message appends to it, and no code in this
     * class removes entries. Every reader copies it with toList before walking it.
     */
    val adBreaks = mutableListOf<AdInfo>()

    override var drmDelegate: DRMDelegate? = null

    override var omEventObserver: OpenMeasurementEventObserver? = null

    @Deprecated("Deprecated")
    override var adEventListener: AdEventListener? = null

    override val adListeners: MutableList<WeakReference<AdEventListener>> = mutableListOf()

    override var resizeMode: ResizeMode = ResizeMode.FIT

    override var subtitleBottomMarginPosition: Int = 0
        set(value) {
            field = value
            // The value is stored before it is forwarded, so the getter returns it even though the
            // adapter is the one that applies it.
            castPlayerAdapter.setSubtitleBottomMarginPosition(value)
        }

    /**
     * Running sum of durationMs for every ad received in AD_BREAKS. Each ad is truncated to Long
     * before it is added.
     */
    private var vodSessionAdsDuration: Long = 0L

    /**
     * Reads always return null; an assignment writes the backing field, but the getter never uses
     * it.
     */
    override var adSessionId: String? = null
        get() = null

    override val playerAdapter: PlayerAdapter
        get() = castPlayerAdapter

    override val playbackState: PlaybackState
        get() = currentState.playbackState

    override val seekingState: SeekingState
        get() = currentState.seekingState

    override val bufferingState: BufferingState
        get() = currentState.bufferingState

    override val playerContext: PlayerContext
        get() = castPlayerAdapter.playerContext

    /**
     * Falls back to a new default StreamInformation when the adapter has none, so callers never
     * get null.
     */
    override val streamInformation: StreamInformation
        get() = castPlayerAdapter.streamInfo ?: StreamInformation()

    override val contentURL: String
        get() = castPlayerAdapter.contentURL

    override val playerView: FrameLayout?
        get() = castPlayerAdapter.getPlayerView()

    override val subtitleView: FrameLayout?
        get() = castPlayerAdapter.getSubtitleView()

    override val adPlayerViews: List<FrameLayout>?
        get() = null

    override val captionSettingsSelector: CaptionSettingsSelector
        get() = castPlayerAdapter.getCaptionSettingSelector()

    /**
     * A new default instance is built on each read, so changes made to it are not kept.
     */
    override val playbackProperties: PlaybackProperties
        get() = PlaybackProperties()

    override val rawPlayer: Any?
        get() = null

    override val isPlayingAd: Boolean
        get() = castPlayerAdapter.isPlayingAd

    /**
     * A null assignment leaves the adapter's preferences unchanged; the elvis to Unit only gives
     * the setter expression a Unit result.
     */
    override var preferredAudioMimeTypes: Array<String>?
        get() = playerAdapter.getPreferredMimeTypes(TrackVariantInfo.Type.AUDIO)
        set(value) = value?.let { playerAdapter.setPreferredMimeTypes(TrackVariantInfo.Type.AUDIO, it) } ?: Unit

    override var preferredVideoMimeTypes: Array<String>?
        get() = playerAdapter.getPreferredMimeTypes(TrackVariantInfo.Type.VIDEO)
        set(value) {
            value?.let { playerAdapter.setPreferredMimeTypes(TrackVariantInfo.Type.VIDEO, it) }
        }

    @Deprecated("Deprecated")
    override fun setPreferredPeakBitrateThreshold(type: TrackVariantInfo.Type, peakBitrate: Int) {
        castPlayerAdapter.setPreferredPeakBitrateThreshold(type, peakBitrate)
    }

    override fun setPreferredBitrateThresholds(maxBitrate: Int, minBitrate: Int) {
        castPlayerAdapter.setPreferredBitrateThresholds(maxBitrate, minBitrate)
    }

    override fun setPreferredTrackVariant(type: TrackVariantInfo.Type, variantInfo: TrackVariantInfo) {
        castPlayerAdapter.setPreferredTrackVariant(type, variantInfo)
    }

    override fun activeTrackVariant(type: TrackVariantInfo.Type): TrackVariantInfo {
        return castPlayerAdapter.activeTrackVariant(type)
    }

    override fun availableMimeType(type: TrackVariantInfo.Type): Array<String> {
        return castPlayerAdapter.availableMimeType(type)
    }

    override fun availableTrackVariants(type: TrackVariantInfo.Type): Array<TrackVariantInfo> {
        return castPlayerAdapter.availableTrackVariants(type)
    }

    override val adInsertionType: AdInsertionType?
        get() = null

    /**
     * Walks a snapshot array, so a listener may add or remove listeners inside its callback
     * without disturbing the loop. Cleared references are skipped.
     */
    private fun forEachListener(action: (Player.Listener) -> Unit) {
        for (listener in listeners.toTypedArray()) {
            listener.get()?.let(action)
        }
    }

    /**
     * Dispose of the underlying player adapter and its associated resources.
     */
    fun dispose() {
        castPlayerAdapter.dispose()
    }

    fun loadMedia(castAsset: CastAsset, mediaMetadata: MediaMetadata) {
        castPlayerAdapter.loadMedia(castAsset, mediaMetadata)
    }

    override fun send(
        streamTimelineEvent: StreamTimelineEvent,
        suggestedAction: Action,
        streamTimelineMetadata: StreamTimelineMetadata?
    ) {
        // empty implementation
    }

    override var audioVolume: Float
        get() = castPlayerAdapter.audioVolume
        set(value) { castPlayerAdapter.audioVolume = value }

    override var deviceAudioVolume: Int
        get() = playerAdapter.getDeviceAudioVolume()
        set(value) = playerAdapter.setDeviceAudioVolume(value)

    /**
     * Reports muted only when the volume is exactly 0.0. Unmuting sets 1.0, not the volume that
     * was in use before muting.
     */
    override var audioVolumeMuted: Boolean
        get() = castPlayerAdapter.audioVolume == 0.0F
        set(value) {
            if (value) playerAdapter.audioVolume = 0.0F else playerAdapter.audioVolume = 1.0F
        }

    override val deviceAudioMaxVolume: Int
        /**
         * The getter is declared to throw InterruptedException, which passes on to callers that
         * read this property.
         */
        @Throws(InterruptedException::class)
        get() = playerAdapter.getDeviceAudioMaxVolume()

    override var playbackRateFactor: Float
        get() = castPlayerAdapter.getPlaybackRate()
        set(value) = castPlayerAdapter.setPlaybackRate(value)

    override fun play() = castPlayerAdapter.play()

    override fun pause() = castPlayerAdapter.pause()

    override fun load() = castPlayerAdapter.load()

    override fun stop() = castPlayerAdapter.stop()

    override fun seek(seekPoint: Long, seekPreference: SeekPreference?) {
        // For VOD the caller's seek point is in content time. The cast adapter wants stream time,
        // so the duration of ad breaks before the target is added. Example: seek to 60000 with a
        // 30000 ms break at 30000 sends 90000.
        val timeMs = if (!isLive) {
            // A copy of the timeline is passed so the conversion sees a fixed list of ads.
            contentToStreamTimeMs(seekPoint, adBreaks.toList())
        } else {
            seekPoint
        }

        // The preference does not change the seek; it only produces a warning.
        if (seekPreference != null) {
            logger.warn { "SeekPreferences are not applicable for casting." }
        }

        castPlayerAdapter.seek(timeMs)
    }

    override fun seekForward() = castPlayerAdapter.seekForward()

    override fun seekBack() = castPlayerAdapter.seekBack()

    override fun seekToLiveEdge() = castPlayerAdapter.seekToLiveEdge()

    /**
     * The adapter is disposed before the error reaches the listeners. Only Player.Listener
     * instances get onError; auxiliary listeners are not called.
     */
    override fun abort(error: Error) {
        dispose()

        forEachListener {
            it.onError(error)
        }
    }

    /**
     * Duplicates are found by equals against live references only, so a listener whose old
     * reference was cleared can be added again.
     */
    override fun addListener(listener: Player.Listener) {
        if (!isPlayerListenerRegistered(listener)) {
            listeners.add(WeakReference(listener))
        }
    }

    /**
     * Besides the given listener, any reference already cleared is collected and removed in the
     * same pass.
     */
    override fun removeListener(listener: Player.Listener) {
        val deadReferences = mutableListOf<WeakReference<Player.Listener>>()
        for (listenerReference in listeners) {
            if (listenerReference.get() == null || listenerReference.get() == listener) {
                deadReferences.add(listenerReference)
            }
        }
        listeners.removeAll(deadReferences)
    }

    override fun addAuxiliaryListener(listener: Player.AuxiliaryListener) {
        if (!isAuxiliaryPlayerListenerRegistered(listener)) {
            auxiliaryListeners.add(WeakReference(listener))
        }
    }

    override fun removeAuxiliaryListener(listener: Player.AuxiliaryListener) {
        val deadReferences = mutableListOf<WeakReference<Player.AuxiliaryListener>>()
        for (listenerReference in auxiliaryListeners) {
            if (listenerReference.get() == null || listenerReference.get() == listener) {
                deadReferences.add(listenerReference)
            }
        }
        auxiliaryListeners.removeAll(deadReferences)
    }

    override val isLive: Boolean
        get() = castPlayerAdapter.isLive

    /**
     * For VOD, the ad time already played is subtracted and the result is clamped at 0. Before the
     * first progress event, the unset value matches no ad, so nothing is subtracted and the result
     * clamps to 0. Live streams return the raw value.
     */
    override val currentTimeInWindowMs: Long
        get() { return if (!isLive) {
            val adsDuration = advertBreakDurationsPriorTo(timeInWindowMs, adBreaks.toList())
            val position = timeInWindowMs - adsDuration

            if (position < 0L) 0 else position
        } else {
            timeInWindowMs
        }
    }

    override val currentOffsetFromLiveEdgeMs: Long
        get() = offsetFromLiveEdgeMs

    override val currentEpochTimeMs: Long
        get() = epochTimeMs

    /**
     * For VOD the whole session ad total is removed, not just the ads already passed. Example: a
     * 120000 ms window with 30000 ms of ads gives 90000.
     */
    override val currentWindowDurationMs: Long
        get() { return if (!isLive) {
            return windowDurationMs - vodSessionAdsDuration
        } else {
            windowDurationMs
        }
    }

    /**
     * The payload type depends on the message: a Map for single ad and ad-break events, a List of
     * maps for AD_BREAKS, and an Error for AD_ERROR. A payload of another type throws
     * ClassCastException. Message names not listed here are ignored.
     */
    internal fun handleReceiverMessagesForPlayback(messageName: MessageName, messagePayload: Any? = null) {
        when (messageName) {
            MessageName.AD_START -> {
                // The nullable cast keeps a null payload as null, which skips notification. A
                // payload that is not a Map throws.
                val adInfo = (messagePayload as Map<*, *>?)?.toAdInfo()
                if (adInfo != null) {
                    logger.debug { "Ad Started: $adInfo" }
                    adEventListener?.onAdStart(adInfo)
                    forEachAdListener { it.onAdStart(adInfo) }
                }
            }
            MessageName.AD_END -> {
                val adInfo = (messagePayload as Map<*, *>?)?.toAdInfo()
                if (adInfo != null) {
                    logger.debug { "Ad Ended: $adInfo" }
                    adEventListener?.onAdEnd(adInfo)
                    forEachAdListener { it.onAdEnd(adInfo) }
                }
            }
            MessageName.AD_PROGRESS_UPDATE -> {
                val adProgressInfo = (messagePayload as Map<*, *>?)?.toAdProgressInfo()
                if (adProgressInfo != null) {
                    logger.debug { "Ad Progress Update: $adProgressInfo" }
                    adEventListener?.onAdPlaybackProgress(adProgressInfo)
                    forEachAdListener { it.onAdPlaybackProgress(adProgressInfo) }
                }
            }
            // Unlike the ad events, a null payload still notifies the listeners, with a null
            // adBreakInfo.
            MessageName.AD_BREAK_START -> {
                val adBreakInfo = (messagePayload as Map<*, *>?)?.toAdBreakInfo()
                logger.debug { "Ad Break Started: $adBreakInfo" }
                adEventListener?.onAdBreakStart(adBreakInfo)
                forEachAdListener { it.onAdBreakStart(adBreakInfo) }
            }
            MessageName.AD_BREAK_END -> {
                val adBreakInfo = (messagePayload as Map<*, *>?)?.toAdBreakInfo()
                logger.debug { "Ad Break Ended: $adBreakInfo" }
                adEventListener?.onAdBreakEnd(adBreakInfo)
                forEachAdListener { it.onAdBreakEnd(adBreakInfo) }
            }
            // A non-null payload must be a List whose every element is a Map; otherwise the cast
            // throws before anything is appended.
            MessageName.AD_BREAKS -> {
                if (messagePayload != null) {
                    val list = messagePayload as List<*>
                    val adInfo = list.toAdInfo()
                    // Each ad both extends the timeline and increases the session ad total, so the
                    // two stay consistent.
                    adInfo.forEach {
                        adBreaks.add(it)
                        vodSessionAdsDuration += it.durationMs.toLong()
                    }
                    logger.debug { "Ad Breaks: $adInfo" }
                }
            }
            MessageName.AD_ERROR -> {
                // The payload must be a non-null Error; a null payload throws NullPointerException
                // before any listener is called.
                adEventListener?.onAdError(messagePayload!! as Error)
                forEachAdListener { it.onAdError(messagePayload!! as Error) }
            }
            else -> {
            }
        }
    }

    /**
     * Listeners are called on every call, even when the new triple equals the current state.
     */
    private fun setPlayerState(playbackState: PlaybackState, bufferingState: BufferingState, seekingState: SeekingState) {
        val playerStateInfo = PlayerStateInfo(playbackState, bufferingState, seekingState)

        // currentState is replaced before listeners are notified, so reading playbackState inside
        // onStateChange returns the new state.
        this.currentState = playerStateInfo

        forEachListener {
            it.onStateChange(playbackState, bufferingState, seekingState)
        }
    }

    /**
     * Compares only live references, so a cleared reference never counts as a match.
     */
    private fun isPlayerListenerRegistered(listener: Player.Listener): Boolean {
        for (listenerReference in listeners) {
            if (listenerReference.get() != null && listenerReference.get() == listener) {
                return true
            }
        }

        return false
    }

    private fun isAuxiliaryPlayerListenerRegistered(listener: Player.AuxiliaryListener): Boolean {
        for (listenerReference in auxiliaryListeners) {
            if (listenerReference.get() != null && listenerReference.get() == listener) {
                return true
            }
        }

        return false
    }

    /**
     * Receives callbacks from the adapter. It must be initialized before castPlayerAdapter, which
     * takes it as a constructor argument.
     */
    private val playerAdapterListener = object : CastPlayerAdapter.RemoteMediaEventListener {
        override fun onEvent(
            event: Int,
            lArg1: Long,
            lArg2: Long,
            lArg3: Long,
            sArg1: String,
            sArg2: String
        ) {
            // Codes not listed below return early, leaving the state unchanged.
            logger.trace { "Event type: $event" }
            // player event codes mapped to the resulting player state
            val (playbackState, bufferingState, seekingState) =
                when (event) {
                    101, 110 -> Triple(
                        PlaybackState.IDLE,
                        BufferingState.INACTIVE,
                        SeekingState.INACTIVE
                    )
                    102 -> Triple(
                        PlaybackState.LOADED,
                        BufferingState.INACTIVE,
                        SeekingState.INACTIVE
                    )
                    103, 107, 109 -> Triple(
                        PlaybackState.STARTED,
                        BufferingState.INACTIVE,
                        SeekingState.INACTIVE
                    )
                    // Progress event. lArg1 is the position, lArg2 the window length and lArg3 the
                    // epoch time, all including ad time. For VOD, ad time before the position is
                    // subtracted and the result is clamped at 0; the length loses the whole
                    // session ad total. Example: lArg1 = 90000 with one 30000 ms break before it
                    // gives 60000. The stored times are written before the listener loop, so
                    // they are updated even when no listener is alive.
                    104 -> {
                        this@CastPlayer.timeInWindowMs = lArg1
                        this@CastPlayer.windowDurationMs = lArg2
                        this@CastPlayer.epochTimeMs = lArg3
                        forEachListener {
                            // Recomputed for each listener from a fresh copy of the timeline;
                            // every listener gets the same value unless the timeline changes
                            // during the loop.
                            val adsDuration = advertBreakDurationsPriorTo(lArg1, adBreaks.toList())
                            val resolvedCurrentTimeMs = lArg1 - adsDuration
                            val timeInWindowMs = if (resolvedCurrentTimeMs < 0L) 0L else resolvedCurrentTimeMs

                            it.onProgressUpdate(timeInWindowMs, lArg2 - vodSessionAdsDuration)
                        }
                        // Returns before setPlayerState, so progress events never change the
                        // playback, buffering or seeking state.
                        return
                    }
                    105 -> Triple(
                        PlaybackState.STOPPING,
                        BufferingState.INACTIVE,
                        SeekingState.INACTIVE
                    )
                    106 -> Triple(
                        PlaybackState.STARTED,
                        BufferingState.ACTIVE,
                        SeekingState.INACTIVE
                    )
                    108 -> Triple(
                        PlaybackState.STARTED,
                        BufferingState.INACTIVE,
                        SeekingState.ACTIVE
                    )
                    else -> return
                }

            setPlayerState(playbackState, bufferingState, seekingState)
        }

        override fun onRemoteMediaEvent(
            event: Int,
            lArg1: Long,
            lArg2: Long,
            lArg3: Long,
            sArg1: String,
            sArg2: String
        ) {
            // Seeking is always reported as INACTIVE for remote media events.
            logger.trace { "Remote event: $event" }
            // remote media event codes mapped to the resulting player state
            val (playbackState, bufferingState) =
                when (event) {
                    1, 6 -> Pair(PlaybackState.STARTED, BufferingState.INACTIVE)
                    2 -> Pair(PlaybackState.PAUSED, BufferingState.INACTIVE)
                    3 -> {
                        // The state is set to IDLE first, so listeners already see IDLE when
                        // onStreamEnded is called.
                        setPlayerState(PlaybackState.IDLE, BufferingState.INACTIVE, SeekingState.INACTIVE)
                        forEachListener {
                            it.onStreamEnded()
                        }
                        return
                    }
                    4 -> Pair(PlaybackState.IDLE, BufferingState.INACTIVE)
                    5 -> Pair(PlaybackState.STARTED, BufferingState.ACTIVE)
                    7 -> Pair(PlaybackState.LOADING, BufferingState.INACTIVE)
                    else -> return
                }

            setPlayerState(playbackState, bufferingState, SeekingState.INACTIVE)
        }

        // Errors from the adapter are only forwarded; unlike abort, the adapter is not disposed.
        override fun onError(error: Error) {
            forEachListener {
                it.onError(error)
            }
        }
    }

    /**
     * Property initializers run in declaration order, so this line must stay below
     * playerAdapterListener. The adapter would otherwise receive the listener before it is
     * assigned.
     */
    private var castPlayerAdapter = CastPlayerAdapter(currentCastSession, playerAdapterListener, logger)
}

/**
 * Numeric fields arrive as Double and are cast as Double; sequence is truncated to Int. A missing
 * key or a value of the wrong type throws. The nested adBreakInfo map is required.
 */
private fun Map<*, *>.toAdInfo(): AdInfo = AdInfo(
    adID = this["adID"] as String,
    sequence = (this["sequence"] as Double).toInt(),
    adStartTimeOffsetMs = this["adStartTimeOffsetMs"] as Double,
    remainingTimeMs = this["remainingTimeMs"] as Double,
    durationMs = this["durationMs"] as Double,
    isSkippable = this["isSkippable"] as Boolean,
    skipOffsetMs = this["skipOffsetMs"] as Double,
    isFiller = this["isFiller"] as Boolean,
    adBreakInfo = (this["adBreakInfo"] as Map<*, *>).toAdBreakInfo()
)

/**
 * Every element must be a Map, or the cast throws and no list is produced.
 */
private fun List<*>.toAdInfo(): List<AdInfo> = map { (it as Map<*, *>).toAdInfo() }

/**
 * Sums the ad time the playhead has already passed: whole ads ending at or before positionMs, plus the
 * elapsed part of the ad it is inside. Ads at 0–10000 and 30000–45000 with position 35000 give
 * 10000 + 5000 = 15000.
 */
fun advertBreakDurationsPriorTo(positionMs: Long, timeline: List<AdInfo>) =
    timeline.sumOf {
        var total = 0.0
        // The two checks never both match one ad, because a finished ad ends at or before the
        // position while an ad in progress ends after it. No ad is counted twice.
        if (it.adStartTimeOffsetMs + it.durationMs <= positionMs) {
            total += it.durationMs
        }
        if (isInAdvertBreak(positionMs, it)) {
            total += positionMs - it.adStartTimeOffsetMs
        }
        // The sum is kept as a Double and truncated to Long only once, at the end.
        total
    }.toLong()

/**
 * Maps a content time to stream time by adding every ad that starts at or before the running
 * stream position.
 */
private fun contentToStreamTimeMs(contentMs: Long, timeline: List<AdInfo>): Long {
    var streamMs = contentMs.toDouble()
    timeline.sortedBy { it.adStartTimeOffsetMs }.forEach {
        if (it.adStartTimeOffsetMs <= streamMs) streamMs += it.durationMs
    }
    return streamMs.toLong()
}

/**
 * The range is half-open: the start offset is inside the ad, but the end is not. Example: an ad at
 * 30000 lasting 15000 contains 30000 but not 45000.
 */
fun isInAdvertBreak(playheadMs: Long, adBreak: AdInfo) =
    adBreak.adStartTimeOffsetMs <= playheadMs && playheadMs < adBreak.adStartTimeOffsetMs + adBreak.durationMs

/**
 * A missing key or a value of the wrong type throws. Counts and positions arrive as Double and are
 * truncated to Int.
 */
internal fun Map<*, *>.toAdBreakInfo() : AdBreakInfo = AdBreakInfo(
    adBreakID = this["adBreakID"] as String,
    contentTimePosition = (this["contentTimePosition"] as String).toAdContentTimePosition(),
    adSequencePosition = (this["adSequencePosition"] as Double).toInt(),
    adBreakStartTimeOffsetMs = this["adBreakStartTimeOffsetMs"] as Double,
    remainingTimeMs = this["remainingTimeMs"] as Double,
    durationMs = this["durationMs"] as Double,
    totalAds = (this["totalAds"] as Double).toInt(),
    adBreakIndex = (this["adBreakIndex"] as Double).toInt()
)

/**
 * Matching is exact and case-sensitive; any other string, such as "Preroll", maps to UNKNOWN.
 */
private fun String.toAdContentTimePosition(): AdContentTimePosition =
    when (this) {
        "preroll" -> AdContentTimePosition.PREROLL
        "midroll" -> AdContentTimePosition.MIDROLL
        "postroll" -> AdContentTimePosition.POSTROLL
        else -> AdContentTimePosition.UNKNOWN
    }

/**
 * Built from the nested "adInfo" map and the "progress" value. The series duration and count come
 * from the ad's break, the index from the ad's sequence, and the position is progress truncated to
 * Long.
 */
internal fun Map<*, *>.toAdProgressInfo(): AdProgressInfo =
    (this["adInfo"] as Map<*, *>).toAdInfo().let {
        val adSeriesDuration = it.adBreakInfo?.durationMs?.toLong() ?: 0L
        val adSeriesCount = it.adBreakInfo?.totalAds ?: 0
        val adSeriesIndex = it.sequence
        val adDuration = it.durationMs.toLong()
        val adPosition = (this["progress"] as Double).toLong()
        AdProgressInfo(
            adSeriesDuration,
            adSeriesCount,
            adSeriesIndex,
            adDuration,
            adPosition
        )
    }

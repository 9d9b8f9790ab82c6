/*
 * Converts between the player's stream playhead, which includes stitched ad breaks, and the
 * content position that callers see, and routes seeks, interruptions and ad break ends through
 * rule handlers chosen from an AdPlaybackPolicy. setAdHandlingContext stores the breaks and builds
 * the timeline totals and the start-position lookup that the conversions read; until it runs,
 * adBreaks is empty and the conversions change nothing apart from clamping. resolveSeekIntent
 * keeps its autoseek, fast-forward or rewind handler in policyRuleHandler, and writes to
 * adTrackingEvent record watched breaks and whether ads are playing. An inner proxy rewrites
 * player progress into content time and relays every callback to listeners added with
 * addPlayerListener, while app background and foreground events drive the interrupt rule for an
 * active break.
 */
package com.ixletor.vstb7.player.ad.cuepoint.policy

import android.widget.FrameLayout
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.player.PlaybackPolicyHandler
import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.ad.AdBreakInfo
import com.ixletor.vstb7.player.ad.AdContentTimePosition
import com.ixletor.vstb7.player.ad.AdInfo
import com.ixletor.vstb7.player.ad.AdPlaybackPolicy
import com.ixletor.vstb7.player.ad.AdTrackingEvent
import com.ixletor.vstb7.player.ad.ContentTimeline
import com.ixletor.vstb7.player.ad.cuepoint.defaultLogger
import com.ixletor.vstb7.player.ad.cuepoint.policy.autoseek.AutoseekPolicyRuleHandler
import com.ixletor.vstb7.player.ad.cuepoint.policy.ffwseek.FastForwardPolicyRuleHandler
import com.ixletor.vstb7.player.ad.cuepoint.policy.interrupt.InterruptPolicyRuleHandler
import com.ixletor.vstb7.player.ad.cuepoint.policy.repeat.RepeatPolicyRuleHandler
import com.ixletor.vstb7.player.ad.cuepoint.policy.rwseek.RewindPolicyRuleHandler
import com.ixletor.vstb7.player.ad.util.findMidrollAdBreaksAfter
import com.ixletor.vstb7.player.ad.util.getAdBreaksContentToStreamStartPositionMapping
import com.ixletor.vstb7.player.event.Action
import com.ixletor.vstb7.player.event.StreamTimelineEvent
import com.ixletor.vstb7.player.event.StreamTimelineMetadata
import com.ixletor.vstb7.player.info.playback.PlaybackRecoveryStatus
import com.ixletor.vstb7.player.model.BufferingState
import com.ixletor.vstb7.player.model.PlaybackState
import com.ixletor.vstb7.player.model.PlayerAction
import com.ixletor.vstb7.player.model.SeekPreference
import com.ixletor.vstb7.player.model.SeekingState
import com.ixletor.vstb7.player.model.TrackVariantInfo
import com.ixletor.vstb7.player.model.VideoSize
import com.ixletor.vstb7.util.AppLifecycleEventCallback
import com.ixletor.vstb7.util.AppProcessLifecycleObserver
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * Construction registers the app lifecycle callback, which is unregistered only when the player
 * reports STOPPING. player and adPlaybackPolicy are read on every call, so reassigning them
 * changes later seek and progress handling.
 */
internal class DefaultAdCuePointPlaybackPolicyHandler(override var player: Player,
                                                      override var adPlaybackPolicy: AdPlaybackPolicy): PlaybackPolicyHandler {
    override val contentDuration: Long
        get() {
            // The preroll, midroll and postroll totals are all subtracted. With no timeline,
            // nothing is subtracted.
            val timelineOffset = contentTimeline?.let {
                it.timeOffsetBeforeContentStartMs + it.timeOffsetInContentMs +
                        it.timeOffsetAfterContentEndMs
            } ?: 0L

            // For example, a 700000 ms window with 30000 ms preroll, 60000 ms midroll and 30000 ms
            // postroll totals gives 580000.
            return (player.currentWindowDurationMs - timelineOffset)
        }

    /**
     * Subtracts the full duration of each break whose end on the stream timeline is at or before
     * the playhead. A break that the playhead is still inside contributes nothing. For example, if
     * the lookup maps a 30000 ms break to stream start 90000 and an earlier 30000 ms preroll to 0,
     * a playhead of 100000 subtracts only the preroll and returns 70000.
     */
    override fun getContentPositionForPlayhead(playheadMs: Long): Long {
        val totalReducedMs = adBreaks.sumOf {
            // The lookup is keyed by the break's Double start offset. A missing key is logged, and
            // the raw offset is used instead.
            val adjustedAdBreakStartTimeMs = playheadPositionAdjustmentLookup[it.adBreakStartTimeOffsetMs]

            if (adjustedAdBreakStartTimeMs == null) {
                defaultLogger.error {
                    "adBreak.adBreakStartTimeOffsetMs is null at ${it.adBreakStartTimeOffsetMs} "
                }
            }

            if (playheadMs >= (adjustedAdBreakStartTimeMs ?: it.adBreakStartTimeOffsetMs) + it.durationMs) {
                it.durationMs.toLong()
            } else {
                0L
            }
        }
        val contentTimeMs = playheadMs - totalReducedMs
        // Negative results are clamped to 0.
        return if (contentTimeMs < 0L) 0L else contentTimeMs
    }

    /**
     * Only a weak reference is kept, so the getter returns null once the listener is collected;
     * the caller must hold its own strong reference.
     */
    override var listener: PlaybackPolicyHandler.Listener?
        get() = internalListener?.get()
        set(value) {
        internalListener = WeakReference(value)
    }

    /**
     * Adds the duration of every break whose raw start offset is at or before the content
     * position, without consulting the lookup. With 30000 ms breaks at 0 and 60000, position 70000
     * gives 130000 and position 50000 gives 80000.
     */
    override fun getPlayheadForContentPosition(positionMs: Long): Long {
        var adjustedPositionMs = positionMs
        adBreaks.forEach {
            if (positionMs >= it.adBreakStartTimeOffsetMs) {
                adjustedPositionMs += it.durationMs.toLong()
            }
        }
        return adjustedPositionMs
    }

    /**
     * Does nothing without an active break. Otherwise it replaces any earlier interrupt handler
     * with one that records the break and the current playhead, and onAppForeground applies it
     * later.
     */
    override fun playbackInterrupted() {
        activeAdBreak?.let {
            interruptPolicyRuleHandler = InterruptPolicyRuleHandler(player, adBreaks, seekPreference).also { handler ->
                handler.activeAdBreak = it
                handler.interruptPlayheadPositionMs = player.currentTimeInWindowMs
            }
        }
    }

    /**
     * The preference is stored so that a later playbackInterrupted passes it to the interrupt
     * handler. The target is converted to a playhead before any branch is chosen.
     */
    override fun resolveSeekIntent(positionMs: Long, seekPreference: SeekPreference?) {
        this.seekPreference = seekPreference

        val playheadPositionMs = getPlayheadForContentPosition(positionMs)

        policyRuleHandler = when {
            (player.playbackProperties.initialStartTimeMs) > 0L -> {
                AutoseekPolicyRuleHandler(player, adBreaks, seekPreference, adPlaybackPolicy.fastForwardRule)
                    .also { it.handlePolicyRule(adPlaybackPolicy.autoSeekRule, playheadPositionMs) }
            }

            ((player.playbackState == PlaybackState.STARTED) || (player.playbackState == PlaybackState.PAUSED)
                    || (player.playbackState == PlaybackState.LOADED)) -> {

                // A target equal to the current playhead counts as a rewind. A position of -1 is
                // neither kind of seek and reaches the direct seek below.
                val isValidFastForwardSeek = positionMs != -1L && playheadPositionMs > player.currentTimeInWindowMs
                val isValidRewindSeek = positionMs != -1L && !isValidFastForwardSeek

                // Lazy, so the filter runs only when repeatRule is 501 and the list is passed on.
                val midrollWatchedAdBreaks by lazy {
                    watchedAdBreaks.filter { it.contentTimePosition == AdContentTimePosition.MIDROLL }
                }

                when {
                    isValidFastForwardSeek -> {

                        FastForwardPolicyRuleHandler(player,
                            adBreaks,
                            seekPreference,
                            if (adPlaybackPolicy.repeatRule != 501) emptyList()
                            else midrollWatchedAdBreaks).also {

                            // The rule is applied before the initial seek, and both use the same
                            // target playhead.
                            it.handlePolicyRule(adPlaybackPolicy.fastForwardRule, playheadPositionMs)
                            it.handleInitialSeek(playheadPositionMs)
                        }
                    }

                    isValidRewindSeek -> {
                        // The helper's result, computed from the current and target playheads, is
                        // handed to the rewind handler as its skipped breaks.
                        val skippedAdBreaks = findMidrollAdBreaksAfter(player.currentTimeInWindowMs,
                            playheadPositionMs, adBreaks)

                        RewindPolicyRuleHandler(player,
                            adBreaks,
                            seekPreference,
                            skippedAdBreaks,
                            if (adPlaybackPolicy.repeatRule != 501) emptyList() else midrollWatchedAdBreaks).also {

                            it.handlePolicyRule(adPlaybackPolicy.rewindRule, playheadPositionMs)
                            it.handleInitialSeek(playheadPositionMs)
                        }
                    }

                    else -> {
                        // This returns before the assignment, so policyRuleHandler keeps its
                        // previous handler. Seeks in any state not listed above return without
                        // seeking.
                        player.seek(playheadPositionMs, seekPreference)
                        return
                    }
                }
            }

            else -> return
        }
    }

    /**
     * Replaces the break list and timeline, and creates a new repeat handler. putAll merges into
     * the lookup, so entries from earlier calls stay unless the same key is written again.
     */
    override fun setAdHandlingContext(adBreaks: List<AdBreakInfo>) {
        this.adBreaks = adBreaks
        contentTimeline = buildSessionTimeline()

        playheadPositionAdjustmentLookup.putAll(getAdBreaksContentToStreamStartPositionMapping(adBreaks))
        repeatPolicyRuleHandler = RepeatPolicyRuleHandler(player, adBreaks)
    }

    /**
     * Only the list is replaced; the timeline, lookup and repeat handler keep their earlier
     * values.
     */
    internal fun setAutoSeekHandlingContext(adBreaks: List<AdBreakInfo>) {
        this.adBreaks = adBreaks
    }

    /**
     * The flow has no replay, so a collector receives only lists emitted after it subscribes.
     */
    fun unwatchedAdsCuePointsFlow(): SharedFlow<List<Long>> {
       return  innerUnwatchedAdsCuePointsFlow
    }

    /**
     * Sums break durations by position, and breaks with any other position are left out. For
     * example, a 15000 ms preroll and two 30000 ms midrolls give (15000, 60000, 0).
     */
    private fun buildSessionTimeline(): ContentTimeline {
        var timeInContent = 0L
        var timeBeforeContentStart = 0L
        var timeAfterContentEnd = 0L

        for (adBreak in adBreaks) {
            when (adBreak.contentTimePosition) {
                AdContentTimePosition.PREROLL -> timeBeforeContentStart += adBreak.durationMs.toLong()
                AdContentTimePosition.MIDROLL -> timeInContent += adBreak.durationMs.toLong()
                AdContentTimePosition.POSTROLL -> timeAfterContentEnd += adBreak.durationMs.toLong()
                else -> {
                }
            }
        }

        return ContentTimeline(timeBeforeContentStart, timeInContent, timeAfterContentEnd)
    }

    /**
     * Returns -1 when there is no active ad or no skip offset; otherwise it returns the offset
     * truncated to whole seconds, so 5500 ms gives 5.
     */
    private fun canSkip(): Int {
        activeAd ?: return -1
        activeAd?.skipOffsetMs ?: return -1
        return activeAd?.skipOffsetMs?.let { skipOffsetMs ->
            TimeUnit.MILLISECONDS.toSeconds(skipOffsetMs.toLong()).toInt() }
            ?: -1
    }

    /**
     * A null isSkippable passes this check; only an explicit false stops it. The listener is told
     * only when the skip offset is above 0.
     */
    private fun handleAdSkipping() {
        activeAd ?: return
        if(activeAd?.isSkippable == false) {
            return
        }

        val skipOffsetMsValue = activeAd?.skipOffsetMs ?: -1.0

        if (skipOffsetMsValue > 0) {
            val canSkip = canSkip()
            if(canSkip != Int.MIN_VALUE) {
                listener?.onAdSkipAllowed(canSkip)
            }
        }
    }

    /**
     * Cue points are the breaks' start offsets as Long, and the repeat handler decides which are
     * unwatched. Nothing is emitted before setAdHandlingContext creates that handler. The emit is
     * launched on the IO dispatcher and not awaited.
     */
    private fun handleUnwatchedAds() {
        val adBreakCuePoints = adBreaks.map {
            it.adBreakStartTimeOffsetMs.toLong()
        }.toList()
        val watchedAdBreakCuePoints = watchedAdBreaks.map {
            it.adBreakStartTimeOffsetMs.toLong()
        }.toList()
        val unwatchedAdBreaksCuePoints =
            repeatPolicyRuleHandler?.getUnwatchedCuePoints(adBreakCuePoints, watchedAdBreakCuePoints)
        unwatchedAdBreaksCuePoints?.let {
            CoroutineScope(Dispatchers.IO).launch {
                innerUnwatchedAdsCuePointsFlow.emit(it)
            }
        }
    }

    private fun maybeUpdateWatchedAdBreaksOnRewind(rewindRule: Int, watchedAdBreakCandidates: List<AdBreakInfo>) {
        if (watchedAdBreakCandidates.isNotEmpty()) {
            when (rewindRule) {
                201 -> {
                    watchedAdBreakCandidates.subList(1, watchedAdBreakCandidates.lastIndex).forEach {
                        if (!watchedAdBreaks.contains(it)) watchedAdBreaks.add(it)
                    }
                }

                202 -> {
                    watchedAdBreakCandidates.subList(0, watchedAdBreakCandidates.lastIndex - 1).forEach {
                        if (!watchedAdBreaks.contains(it)) watchedAdBreaks.add(it)
                    }
                }

                203 -> {
                    watchedAdBreakCandidates.forEach {
                        if (!watchedAdBreaks.contains(it)) watchedAdBreaks.add(it)
                    }
                }
            }

            if (watchedAdBreaks.size > 1) {
                watchedAdBreaks.sortBy { it.adBreakStartTimeOffsetMs }
            }
        }
    }

    private var adBreaks: List<AdBreakInfo> = emptyList()
    /**
     * A break is appended on every AD_BREAK_STARTED_EVENT that has an active break, and this list
     * feeds the midroll lists given to the seek handlers and the cue point calculation.
     */
    private val watchedAdBreaks = mutableListOf<AdBreakInfo>()
    private val playheadPositionAdjustmentLookup = mutableMapOf<Double, Double>()

    /**
     * With SupervisorJob, a failing listener coroutine does not cancel the scope or its other
     * children.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    private var seekPreference: SeekPreference? = null
    private var internalListener: WeakReference<PlaybackPolicyHandler.Listener>? = null

    private var currentAdContentTimePosition: AdContentTimePosition? = null

    private val innerUnwatchedAdsCuePointsFlow = MutableSharedFlow<List<Long>>()

    private val appLifecycleEventCallback = object : AppLifecycleEventCallback {
        override fun onAppBackground() {
            defaultLogger.trace { "onAppBackground" }
            activeAdBreak?.let {
                playbackInterrupted()
            }
        }

        override fun onAppForeground() {
            defaultLogger.trace {
                "onAppForeground"
            }

            activeAdBreak?.let {
                // The interrupt rule is applied with -1 as the playhead, and only if a handler was
                // created by an earlier interruption.
                interruptPolicyRuleHandler?.handlePolicyRule(adPlaybackPolicy.interruptRule, -1L)
            }
        }
    }

    /**
     * Set from the seeking state in onStateChange. While true, progress is forwarded without
     * applying the repeat rule.
     */
    private var isSeekingInProgress = false
    /**
     * True from a break's start event to its end event; progress updates are dropped while it is
     * set.
     */
    private var isPlayingAds = false

    /**
     * Set from outside this class, and read when tracking events arrive and on interruptions.
     */
    var activeAd: AdInfo? = null
    var activeAdBreak: AdBreakInfo? = null
    override var adTrackingEvent = AdTrackingEvent.AD_UNKNOWN_EVENT
        set(value) {
        // The field is stored first, so the handlers below see the new event.
        field = value

        when (value) {
            AdTrackingEvent.AD_BREAK_STARTED_EVENT -> {
                isPlayingAds = true
                activeAdBreak?.apply {
                    currentAdContentTimePosition = contentTimePosition
                    watchedAdBreaks.add(this)
                }
            }

            AdTrackingEvent.AD_BREAK_ENDED_EVENT -> {
                activeAdBreak?.apply {
                    // Only midroll breaks are reported to the repeat handler.
                    if (contentTimePosition == AdContentTimePosition.MIDROLL) repeatPolicyRuleHandler?.updateWatchedMidrollAdBreaks(this)
                }
                isPlayingAds = false
                currentAdContentTimePosition = null
                // When a break ends, a seek held by the current rule handler may run, and then the
                // unwatched cue points are recomputed and emitted.
                policyRuleHandler?.maybeProcessNextPlayerSeek()
                handleUnwatchedAds()
            }

            AdTrackingEvent.AD_STARTED_EVENT -> handleAdSkipping()
            else -> {}
        }
    }

    private val playerListeners: MutableList<Player.Listener> = mutableListOf()

    internal var policyRuleHandler: PolicyRuleHandler? = null

    private val playerListenerProxy = PlayerListenerProxy()
    private var repeatPolicyRuleHandler: RepeatPolicyRuleHandler? = null
    private var contentTimeline: ContentTimeline? = null

    private var isPlayerListenerProxyRegistered = false
    private var interruptPolicyRuleHandler: InterruptPolicyRuleHandler? = null

    fun addPlayerListener(listener: Player.Listener) {
        // The proxy is registered with the player on the first add only. Removing every listener
        // does not unregister it.
        playerListeners.add(listener)

        if (isPlayerListenerProxyRegistered == false) {
            player.addListener(playerListenerProxy)
            isPlayerListenerProxyRegistered = true
        }
    }

    fun removePlayerListener(listener: Player.Listener) {
        playerListeners.remove(listener)
    }

    init {
        AppProcessLifecycleObserver.registerAppLifecycleEventCallback(appLifecycleEventCallback)
    }

    inner class PlayerListenerProxy: Player.Listener {
        // Delivers each callback to a snapshot of the registered listeners on the main-thread scope
        private fun forEachPlayerListener(action: (Player.Listener) -> Unit) {
            // Dispatch runs over a snapshot, so listeners added or removed during a round do not
            // affect it. Each call runs in its own main-dispatcher coroutine, so delivery happens
            // later, not inside this callback.
            playerListeners.toList().forEach {
                coroutineScope.launch {
                    action(it)
                }
            }
        }

        override fun onActiveTrackVariantChanged(variantInfo: TrackVariantInfo) {
            forEachPlayerListener { it.onActiveTrackVariantChanged(variantInfo) }
        }

        override fun onAudioVolumeChanged(volume: Float) {
            forEachPlayerListener { it.onAudioVolumeChanged(volume) }
        }

        override fun onError(error: Error) {
            forEachPlayerListener { it.onError(error) }
        }

        override fun onEventReceived(streamTimelineEvent: StreamTimelineEvent, suggestedAction: Action, streamTimelineMetadata: StreamTimelineMetadata?) {
            forEachPlayerListener { it.onEventReceived(streamTimelineEvent, suggestedAction, streamTimelineMetadata)  }
        }

        override fun onPlaybackRecoveryStatus(recoveryStatus: PlaybackRecoveryStatus) {
            forEachPlayerListener { it.onPlaybackRecoveryStatus(recoveryStatus) }
        }

        override fun onPlayerAction(playerAction: PlayerAction) {
            forEachPlayerListener { it.onPlayerAction(playerAction) }
        }

        override fun onPlayerViewAvailable(playerView: FrameLayout) {
            forEachPlayerListener { it.onPlayerViewAvailable(playerView) }
        }

        override fun onProgressUpdate(currentTimeInWindowMs: Long, currentWindowDurationMs: Long) {
            var currentWindowDurationMs = currentWindowDurationMs
            // Report the duration without the ad breaks
            contentTimeline?.let {
                val timelineOffset = it.timeOffsetBeforeContentStartMs + it.timeOffsetInContentMs +
                        it.timeOffsetAfterContentEndMs

                // For example, a 700000 ms window with 120000 ms of breaks is reported as 580000.
                currentWindowDurationMs -= timelineOffset
            }

            // During a seek, progress is forwarded at once. During an ad break, nothing is
            // forwarded. Otherwise the repeat rule runs unless repeatRule is 501 and the current
            // handler reports that it processed a pending seek, and in every case the content
            // position is forwarded afterwards.
            if (isSeekingInProgress == false) {
                if (isPlayingAds) {
                    return
                }

                if (policyRuleHandler?.let { policyRuleHandler ->
                    adPlaybackPolicy.repeatRule == 501 && policyRuleHandler.maybeProcessNextPlayerSeek(currentTimeInWindowMs) == true
                } != true) {
                    repeatPolicyRuleHandler?.let {
                        // The repeat rule is evaluated against a playhead 1000 ms ahead of the
                        // reported one, and then any seek it queued is processed.
                        it.handlePolicyRule(adPlaybackPolicy.repeatRule, (1000L + currentTimeInWindowMs))
                        it.maybeProcessNextPlayerSeek()
                    }

                    val contentTimeMs = getContentPositionForPlayhead(currentTimeInWindowMs)
                    forEachPlayerListener { it.onProgressUpdate(contentTimeMs, currentWindowDurationMs) }
                } else {
                    val contentTimeMs = getContentPositionForPlayhead(currentTimeInWindowMs)
                    forEachPlayerListener { it.onProgressUpdate(contentTimeMs, currentWindowDurationMs) }
                }
            } else {
                val contentTimeMs = getContentPositionForPlayhead(currentTimeInWindowMs)
                forEachPlayerListener { it.onProgressUpdate(contentTimeMs, currentWindowDurationMs) }
            }
        }

        override fun onRateChanged(speed: Float, pitch: Float) {
            forEachPlayerListener { it.onRateChanged(speed, pitch) }
        }

        override fun onRawPlayerReady() {
            forEachPlayerListener { it.onRawPlayerReady() }
        }

        override fun onStateChange(playbackState: PlaybackState, bufferingState: BufferingState, seekingState: SeekingState) {
            if(playbackState == PlaybackState.STARTED) {
               // Clearing this makes later seeks leave the autoseek branch of resolveSeekIntent.
               player.playbackProperties.initialStartTimeMs = 0L
            }

            if (playbackState == PlaybackState.STOPPING) {
                // After unregistering, background and foreground events no longer reach the
                // interrupt logic, and nothing registers the callback again.
                AppProcessLifecycleObserver.unregisterAppLifecycleEventCallback(appLifecycleEventCallback)
            }

            // The flag is updated before the state is relayed, so the next progress update sees
            // it.
            isSeekingInProgress = seekingState == SeekingState.ACTIVE
            forEachPlayerListener { it.onStateChange(playbackState, bufferingState, seekingState) }
        }

        override fun onStreamEnded() {
            forEachPlayerListener { it.onStreamEnded() }
        }

        override fun onTrackAvailabilityChanged() {
            forEachPlayerListener { it.onTrackAvailabilityChanged() }
        }

        override fun onVideoSizeChanged(videoSize: VideoSize) {
            forEachPlayerListener { it.onVideoSizeChanged(videoSize) }
        }
    }
}

/*
 * Turns a list of ad cue points into ad breaks and ads keyed by their start offsets, then watches
 * the content player to emit break and ad start, end, progress and tracking events to the listener
 * proxy. It also copies the active break and ad into the policy handler when that handler is a
 * DefaultAdCuePointPlaybackPolicyHandler. setAdCuePoints must run before playback. On the first
 * STARTED state the window duration is recorded, which moves the postroll break to its real offset
 * and builds the per-midroll playhead adjustment table. Prerolls start from the player's preload
 * step once LOADED arrives, while midrolls and postrolls are found from progress updates. An inner
 * processor steps through one break's ads on each playhead update until the break's end passes.
 */
package com.ixletor.vstb7.player.ad.cuepoint

import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.player.ComposablePlayer
import com.ixletor.vstb7.player.PlaybackPolicyHandler
import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.ad.AdBreakInfo
import com.ixletor.vstb7.player.ad.AdContentTimePosition
import com.ixletor.vstb7.player.ad.AdEventListener
import com.ixletor.vstb7.player.ad.AdInfo
import com.ixletor.vstb7.player.ad.AdProgressInfo
import com.ixletor.vstb7.player.ad.AdTrackingEvent
import com.ixletor.vstb7.player.ad.cuepoint.policy.DefaultAdCuePointPlaybackPolicyHandler
import com.ixletor.vstb7.player.ad.cuepoint.util.toAdBreakInfoGroups
import com.ixletor.vstb7.player.ad.cuepoint.util.toAdInfoGroups
import com.ixletor.vstb7.player.model.BufferingState
import com.ixletor.vstb7.player.model.PlaybackState
import com.ixletor.vstb7.player.model.PlayerContext
import com.ixletor.vstb7.player.model.SeekingState
import com.ixletor.vstb7.util.AppLifecycleEventCallback
import com.ixletor.vstb7.util.AppProcessLifecycleObserver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.properties.Delegates

/**
 * The handler registers with contentPlayer and the app lifecycle in init, so construction alone
 * starts listening. contentPlayer supplies progress and state callbacks and also runs the preload
 * step.
 */
internal class DefaultAdCuePointHandler(
    private val contentPlayer: ComposablePlayer,
    override val adCuePointCategoryPlayerContext: PlayerContext,
    override val adPlaybackPolicyHandler: PlaybackPolicyHandler?
) : AdCuePointHandler {

    /**
     * Cue points from the last setAdCuePoints call; they are read only to build the marker list
     * sent to the listener.
     */
    private var adCuePoints: List<AdCuePoint> = emptyList()
    /**
     * Ads of each break, under the same start-offset key as adBreaks; postroll ads sit under -1
     * until the content duration is known.
     */
    private val ads: MutableMap<Double, List<AdInfo>> = mutableMapOf()
    /**
     * Ad breaks keyed by start offset in ms; mutableMapOf keeps insertion order, and the
     * adjustment table built in handleTimelineAdjustment depends on that order being timeline
     * order.
     */
    private val adBreaks: MutableMap<Double, AdBreakInfo> = mutableMapOf()
    /**
     * Receives the adjusted adBreaks map after the timeline adjustment; null until setAdCuePoints
     * is called.
     */
    private var adCuePointsToAdBreaksMapper: ((Map<Double, AdBreakInfo>) -> Unit)? = null

    /**
     * Runs listener callbacks on the main thread; SupervisorJob keeps one failed child from
     * cancelling the others.
     */
    private val coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /**
     * Becomes true on the first LOADED state; processPrerollAds suspends on it so a preroll does
     * not start before the player has loaded.
     */
    private val innerExoplayerLoadedFlow = MutableStateFlow(false)

    fun getExoplayerLoadedFlow(): StateFlow<Boolean> = innerExoplayerLoadedFlow

    /**
     * Window duration in ms recorded at the first STARTED state; it is zero before that, so
     * postroll values derived from it are not meaningful until then.
     */
    private var contentDurationMs: Double = 0.0

    /**
     * When non-live content goes to the background during a started break and the policy's
     * interrupt rule is 301, this flags the break for a restart, which reportAdProgress later
     * consumes.
     */
    private val appLifecycleEventCallback = object : AppLifecycleEventCallback {
        override fun onAppBackground() {
            defaultLogger.trace { "onAppBackground" }
            if (!contentPlayer.isLive) {
                if (adBreaksProcessor?.isAdBreakStarted == true && adPlaybackPolicyHandler?.adPlaybackPolicy?.interruptRule == 301) {
                    isAdPlaybackInterrupted = true
                }
            }
        }

        override fun onAppForeground() {
            defaultLogger.trace { "onAppForeground" }
        }
    }

    /**
     * Every assignment runs this handler, even one with the same value. contentDurationMs is set
     * first because handleTimelineAdjustment reads it, and the policy update comes last so it
     * receives the adjusted breaks.
     */
    private var contentDurationChangeObserver: Double by Delegates.observable(0.0) { _, _, newValue ->
        contentDurationMs = newValue
        handleTimelineAdjustment()
        updateAdCuePointPlaybackPolicy()
    }

    /**
     * Set from the background callback and cleared in reportAdProgress when it restarts the break.
     */
    private var isAdPlaybackInterrupted = false

    /**
     * Makes the duration assignment happen only on the first STARTED state, so the postroll move
     * and adjustment table are built once.
     */
    private var isContentDurationChangeHandled = false

    private val preloadStep: () -> Unit = { maybeLoadPrerollAds() }

    private var adEventListenerProxy: AdEventListener? = null

    /**
     * Maps a midroll break's content start offset to the summed duration of the preroll and all
     * earlier midrolls, which is how much later that break sits on the player timeline; it is
     * filled in handleTimelineAdjustment and never cleared.
     */
    private val playheadPositionAdjustmentLookup = mutableMapOf<Double, Double>()

    /**
     * Holds the ad category context while a break runs and MAIN otherwise.
     */
    private var internalPlayerContext = PlayerContext.MAIN

    /**
     * The break now playing; while it is non-null, progress updates do not search for a new break.
     */
    private var activeAdBreak: AdBreakInfo? = null

    private var activeAd: AdInfo? = null

    private val internalPlayerListener = object : Player.Listener {
        override fun onError(error: Error) {
            defaultLogger.trace { "Player error: $error" }
            // Any player error drops the active break, the active ad and the processor, so later
            // progress updates begin with a fresh search.
            release()
            adBreaksProcessor = null
        }
        override fun onProgressUpdate(currentTimeInWindowMs: Long, currentWindowDurationMs: Long) {
            // Negative positions are ignored, and so are updates while the player itself reports
            // ad playback.
            if(currentTimeInWindowMs < 0 || contentPlayer.isPlayingAd) return

            // A started break receives every update until checkAdBreakEnd clears isAdBreakStarted.
            if (adBreaksProcessor?.isAdBreakStarted == true) {
                adBreaksProcessor?.onPlayheadUpdate(currentTimeInWindowMs)
            } else {
                // A processor whose break has ended is discarded here, so the search below can
                // build a new one.
                adBreaksProcessor = null

                if (activeAdBreak == null) {
                    findAdBreakForPlayerPlayheadPosition(currentTimeInWindowMs)?.let { foundAdBreak ->
                        defaultLogger.trace { "Found Ad Break $foundAdBreak for playhead position: $currentTimeInWindowMs" }
                        // A matched break starts only if it has an ad list under its start offset;
                        // a break without ads is ignored.
                        ads[foundAdBreak.adBreakStartTimeOffsetMs]?.let { foundAds ->
                            adBreaksProcessor = AdBreaksProcessor(foundAdBreak, foundAds)
                            adBreaksProcessor?.startAdBreakPlayback()
                        }
                    }
                }
            }
        }

        override fun onStateChange(playbackState: PlaybackState, bufferingState: BufferingState, seekingState: SeekingState) {
            // STOPPING releases state and unregisters the lifecycle callback that init registered.
            if (playbackState == PlaybackState.STOPPING) {
                release()
                adBreaksProcessor = null
                AppProcessLifecycleObserver.unregisterAppLifecycleEventCallback(appLifecycleEventCallback)
            }

            if (playbackState == PlaybackState.STARTED) {
                if (!isContentDurationChangeHandled) {
                    isContentDurationChangeHandled = true
                    contentDurationChangeObserver = contentPlayer.currentWindowDurationMs.toDouble()
                }

                // Markers are sent on every STARTED state, after the duration step, so the
                // postroll marker uses the recorded duration.
                val cuePointStartMarkers = getVODSessionCuePointStartMarkers()
                if (cuePointStartMarkers.isNotEmpty()) {
                    coroutineScope.launch(Dispatchers.Main.immediate) {
                        adEventListenerProxy?.onAdCuePointsAvailable(cuePointStartMarkers.toLongArray())
                    }
                }
            }
            if (playbackState == PlaybackState.LOADED) {
                // This unblocks any preroll waiting in processPrerollAds.
                innerExoplayerLoadedFlow.value = true
                defaultLogger.trace { "playback state loaded in DefaultAdCuePointHandler" }
            }
        }
    }

    init {
        // setAdCuePoints has to be called before the player runs its preload step, or no preroll
        // is found.
        AppProcessLifecycleObserver.registerAppLifecycleEventCallback(appLifecycleEventCallback)

        contentPlayer.addPreLoadStep { preloadStep() }
        contentPlayer.addListener(internalPlayerListener)
    }

    override fun setAdEventListenerProxy(adEventListener: AdEventListener) {
        adEventListenerProxy = adEventListener
    }

    override fun setAdCuePoints(adCuePoints: List<AdCuePoint>, adCuePointsToAdBreaksMapper: (Map<Double, AdBreakInfo>) -> Unit) {
        this.adCuePoints = adCuePoints
        this.adCuePointsToAdBreaksMapper = adCuePointsToAdBreaksMapper

        // Breaks are grouped first because the ad grouping takes the break map. putAll merges with
        // entries from earlier calls and overwrites only matching offsets.
        adBreaks.putAll(adCuePoints.toAdBreakInfoGroups())
        ads.putAll(adCuePoints.toAdInfoGroups(adBreaks))

        // The policy handler gets the breaks at this point, before any postroll move.
        setAdCuePointPlaybackPolicyInitialContext()
    }

    /**
     * activeAd is cleared at once, so the next progress update reports nothing for this ad. The
     * tracking event, the listener call and the policy handler reset then run in that order inside
     * one main-thread coroutine.
     */
    private fun endAd(ad: AdInfo) {
        this.activeAd = null
        defaultLogger.trace { "Ad Ended" }

        coroutineScope.launch(Dispatchers.Main.immediate) {
            processAdTrackingEvent(AdTrackingEvent.AD_ENDED_EVENT)

            adEventListenerProxy?.onAdEnd(ad)

            (adPlaybackPolicyHandler as? DefaultAdCuePointPlaybackPolicyHandler)?.activeAd = null
        }
    }

    /**
     * The active break is cleared and MAIN is restored synchronously; the events and the policy
     * handler reset follow in a coroutine, as in endAd.
     */
    private fun endAdBreak(adBreak: AdBreakInfo) {
        activeAdBreak = null
        defaultLogger.trace { "Ad Break Ended: $adBreak" }
        internalPlayerContext = PlayerContext.MAIN

        coroutineScope.launch(Dispatchers.Main.immediate) {
            processAdTrackingEvent(AdTrackingEvent.AD_BREAK_ENDED_EVENT)

            adEventListenerProxy?.onAdBreakEnd(adBreak)

            (adPlaybackPolicyHandler as? DefaultAdCuePointPlaybackPolicyHandler)?.activeAdBreak = null
        }
    }

    /**
     * Only midroll and postroll breaks are checked, in whole seconds, over a window from one
     * second before the playhead's second up to that second. Example: playhead 125400 gives second
     * 125 and a window of 124 to 125; a midroll at 60000 with adjustment 65000 lands at second 125
     * and matches. The first match in map order wins.
     */
    private fun findAdBreakForPlayerPlayheadPosition(absolutePlayheadPositionMs: Long): AdBreakInfo? {
        val playheadPositionFloorSeconds = TimeUnit.MILLISECONDS.toSeconds(absolutePlayheadPositionMs) - PLAYHEAD_POSITION_ADJUSTMENT_SEC
        val playheadPositionCeilingSeconds = playheadPositionFloorSeconds + PLAYHEAD_POSITION_ADJUSTMENT_SEC

        adBreaks.values.forEach {
            // A midroll with no adjustment entry never matches. Otherwise its content offset plus
            // its adjustment gives its position on the player timeline.
            val isMidrollAdCuePoint =
                it.contentTimePosition == AdContentTimePosition.MIDROLL &&
                        playheadPositionAdjustmentLookup[it.adBreakStartTimeOffsetMs]?.let { positionAdjustmentMs ->
                            val positionAdjustmentSeconds = TimeUnit.MILLISECONDS.toSeconds(it.adBreakStartTimeOffsetMs.toLong() + positionAdjustmentMs.toLong())
                            playheadPositionFloorSeconds <= positionAdjustmentSeconds &&
                                    positionAdjustmentSeconds <= playheadPositionCeilingSeconds
                        } ?: false

            // The postroll position is content duration minus break duration; for example, 600000
            // minus 30000 gives second 570.
            val isPostrollMarker =
                it.contentTimePosition == AdContentTimePosition.POSTROLL &&
                TimeUnit.MILLISECONDS.toSeconds(contentDurationMs.toLong() - it.durationMs.toLong()).let { adBreakDurationSeconds ->
                    playheadPositionFloorSeconds <= adBreakDurationSeconds &&
                            adBreakDurationSeconds <= playheadPositionCeilingSeconds
                }

            if (isMidrollAdCuePoint || isPostrollMarker) { return it }
        }

        return null
    }

    /**
     * There is one entry per cue point with its start offset, so shared offsets repeat. A postroll
     * cue point adds both -1 and the content duration; for example, offsets 0, 60000 and -1 with
     * duration 600000 give [0, 60000, -1, 600000].
     */
    private fun getVODSessionCuePointStartMarkers(): List<Long> {
        val cuePointStartMarkers: MutableList<Long> = mutableListOf()
        adCuePoints.forEach {
            cuePointStartMarkers.add(it.startTimeOffsetMs.toLong())
            if (it.startTimeOffsetMs == POST_ROLL_AD_BREAK_START_POSITION_OFFSET)
                cuePointStartMarkers.add(contentDurationMs.toLong())
        }
        return cuePointStartMarkers
    }

    /**
     * Non-null only while a break is handled; the progress listener and the preroll path replace
     * it or set it to null.
     */
    private var adBreaksProcessor: AdBreaksProcessor? = null

    private inner class AdBreaksProcessor(private val pendingAdBreak: AdBreakInfo, private val pendingAds: List<AdInfo>) {
        /**
         * Index into pendingAds of the ad now playing; it stays on the last ad once that ad is
         * reached.
         */
        private var adIndex = 0
        /**
         * Set when an ad ends and another follows it; onPlayheadUpdate consumes it after the
         * break-end check.
         */
        private var hasPendingNextAd = false

        var isAdBreakStarted = false
            private set

        /**
         * Preroll and postroll end times are already on the player timeline, while a midroll adds
         * its break's adjustment. Example: an ad at 60000 lasting 15000 in a midroll with
         * adjustment 30000 ends at 105000. Any other position yields 0.0, so the ad ends on its
         * first update.
         */
        private fun checkActiveAdEnd(playheadPositionMs: Double) {
            val activeAd = this@DefaultAdCuePointHandler.activeAd ?: return
            val adBreakInfo = activeAd.adBreakInfo ?: return

            val activeAdEndTimeMs =
                when (adBreakInfo.contentTimePosition) {
                    AdContentTimePosition.PREROLL, AdContentTimePosition.POSTROLL ->
                        activeAd.adStartTimeOffsetMs + activeAd.durationMs
                    AdContentTimePosition.MIDROLL -> {
                        val positionAdjustmentMs: Double = playheadPositionAdjustmentLookup[adBreakInfo.adBreakStartTimeOffsetMs] ?: 0.0
                        if (positionAdjustmentMs == 0.0) {
                            defaultLogger.error { "positionAdjustementMs from playheadPositionAdjustmentLookup for ${adBreakInfo.adBreakStartTimeOffsetMs} is null" }
                        }

                        activeAd.adStartTimeOffsetMs + activeAd.durationMs + positionAdjustmentMs.toLong()
                    }
                    else -> 0.0
                }

            if (playheadPositionMs >= activeAdEndTimeMs) {
                endAd(activeAd)

                // The last ad does not advance the index, so nothing is queued after it.
                if (adIndex < pendingAds.size - 1) {
                    adIndex++
                    hasPendingNextAd = true
                }
            }
        }

        /**
         * The same end-time rule is applied to the whole break. Once the end passes, the break
         * ends and any queued next ad is dropped, so no ad starts after its break.
         */
        private fun checkAdBreakEnd(playheadPositionMs: Double) {
            val activeAdBreak = activeAdBreak ?: return

            val activeAdBreakEndTimeMs =
                when (activeAdBreak.contentTimePosition) {
                    AdContentTimePosition.PREROLL, AdContentTimePosition.POSTROLL ->
                        activeAdBreak.adBreakStartTimeOffsetMs + activeAdBreak.durationMs
                    AdContentTimePosition.MIDROLL -> {
                        val positionAdjustmentMs = playheadPositionAdjustmentLookup[activeAdBreak.adBreakStartTimeOffsetMs] ?: 0.0
                        if (positionAdjustmentMs == 0.0) {
                            defaultLogger.error { "positionAdjustementMs from playheadPositionAdjustmentLookup for ${activeAdBreak.adBreakStartTimeOffsetMs} is null" }
                        }

                        activeAdBreak.adBreakStartTimeOffsetMs + activeAdBreak.durationMs + positionAdjustmentMs.toLong()
                    }
                    else -> 0.0
                }

            if (playheadPositionMs >= activeAdBreakEndTimeMs) {
                endAdBreak(activeAdBreak)

                hasPendingNextAd = false
                // With this false, the next progress update discards the processor and searches
                // again.
                isAdBreakStarted = false

                defaultLogger.trace { "Ad Break Ended $activeAdBreak for playhead position: $playheadPositionMs" }
            }
        }

        private fun startNextAd() {
            startAd(pendingAds[adIndex])
        }

        /**
         * Remaining time is the ad's end on the player timeline minus the playhead, with the
         * midroll adjustment included; for example, an end of 105000 at playhead 98000 leaves
         * 7000.
         */
        private fun reportAdProgress(playheadPositionMs: Double) {
            val activeAd = activeAd ?: return
            val adBreakInfo = activeAd.adBreakInfo

            val adProgressInfo = if (adBreakInfo != null) {
                val remainingAdPlaybackTimeMs =
                    when (adBreakInfo.contentTimePosition) {
                        AdContentTimePosition.PREROLL, AdContentTimePosition.POSTROLL -> {
                            activeAd.adStartTimeOffsetMs + activeAd.durationMs - playheadPositionMs
                        }
                        AdContentTimePosition.MIDROLL -> {
                            val activeAdAbsolutePlayhead = activeAd.adStartTimeOffsetMs + activeAd.durationMs
                            val positionAdjustmentMs: Double = playheadPositionAdjustmentLookup[adBreakInfo.adBreakStartTimeOffsetMs] ?: 0.0
                            if (positionAdjustmentMs == 0.0) {
                                defaultLogger.error { "positionAdjustementMs from playheadPositionAdjustmentLookup for ${adBreakInfo.adBreakStartTimeOffsetMs} is null" }
                            }
                            positionAdjustmentMs + activeAdAbsolutePlayhead - playheadPositionMs
                        }
                        else -> 0.0
                    }

                // Remaining time greater than the ad's duration means the playhead is before the
                // ad's start. After a background interruption, this restarts the break from its
                // first ad and clears the flag.
                if (this@DefaultAdCuePointHandler.isAdPlaybackInterrupted && remainingAdPlaybackTimeMs > activeAd.durationMs) {
                    this@DefaultAdCuePointHandler.isAdPlaybackInterrupted = false

                    adIndex = 0
                    startAdBreakPlayback()
                }

                AdProgressInfo(
                    adBreakInfo.durationMs.toLong(),
                    pendingAds.size,
                    activeAd.sequence,
                    activeAd.durationMs.toLong(),
                    remainingAdPlaybackTimeMs.toLong()
                )
            } else {
                // An ad without break info reports -1 and Int.MIN_VALUE for break duration and ad
                // count, with zero remaining.
                AdProgressInfo(-1, Int.MIN_VALUE, activeAd.sequence, activeAd.durationMs.toLong(), 0)
            }

            // The scope's plain main dispatcher posts this callback instead of running it inline.
            coroutineScope.launch {
                defaultLogger.trace { adProgressInfo.toString() }
                adEventListenerProxy?.onAdPlaybackProgress(adProgressInfo)
            }
        }

        /**
         * The ad end is checked before the break end so the last ad's end event comes before the
         * break's. A queued next ad starts only if its break did not end in the same update.
         */
        fun onPlayheadUpdate(playheadPositionMs: Long) {
            checkActiveAdEnd(playheadPositionMs.toDouble())
            checkAdBreakEnd(playheadPositionMs.toDouble())

            if (hasPendingNextAd) {
                hasPendingNextAd = false
                startNextAd()
            }

            reportAdProgress(playheadPositionMs.toDouble())
        }

        /**
         * Starts the break and the ad at adIndex, which is 0 for a new processor and is reset to 0
         * on an interrupted restart.
         */
        fun startAdBreakPlayback() {
            isAdBreakStarted = true

            startAdBreak(pendingAdBreak)
            startAd(pendingAds[adIndex])
        }
    }

    /**
     * Only a break keyed at 0.0 that has ads is treated as a preroll, and its ads get a break copy
     * whose totalAds equals the ad count. When playback is set to begin after 0, the start time is
     * reset to 0, and with auto-seek rule 400 or 402 the preroll is skipped.
     */
    private fun maybeLoadPrerollAds() {
        adBreaks[0.0]?.let { adCuePointBreakMarker ->
            ads[0.0]?.let { adCuePoints ->

                val adBreakInfo = adCuePointBreakMarker.copy(totalAds = adCuePoints.size)

                val ads: MutableList<AdInfo> = adCuePoints.map {
                    it.copy(adBreakInfo = adBreakInfo)
                }.toMutableList()

                if (contentPlayer.playbackProperties.initialStartTimeMs > 0) {
                    contentPlayer.playbackProperties.initialStartTimeMs = 0
                    val activeAutoSeekRule = adPlaybackPolicyHandler?.adPlaybackPolicy?.autoSeekRule
                    if (activeAutoSeekRule == 400 || activeAutoSeekRule == 402)
                        return
                }
                processPrerollAds(adBreakInfo, ads)
            }
        }
    }

    /**
     * The policy handler's tracking event is updated only when it differs; the event is then
     * forwarded to the listener on the main thread.
     */
    private fun processAdTrackingEvent(adTrackingEvent: AdTrackingEvent) {
        defaultLogger.trace { adTrackingEvent.name }
        if (adPlaybackPolicyHandler?.adTrackingEvent != adTrackingEvent)
            adPlaybackPolicyHandler?.adTrackingEvent = adTrackingEvent
        coroutineScope.launch(Dispatchers.Main.immediate) {
            adEventListenerProxy?.onAdTrackingEvent(adTrackingEvent)
        }
    }

    /**
     * Waits for the first true value from the loaded flow, then creates the processor, replacing
     * any existing one.
     */
    private fun processPrerollAds(pendingAdBreak: AdBreakInfo, pendingAds: List<AdInfo>) {
        coroutineScope.launch(Dispatchers.Main.immediate) {
            getExoplayerLoadedFlow().first { it }
            defaultLogger.trace { "process Pre roll Ads and isExoplayerLoaded received" }
            adBreaksProcessor = AdBreaksProcessor(pendingAdBreak, pendingAds)
            adBreaksProcessor?.startAdBreakPlayback()
        }
    }

    /**
     * Clears the active break and ad here and in the policy handler; callers drop the processor
     * themselves.
     */
    private fun release() {
        activeAdBreak = null
        activeAd = null
        (adPlaybackPolicyHandler as? DefaultAdCuePointPlaybackPolicyHandler)?.let {
            it.activeAdBreak = null
            it.activeAd = null
        }
    }

    /**
     * Gives the policy handler the break list as merged so far, with any postroll still under -1.
     */
    private fun setAdCuePointPlaybackPolicyInitialContext() {
        (adPlaybackPolicyHandler as? DefaultAdCuePointPlaybackPolicyHandler)?.setAutoSeekHandlingContext(adBreaks.values.toList())
    }

    /**
     * The policy handler's activeAd is set synchronously, before the queued events run.
     */
    private fun startAd(ad: AdInfo) {
        activeAd = ad
        defaultLogger.trace { "Ad Started: $ad" }

        (adPlaybackPolicyHandler as? DefaultAdCuePointPlaybackPolicyHandler)?.activeAd = activeAd

        coroutineScope.launch(Dispatchers.Main.immediate) {
            processAdTrackingEvent(AdTrackingEvent.AD_STARTED_EVENT)

            adEventListenerProxy?.onAdStart(ad)
        }
    }

    /**
     * The break is marked active and the ad category context is set before the break-start event
     * is sent.
     */
    private fun startAdBreak(adBreak: AdBreakInfo) {
        activeAdBreak = adBreak
        defaultLogger.trace { "Ad Break Started: $adBreak" }

        (adPlaybackPolicyHandler as? DefaultAdCuePointPlaybackPolicyHandler)?.activeAdBreak = activeAdBreak

        internalPlayerContext = adCuePointCategoryPlayerContext

        coroutineScope.launch(Dispatchers.Main.immediate) {
            processAdTrackingEvent(AdTrackingEvent.AD_BREAK_STARTED_EVENT)

            adEventListenerProxy?.onAdBreakStart(adBreak)
        }
    }

    /**
     * Runs once the content duration is known. It moves a postroll from key -1 to content duration
     * minus break duration and lays its ads end to end from that start. It then rebuilds each
     * break with an ID and ad count, reattaches the rebuilt break to each ad, fills the midroll
     * adjustment table and passes the breaks to the mapper.
     */
    private fun handleTimelineAdjustment() {
        adBreaks[POST_ROLL_AD_BREAK_START_POSITION_OFFSET]?.let { adCuePointBreakMarker ->
            // Move the postroll adbreak so that it ends at the content duration
            val postrollAdBreakInfo =
                adCuePointBreakMarker.copy(adBreakStartTimeOffsetMs = contentDurationMs - adCuePointBreakMarker.durationMs)
            adBreaks.remove(POST_ROLL_AD_BREAK_START_POSITION_OFFSET)
            adBreaks[postrollAdBreakInfo.adBreakStartTimeOffsetMs] = postrollAdBreakInfo

            // Update postroll ads info startTimeOffset, using the startTimeOffset of its adbreak and the duration of previous ads
            ads[POST_ROLL_AD_BREAK_START_POSITION_OFFSET]?.let { postrollAds ->
                var cumulativeAdDuration: Double = 0.0

                // Example: with duration 600000, a 30000 postroll with ads of 10000 and 20000
                // starts at 570000, and its ads start at 570000 and 580000.
                val updatedPostrollAds = postrollAds.mapIndexed { index, adInfo ->
                    if (index == 0) {
                        cumulativeAdDuration = postrollAdBreakInfo.adBreakStartTimeOffsetMs + adInfo.durationMs

                        adInfo.copy(
                            adStartTimeOffsetMs = postrollAdBreakInfo.adBreakStartTimeOffsetMs,
                            adBreakInfo = postrollAdBreakInfo
                        )
                    } else {
                        adInfo.copy(
                            adStartTimeOffsetMs = cumulativeAdDuration,
                            adBreakInfo = postrollAdBreakInfo
                        ).also {
                            cumulativeAdDuration += adInfo.durationMs
                        }
                    }
                }
                ads.remove(POST_ROLL_AD_BREAK_START_POSITION_OFFSET)
                // The ads move to the first ad's start, which equals the break's new start, so
                // both maps share the key.
                ads[updatedPostrollAds[0].adStartTimeOffsetMs] = updatedPostrollAds
            }
        }

        // Update adBreakID and numberOfAdCuePoints in adbreaks (adBreakID is derived from the ad IDs of the break)
        val updatedAdBreaksWithNumberOfAdCuePoints: MutableMap<Double, AdBreakInfo> = mutableMapOf()
        // Breaks with no ad list under their key are left out of the rebuilt map, and below, ads
        // under keys with no break are dropped.
        adBreaks.forEach {
            ads[it.key]?.let { adInfos ->
                val numberOfAds = adInfos.size

                // Summing hash codes makes the ID independent of ad order; the Int sum wraps on
                // overflow before abs is applied.
                val adCuePointIDsHashcode = abs(adInfos.map { it.adID }.fold(0) { acc, adId -> acc + (adId.hashCode()) })
                val adBreakId = adCuePointIDsHashcode.toString()

                it.value.copy(adBreakID = adBreakId, totalAds = numberOfAds).let { adBreakMarker ->
                    updatedAdBreaksWithNumberOfAdCuePoints[it.key] = adBreakMarker
                }
            }
        }
        adBreaks.apply {
            clear()
            putAll(updatedAdBreaksWithNumberOfAdCuePoints)
        }

        // Update adBreakInfo in adinfos
        val updatedAdCuePointsWithNumberOfAds: MutableMap<Double, List<AdInfo>> = mutableMapOf()
        ads.forEach { adInfos ->
            adBreaks[adInfos.key]?.let { adBreakInfo ->
                adInfos.value.map { it.copy(adBreakInfo = adBreakInfo) }.let {
                    updatedAdCuePointsWithNumberOfAds[adInfos.key] = it
                }
            }
        }
        ads.apply {
            clear()
            putAll(updatedAdCuePointsWithNumberOfAds)
        }

        // Populate playheadPositionAdjustmentLookup
        var cumulativeDuration: Double = 0.0
        // The running total assumes breaks iterate in timeline order. Example: a 30000 preroll
        // with midrolls at 60000 lasting 20000 and at 120000 lasting 15000 maps 60000 to 30000 and
        // 120000 to 50000; postrolls add nothing.
        adBreaks.values.toList().forEach {
            when (it.contentTimePosition) {
                AdContentTimePosition.PREROLL -> cumulativeDuration = it.durationMs
                AdContentTimePosition.MIDROLL -> {
                    playheadPositionAdjustmentLookup[it.adBreakStartTimeOffsetMs] =
                        cumulativeDuration
                    cumulativeDuration += it.durationMs
                }
                else -> {}
            }
        }

        defaultLogger.trace { "playheadPositionAdjustmentLookup $playheadPositionAdjustmentLookup" }

        // The mapper receives the live adBreaks map.
        adCuePointsToAdBreaksMapper?.invoke(adBreaks)
    }

    /**
     * Sends the adjusted break list to the policy handler after the timeline adjustment.
     */
    private fun updateAdCuePointPlaybackPolicy() {
        (adPlaybackPolicyHandler as? DefaultAdCuePointPlaybackPolicyHandler)?.setAdHandlingContext(adBreaks.values.toList())
    }

    companion object {
        /**
         * Key for a postroll break and its ads until the real offset is known; postroll cue points
         * also use it as their start offset.
         */
        const val POST_ROLL_AD_BREAK_START_POSITION_OFFSET: Double = -1.0
        const val INITIAL_PLAYHEAD_POSITION_MS: Double = 0.0
        /**
         * Width in seconds of the playhead matching window in
         * findAdBreakForPlayerPlayheadPosition.
         */
        const val PLAYHEAD_POSITION_ADJUSTMENT_SEC: Int = 1
    }
}

/*
 * Drives ad playback events for MediaTailor cue points by watching the content player's playhead.
 * setAdCuePoints and handleTimelineAdjustment turn cue points into two maps keyed by ad break
 * start offset, adBreaks and ads. They also fill playheadPositionAdjustmentLookup, which converts
 * a VOD midroll's content offset to player time. The preload step starts the preroll, and each
 * progress update either feeds the running AdBreaksProcessor or searches for a break at the
 * playhead and starts a new one. The processor ends ads and breaks as the playhead passes them and
 * reports progress and quartiles, keeping activeAdBreak and activeAd in step with the VOD playback
 * policy handler.
 */
package com.ixletor.vstb7.player.ad.mediatailor.internal.ad

import androidx.media3.exoplayer.ExoPlayer
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.player.ComposablePlayer
import com.ixletor.vstb7.player.PlaybackPolicyHandler
import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.getLatestWindow
import com.ixletor.vstb7.player.ad.AdBreakInfo
import com.ixletor.vstb7.player.ad.AdContentTimePosition
import com.ixletor.vstb7.player.ad.AdEventListener
import com.ixletor.vstb7.player.ad.AdInfo
import com.ixletor.vstb7.player.ad.AdProgressInfo
import com.ixletor.vstb7.player.ad.AdTrackingEvent
import com.ixletor.vstb7.player.ad.cuepoint.AdCuePoint
import com.ixletor.vstb7.player.ad.cuepoint.AdCuePointHandler
import com.ixletor.vstb7.player.ad.cuepoint.policy.DefaultAdCuePointPlaybackPolicyHandler
import com.ixletor.vstb7.player.ad.cuepoint.util.toAdBreakInfoGroups
import com.ixletor.vstb7.player.ad.cuepoint.util.toAdInfoGroups
import com.ixletor.vstb7.player.ad.mediatailor.internal.ad.model.MediaTailorAdCuePoint
import com.ixletor.vstb7.player.model.BufferingState
import com.ixletor.vstb7.player.model.PlaybackState
import com.ixletor.vstb7.player.model.PlayerContext
import com.ixletor.vstb7.player.model.SeekingState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap
import java.util.concurrent.TimeUnit
import kotlin.math.absoluteValue
import kotlin.properties.Delegates
import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.logging.Logger

/**
 * Logger for this package, tagged and prefixed with call-site information.
 */
internal val defaultLogger = FoundationFactory.defaultPlatformFactory().loggerWith {
    tag("MEDIA_TAILOR_AD_CUE_POINT_HANDLER")
    prefixCallSiteInfo(true)
    maxVerboseLevel(Logger.DEFAULT_LOGGER_LEVEL)
}
private const val AD_FIRST_QUARTILE_THRESHOLD = 0.25
private const val AD_MID_POINT_THRESHOLD = 0.5
private const val AD_THIRD_QUARTILE_THRESHOLD = 0.75

internal class MediaTailorAdCuePointHandler(
    private val contentPlayer: ComposablePlayer,
    override val adCuePointCategoryPlayerContext: PlayerContext,
    override val adPlaybackPolicyHandler: PlaybackPolicyHandler?
) : AdCuePointHandler {
    companion object {
        /**
         * Start offset that marks a break anchored to the end of content; handleTimelineAdjustment
         * moves such a break to contentDurationMs minus its duration and re-keys it and its ads.
         */
        const val POST_ROLL_AD_BREAK_START_POSITION_OFFSET: Double = -1.0
        /**
         * Map key of the preroll break and the starting value of the offset accumulator in
         * setAdCuePoints.
         */
        const val INITIAL_PLAYHEAD_POSITION_MS = 0.0
        /**
         * One-second margin used by findAdBreakForPlayerPlayheadPosition, both to lower the
         * playhead second and to widen the match window.
         */
        const val PLAYHEAD_POSITION_ADJUSTMENT_SEC: Int = 1
    }

    /**
     * Registered in init as a player preload step; it starts the preroll break if one is stored.
     */
    private val preloadStep: () -> Unit = { maybeLoadPrerollAds() }
    /**
     * Ads of each break in play order, keyed by the same start offset as their break in adBreaks;
     * handleTimelineAdjustment drops any list whose break is missing.
     */
    private val ads: MutableMap<Double, List<AdInfo>> = mutableMapOf()
    /**
     * Breaks keyed by start offset, in content time for VOD and on the player's epoch-based clock
     * for live. A concurrent map because the live pruning coroutine removes entries while
     * iterating.
     */
    private val adBreaks: ConcurrentMap<Double, AdBreakInfo> = ConcurrentHashMap()
    /**
     * Both scopes run on the main thread with a supervisor job, so one failing child does not
     * cancel the others; coroutineScope carries listener callbacks and playerScope the live
     * pruning.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    internal val playerScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Set synchronously when a break starts and cleared when it ends or on release;
     * onProgressUpdate only searches for a new break while this is null.
     */
    private var activeAdBreak: AdBreakInfo? = null
    private var activeAd: AdInfo? = null
    private var adCuePoints: List<AdCuePoint> = listOf()
    /**
     * Stays 0 until the first STARTED state assigns contentDurationChangeObserver from the
     * player's window duration.
     */
    private var contentDurationMs = 0.0
    /**
     * Limits the duration capture and cue marker report in onStateChange to the first STARTED
     * state.
     */
    private var isContentDurationChangeHandled = false
    /**
     * Every assignment, even of an unchanged value, copies it into contentDurationMs and reruns
     * the timeline adjustment and policy update with it.
     */
    private var contentDurationChangeObserver: Double by Delegates.observable(0.0) { property, oldContentDurationMs, newContentDurationMs ->
        defaultLogger.trace { "contentDurationChangeObserver $contentDurationMs" }
        contentDurationMs = newContentDurationMs
        handleTimelineAdjustment()
        updateAdCuePointPlaybackPolicy()
    }
    /**
     * Switches to adCuePointCategoryPlayerContext while a break is active and back to MAIN when it
     * ends.
     */
    private var internalPlayerContext = PlayerContext.MAIN
    private var adBreaksProcessor: AdBreaksProcessor? = null
    /**
     * For each VOD midroll, keyed by its content start offset, the total duration of breaks
     * scheduled before it; adding it gives the break's position on the player clock, the clock
     * that VOD playhead updates use.
     */
    private val playheadPositionAdjustmentLookup: MutableMap<Double, Double> = mutableMapOf()
    /**
     * Receives the sorted breaks at the end of every handleTimelineAdjustment run.
     */
    private var adCuePointsToAdBreaksMapper: ((Map<Double, AdBreakInfo>) -> Unit)? = null

    /**
     * Stores new cue points and rebuilds the break and ad maps; putAll merges into existing
     * entries, so entries from an earlier call stay unless a new one has the same key.
     */
    override fun setAdCuePoints(adCuePoints: List<AdCuePoint>, adCuePointsToAdBreaksMapper: (Map<Double, AdBreakInfo>) -> Unit) {
        defaultLogger.debug { "setAdCuePoints $adCuePoints" }
        var newAdCuePoints = adCuePoints
        var adBreakStartTimeOffsetMsAccumulator = INITIAL_PLAYHEAD_POSITION_MS
        // For VOD the incoming offsets include the durations of all earlier cue points, and
        // subtracting the running sum gives content time. Example: cue points at 0 (10000 ms),
        // 70000 (15000 ms) and 115000 become 0, 60000 and 90000. Offsets of 0 or below, such as
        // the postroll sentinel, are kept unchanged but still add to the sum, and the list is
        // taken to be in start order.
        if (!contentPlayer.isLive) {
            newAdCuePoints = adCuePoints.map { adCuePoint ->
                var newCuePoint = adCuePoint as MediaTailorAdCuePoint
                if (adCuePoint.startTimeOffsetMs > 0) {
                    newCuePoint = newCuePoint.copy(startTimeOffsetMs = newCuePoint.startTimeOffsetMs - adBreakStartTimeOffsetMsAccumulator)
                }
                adBreakStartTimeOffsetMsAccumulator += adCuePoint.durationMs
                defaultLogger.debug { "setAdCuePoints newCuePoint $adBreakStartTimeOffsetMsAccumulator $newCuePoint" }
                newCuePoint
            }
        }
        this.adCuePoints = newAdCuePoints
        this.adCuePointsToAdBreaksMapper = adCuePointsToAdBreaksMapper
        adBreaks.putAll(this.adCuePoints.toAdBreakInfoGroups().toSortedMap())
        // Built after adBreaks because the grouping of ads takes the break map.
        ads.putAll(this.adCuePoints.toAdInfoGroups(adBreaks))
        handleTimelineAdjustment()
        updateAdCuePointPlaybackPolicy()
    }

    /**
     * Normalizes adBreaks and ads after cue points or the content duration change. It re-keys the
     * postroll, rebuilds break IDs and ad counts and re-links ads to their breaks. It then fills
     * playheadPositionAdjustmentLookup for VOD or prunes past breaks for live, and finally reports
     * the breaks to the mapper.
     */
    private fun handleTimelineAdjustment() {
        // Only acts while a break is stored under the sentinel key, so the re-keying happens once;
        // later calls find it under its new key.
        adBreaks[POST_ROLL_AD_BREAK_START_POSITION_OFFSET]?.also { adBreakAnchoredToPostroll ->
            val updatedAdBreakAnchoredToPostroll = adBreakAnchoredToPostroll.copy(
                adBreakStartTimeOffsetMs = contentDurationMs - adBreakAnchoredToPostroll.durationMs
            )
            adBreaks.remove(POST_ROLL_AD_BREAK_START_POSITION_OFFSET)
            adBreaks[updatedAdBreakAnchoredToPostroll.adBreakStartTimeOffsetMs] = updatedAdBreakAnchoredToPostroll
            ads[POST_ROLL_AD_BREAK_START_POSITION_OFFSET]?.apply {
                val updatedAds = mutableListOf<AdInfo>()
                // Ads are laid out back to back from the break start. Example: contentDurationMs
                // 600000 and a 30000 ms postroll with ads of 10000 and 20000 ms move the break to
                // 570000 and the ads to 570000 and 580000.
                var adOffsetAccumulator = updatedAdBreakAnchoredToPostroll.adBreakStartTimeOffsetMs
                forEachIndexed { index, adInfo ->
                    updatedAds.add(
                        if (index == 0) {
                            adOffsetAccumulator += adInfo.durationMs
                            adInfo.copy(
                                adStartTimeOffsetMs = updatedAdBreakAnchoredToPostroll.adBreakStartTimeOffsetMs,
                                adBreakInfo = updatedAdBreakAnchoredToPostroll
                            )
                        } else {
                            val updatedAdInfo = adInfo.copy(
                                adStartTimeOffsetMs = adOffsetAccumulator,
                                adBreakInfo = updatedAdBreakAnchoredToPostroll
                            )
                            adOffsetAccumulator += adInfo.durationMs
                            updatedAdInfo
                        }
                    )
                }
                this@MediaTailorAdCuePointHandler.ads.remove(POST_ROLL_AD_BREAK_START_POSITION_OFFSET)
                this@MediaTailorAdCuePointHandler.ads[updatedAds[0].adStartTimeOffsetMs] = updatedAds
            }
        }
        // Rebuilds every break that has ads, with totalAds set to its ad count and adBreakID
        // derived from the ads; breaks without an ads entry are dropped.
        val adBreaksClone = mutableMapOf<Double, AdBreakInfo>()
        defaultLogger.trace { "handleTimelineAdjustment adBreaks.size ${adBreaks.size}" }
        adBreaks.forEach { (adBreakKey, adBreak) ->
            ads[adBreakKey]?.also { adCuePointAds ->
                val adBreakIDHash = adCuePointAds.fold(0) { adBreakIDHashAccumulator, adInfo ->
                    (adBreakIDHashAccumulator + adInfo.adID.hashCode())
                }.absoluteValue
                val adBreakClone = adBreak.copy(
                    adBreakID = adBreakIDHash.toString(),
                    totalAds = adCuePointAds.size
                )
                adBreaksClone[adBreakKey] = adBreakClone
            }
        }
        adBreaks.clear()
        adBreaks.putAll(adBreaksClone)
        defaultLogger.trace { "handleTimelineAdjustment adBreaksClone.size ${adBreaksClone.size} ${ads.size}" }
        // Points every ad at the rebuilt break object and drops ad lists whose key has no break.
        val adsClone = mutableMapOf<Double, List<AdInfo>>()
        ads.forEach { (adInfoStartOffset, ads) ->
            adBreaks[adInfoStartOffset]?.also { adBreakRef ->
                val adsCloned = mutableListOf<AdInfo>()
                ads.forEach { ad ->
                    adsCloned.add(
                        ad.copy(
                            adBreakInfo = adBreakRef
                        )
                    )
                }
                adsClone[adInfoStartOffset] = adsCloned
            }
        }
        ads.clear()
        ads.putAll(adsClone)
        // Walks breaks in start order, with scheduledTimeMs holding the duration of the preroll
        // plus all earlier midrolls. Example: a 10000 ms preroll and midrolls at 60000 (15000 ms)
        // and 90000 give lookup entries 10000 and 25000, placing them at 70000 and 115000 on the
        // player clock.
        if (!contentPlayer.isLive) {
            var postRollAdBreakKey: Double? = null
            adBreaks.toSortedMap().values.toList().also { values ->
                var scheduledTimeMs = 0.0
                values.forEach { adBreak ->
                    if ((this.contentDurationMs - adBreak.durationMs) == (adBreak.adBreakStartTimeOffsetMs + scheduledTimeMs)) {
                        postRollAdBreakKey = adBreak.adBreakStartTimeOffsetMs
                    }
                    // Matches on the break's position before it is marked POSTROLL, so a midroll
                    // found to be the postroll still gets the lookup entry that the finish checks
                    // read for POSTROLL.
                    when (adBreak.contentTimePosition) {
                        AdContentTimePosition.MIDROLL -> {
                            playheadPositionAdjustmentLookup[adBreak.adBreakStartTimeOffsetMs] = scheduledTimeMs
                            scheduledTimeMs += adBreak.durationMs
                        }
                        AdContentTimePosition.PREROLL -> {
                            // Assigns rather than adds, relying on the preroll being the first
                            // break in start order.
                            scheduledTimeMs = adBreak.durationMs
                        }
                        else -> {}
                    }
                }
                postRollAdBreakKey?.also {
                    val postrollAdBreak = adBreaks[it]
                    postrollAdBreak?.also {
                        adBreaks[it.adBreakStartTimeOffsetMs] = it.copy(
                            contentTimePosition = AdContentTimePosition.POSTROLL
                        )
                    }
                }
            }
        } else {
            // Live only: when the block runs on the main thread, it drops breaks that ended at or
            // before the start of the latest window. launch on Dispatchers.Main queues the block,
            // so the mapper call below still receives the unpruned breaks. Players other than
            // ExoPlayer are never pruned.
            playerScope.launch {
                val rawPlayer = contentPlayer.rawPlayer
                var liveEdgeMs: Long? = null
                if (rawPlayer is ExoPlayer) {
                    liveEdgeMs = getLatestWindow(rawPlayer)?.windowStartTimeMs
                    adBreaks.forEach { adBreakEntry ->
                        val adBreakStartTimeMs = adBreakEntry.value.adBreakStartTimeOffsetMs
                        val adBreakEndTimeMS = adBreakEntry.value.durationMs + adBreakStartTimeMs
                        if ((liveEdgeMs != null) && adBreakEndTimeMS <= liveEdgeMs) {
                            // Removing while iterating is allowed on a ConcurrentHashMap.
                            adBreaks.remove(adBreakStartTimeMs)
                        }
                    }
                }
            }
        }
        defaultLogger.trace { "handleTimelineAdjustment adsClone.size ${adsClone.size} ${ads.size}" }
        // Receives a sorted copy, so later changes to adBreaks do not reach it.
        adCuePointsToAdBreaksMapper?.invoke(adBreaks.toSortedMap())
    }

    /**
     * Pushes the breaks, sorted by start, to the policy handler; only for VOD with a
     * DefaultAdCuePointPlaybackPolicyHandler, whose smart cast works because the property is a
     * val.
     */
    private fun updateAdCuePointPlaybackPolicy() {
        if (!isVod || adPlaybackPolicyHandler !is DefaultAdCuePointPlaybackPolicyHandler) {
            return
        }

        adPlaybackPolicyHandler.setAdHandlingContext(adBreaks.toSortedMap().values.toList())
    }

    /**
     * For VOD, mirrors the latest tracking event into the policy handler, writing only when it
     * changed, then forwards it to the listener on the main thread; events are dropped while no
     * listener is set.
     */
    private fun processAdTrackingEvent(adTrackingEvent: AdTrackingEvent) {
        defaultLogger.trace { adTrackingEvent.name }
        if (isVod) {
            if (adPlaybackPolicyHandler?.adTrackingEvent != adTrackingEvent) {
                adPlaybackPolicyHandler?.adTrackingEvent = adTrackingEvent
            }
        }

        coroutineScope.launch(Dispatchers.Main.immediate) {
            adEventListenerProxy?.onAdTrackingEvent(adTrackingEvent)
        }
    }

    /**
     * Reads contentPlayer.isLive on every access rather than once.
     */
    private val isVod get() = (!contentPlayer.isLive)

    /**
     * Plays one break. adIndex points at the current ad in pendingAds, and started stays true from
     * start() until the playhead passes the break end, after which onProgressUpdate discards the
     * processor.
     */
    inner class AdBreaksProcessor(private val pendingAdBreak: AdBreakInfo, private val pendingAds: List<AdInfo>) {
        private var adIndex: Int = 0
        private var started: Boolean = false
        // Holds the remainingMs value from the previous progress update to detect quartile
        // crossings; it is not reset when the next ad in the break starts.
        private var previousRemainingMs: Long = 0
        // Set when an ad ends and another follows; the next ad starts only after the break-end
        // check in the same update.
        private var nextAdPending: Boolean = false

        // Ending the ad first lets the break end in the same update, and the break end clears
        // nextAdPending so no ad starts after its break. Progress is then reported for whichever
        // ad is active.
        fun onPlayheadUpdate(playheadPositionMs: Long) {
            val playheadPositionMs = playheadPositionMs.toDouble()
            finishAdIfPlayheadPassed(playheadPositionMs)
            finishAdBreakIfPlayheadPassed(playheadPositionMs)

            if (nextAdPending) {
                nextAdPending = false
                startNextAd()
            }

            reportAdProgress(playheadPositionMs)
        }

        private fun finishAdIfPlayheadPassed(playheadPositionMs: Double) {
            val unfinishedActiveAd = activeAd ?: return
            unfinishedActiveAd.adBreakInfo?.also { adBreakInfo ->
                val adFinishTimeOffsetMs = when (adBreakInfo.contentTimePosition) {
                    AdContentTimePosition.PREROLL -> unfinishedActiveAd.adStartTimeOffsetMs + unfinishedActiveAd.durationMs
                    AdContentTimePosition.MIDROLL, AdContentTimePosition.POSTROLL -> {
                        val positionAdjustementMs = playheadPositionAdjustmentLookup[adBreakInfo.adBreakStartTimeOffsetMs] ?: 0.0
                        if (positionAdjustementMs == 0.0) {
                            defaultLogger.error { "positionAdjustementMs from playheadPositionAdjustmentLookup for ${adBreakInfo.adBreakStartTimeOffsetMs} is null" }
                        }
                        (unfinishedActiveAd.adStartTimeOffsetMs + unfinishedActiveAd.durationMs) + positionAdjustementMs.toLong()
                    }
                    else -> {
                        0.0
                    }
                }
                if (playheadPositionMs >= adFinishTimeOffsetMs) {
                    endAd(unfinishedActiveAd)
                    // The last ad keeps its index; the break-end check then closes the break.
                    if (adIndex < pendingAds.lastIndex) {
                        adIndex++
                        nextAdPending = true
                    }
                }
            }
        }

        // Applies the same player-clock rule as finishAdIfPlayheadPassed to the whole break.
        private fun finishAdBreakIfPlayheadPassed(playheadPositionMs: Double) {
            val unfinishedActiveAdBreak = activeAdBreak ?: return
            val adBreakFinishTimeOffsetMs = when (unfinishedActiveAdBreak.contentTimePosition) {
                AdContentTimePosition.PREROLL -> unfinishedActiveAdBreak.adBreakStartTimeOffsetMs + unfinishedActiveAdBreak.durationMs
                AdContentTimePosition.MIDROLL, AdContentTimePosition.POSTROLL -> {
                    val positionAdjustementMs = playheadPositionAdjustmentLookup[unfinishedActiveAdBreak.adBreakStartTimeOffsetMs] ?: 0.0
                    if (positionAdjustementMs == 0.0) {
                        defaultLogger.error { "positionAdjustementMs from playheadPositionAdjustmentLookup for ${unfinishedActiveAdBreak.adBreakStartTimeOffsetMs} is null" }
                    }
                    unfinishedActiveAdBreak.adBreakStartTimeOffsetMs + unfinishedActiveAdBreak.durationMs + positionAdjustementMs.toLong()
                }
                else -> {
                    0.0
                }
            }
            // Resetting started makes the next onProgressUpdate drop this processor and search for
            // another break.
            if (playheadPositionMs >= adBreakFinishTimeOffsetMs) {
                endAdBreak(unfinishedActiveAdBreak)
                nextAdPending = false
                started = false
                defaultLogger.trace { "Ad Break Ended $unfinishedActiveAdBreak for playhead position: $playheadPositionMs" }
            }
        }

        private fun startNextAd() {
            startAd(pendingAds[adIndex])
        }

        val isStarted: Boolean
            get() = started

        // Starts the break and its first ad; once activeAdBreak is set, onProgressUpdate stops
        // searching for other breaks.
        fun start() {
            defaultLogger.trace { "start() $pendingAdBreak" }
            started = true
            startAdBreak(pendingAdBreak)
            startAd(pendingAds[adIndex])
        }

        // Reports the active ad's remaining time on the player clock as currentAdProgressMs; an ad
        // without break info gets -1 break duration, Int.MIN_VALUE ads and 0 progress.
        private fun reportAdProgress(playheadPositionMs: Double) {
            val unfinishedActiveAd = activeAd ?: return

            val currentAdProgressInfo = unfinishedActiveAd.adBreakInfo?.let { adBreakInfo ->
                var remainingAdPlaybackPositionMs = when (adBreakInfo.contentTimePosition) {
                    AdContentTimePosition.PREROLL -> unfinishedActiveAd.adStartTimeOffsetMs + unfinishedActiveAd.durationMs - playheadPositionMs
                    AdContentTimePosition.MIDROLL, AdContentTimePosition.POSTROLL -> {
                        val adStartTimeOffsetMsPlayerClock = unfinishedActiveAd.adStartTimeOffsetMs + unfinishedActiveAd.durationMs
                        val positionAdjustementMs = playheadPositionAdjustmentLookup[adBreakInfo.adBreakStartTimeOffsetMs] ?: 0.0
                        if (positionAdjustementMs == 0.0) {
                            defaultLogger.error { "positionAdjustementMs from playheadPositionAdjustmentLookup for ${adBreakInfo.adBreakStartTimeOffsetMs} is null" }
                        }
                        positionAdjustementMs + adStartTimeOffsetMsPlayerClock - playheadPositionMs
                    }
                    else -> {
                        0.0
                    }
                }

                var adBreakProgressInfo = AdProgressInfo(
                    adBreakDurationMs = adBreakInfo.durationMs.toLong(),
                    numberOfAds = pendingAds.size,
                    currentAdPosition = unfinishedActiveAd.sequence,
                    currentAdDurationMs = unfinishedActiveAd.durationMs.toLong(),
                    currentAdProgressMs = remainingAdPlaybackPositionMs.toLong()
                )
                adBreakProgressInfo
            } ?: AdProgressInfo(
                adBreakDurationMs = -1L,
                numberOfAds = Int.MIN_VALUE,
                currentAdPosition = unfinishedActiveAd.sequence,
                currentAdDurationMs = unfinishedActiveAd.durationMs.toLong(),
                currentAdProgressMs = 0
            )
            reportQuartileEvents(currentAdProgressInfo)
            coroutineScope.launch {
                defaultLogger.trace { "$currentAdProgressInfo" }
                adEventListenerProxy?.onAdPlaybackProgress(currentAdProgressInfo)
            }
        }

        // remainingMs is the duration minus the reported remaining time, so both ratios are the
        // played fraction, now and at the previous update; an event fires when the fraction
        // crosses 0.25, 0.5 or 0.75. Example: a 20000 ms ad with 14000 ms left has played 0.3, so
        // after 0.2 the first quartile fires.
        private fun reportQuartileEvents(currentAdProgressInfo: AdProgressInfo) {
            val remainingMs = currentAdProgressInfo.currentAdDurationMs - currentAdProgressInfo.currentAdProgressMs
            val previousPlaybackRatio = previousRemainingMs.toFloat() / currentAdProgressInfo.currentAdDurationMs
            val playbackRatio = remainingMs.toFloat() / currentAdProgressInfo.currentAdDurationMs
            defaultLogger.debug { "contPlaybackRatio : $playbackRatio" }
            // At most one event per update, checked from the lowest threshold up.
            val quartileEvent = if (previousPlaybackRatio < 0.25 && playbackRatio >= 0.25) {
                AdTrackingEvent.AD_FIRST_QUARTILE_EVENT
            } else if (previousPlaybackRatio < 0.50 && playbackRatio >= 0.50) {
                AdTrackingEvent.AD_MIDPOINT_EVENT
            } else if (previousPlaybackRatio < 0.75 && playbackRatio >= 0.75) {
                AdTrackingEvent.AD_THIRD_QUARTILE_EVENT
            } else {
                null
            }
            if (quartileEvent != null) {
                processAdTrackingEvent(quartileEvent)
            }
            previousRemainingMs = remainingMs
        }
    }

    /**
     * Starts the preroll stored under key 0 with totalAds refreshed from its ad list; does nothing
     * when there is no preroll break or ad list.
     */
    private fun maybeLoadPrerollAds() {
        adBreaks[INITIAL_PLAYHEAD_POSITION_MS]?.also { prerollAdBreak ->
            ads[INITIAL_PLAYHEAD_POSITION_MS]?.also { prerollAdList ->
                val updatedPrerollAdBreak = prerollAdBreak.copy(
                    totalAds = prerollAdList.size
                )
                val updatedPrerollAds = mutableListOf<AdInfo>()
                prerollAdList.forEach { prerollAd ->
                    updatedPrerollAds.add(
                        prerollAd.copy(
                            adBreakInfo = updatedPrerollAdBreak
                        )
                    )
                }
                val initialStartTimeMs = contentPlayer.playbackProperties.initialStartTimeMs
                // A start position above 0 is reset to 0 before the rule check, so it is cleared
                // whether or not the preroll plays; for live the rule is null and the preroll
                // plays.
                if ((initialStartTimeMs > 0)) {
                    contentPlayer.playbackProperties.initialStartTimeMs = 0
                    // prerolls are skipped on a later start position for auto-seek rules 400 and 402
                    val autoSeekRule = if (isVod) adPlaybackPolicyHandler?.adPlaybackPolicy?.autoSeekRule else null
                    if ((autoSeekRule == 400) || (autoSeekRule == 402)) {
                        return@maybeLoadPrerollAds
                    }
                }
                processPrerollAds(updatedPrerollAdBreak, updatedPrerollAds)
            }
        }
    }

    /**
     * Starts the processor at once, so later progress updates feed it because isStarted is already
     * true.
     */
    private fun processPrerollAds(prerollAdBreak: AdBreakInfo, prerollAds: List<AdInfo>) {
        adBreaksProcessor = AdBreaksProcessor(prerollAdBreak, prerollAds)
        adBreaksProcessor?.start()
    }

    private val internalPlayerListener = object : Player.Listener {
        // Negative times or any state other than STARTED go only to the live fallback. Otherwise
        // the playhead is the epoch time for live and the window time for VOD, matching how break
        // offsets are stored.
        override fun onProgressUpdate(currentTimeInWindowMs: Long, currentWindowDurationMs: Long) {
            defaultLogger.trace { "onProgressUpdate $currentTimeInWindowMs $currentWindowDurationMs ${adBreaksProcessor?.isStarted} $activeAdBreak" }
            if ((currentTimeInWindowMs < 0) || (contentPlayer.playbackState != PlaybackState.STARTED)) {
                maybeEndActiveAdForLivePlayback(currentTimeInWindowMs)
                return
            }
            val adBreaksProcessorStarted = adBreaksProcessor?.isStarted ?: false
            val playheadPositionMs = if (contentPlayer.isLive) contentPlayer.currentEpochTimeMs else currentTimeInWindowMs
            if (adBreaksProcessorStarted) {
                adBreaksProcessor?.onPlayheadUpdate(playheadPositionMs)
            } else {
                // A finished processor is discarded here; a new break is searched for only when
                // none is active, and a break starts only if it has an ads entry.
                adBreaksProcessor = null
                activeAdBreak ?: run {
                    findAdBreakForPlayerPlayheadPosition(playheadPositionMs)?.also { pendingAdBreak ->
                        defaultLogger.trace { "Found Ad Break $pendingAdBreak for playhead position: $currentTimeInWindowMs" }
                        ads[pendingAdBreak.adBreakStartTimeOffsetMs]?.also { ads ->
                            adBreaksProcessor = AdBreaksProcessor(pendingAdBreak, ads)
                            adBreaksProcessor?.start()
                        }
                    }
                }
            }
        }

        // For live with a negative window time, keeps a running processor fed with the epoch
        // playhead so its ads and break can still end; otherwise drops the processor.
        private fun maybeEndActiveAdForLivePlayback(currentTimeInWindowMs: Long) {
            if (contentPlayer.isLive && (currentTimeInWindowMs < 0)) {
                if ((contentPlayer.playbackState == PlaybackState.STARTED)) {
                    val adBreaksProcessorStarted = adBreaksProcessor?.isStarted ?: false
                    val playheadPositionMs = contentPlayer.currentEpochTimeMs
                    if (adBreaksProcessorStarted) {
                        adBreaksProcessor?.onPlayheadUpdate(playheadPositionMs)
                    } else {
                        adBreaksProcessor = null
                    }
                }
            }
        }

        override fun onStateChange(playbackState: PlaybackState, bufferingState: BufferingState, seekingState: SeekingState) {
            defaultLogger.trace { "onStateChange $playbackState $bufferingState $seekingState" }
            // Stopping clears the active ad, break and processor but keeps the stored breaks and
            // ads.
            if (playbackState == PlaybackState.STOPPING) {
                release()
            }
            if (playbackState == PlaybackState.STARTED) {
                // On the first STARTED state only: captures the window duration, which reruns the
                // timeline adjustment, then reports cue marker offsets to the listener if there
                // are any.
                if (!isContentDurationChangeHandled) {
                    isContentDurationChangeHandled = true
                    contentDurationChangeObserver = contentPlayer.currentWindowDurationMs.toDouble()
                    getVODSessionCuePointStartMarkers().also { markerStartTimeOffsetsMs ->
                        if (markerStartTimeOffsetsMs.isNotEmpty()) {
                            coroutineScope.launch(Dispatchers.Main.immediate) {
                                adEventListenerProxy?.onAdCuePointsAvailable(markerStartTimeOffsetsMs.toLongArray())
                            }
                        }
                    }
                }
            }
        }

        // VOD only: feeds contentDurationMs as the playhead so an active postroll whose end falls
        // at or before it is closed, then drops the processor.
        override fun onStreamEnded() {
            if (contentPlayer.isLive) {
                return
            }
            activeAdBreak?.also { unfinishedActiveAdBreak ->
                if (unfinishedActiveAdBreak.contentTimePosition == AdContentTimePosition.POSTROLL) {
                    adBreaksProcessor?.onPlayheadUpdate(contentDurationMs.toLong())
                    adBreaksProcessor = null
                }
            }
        }

        override fun onError(error: Error) {
            defaultLogger.trace { "Player error: $error" }
            release()
        }
    }

    /**
     * Kotlin runs initializers in declaration order, so this block must stay below preloadStep and
     * internalPlayerListener or they would still be null here. Events that arrive before
     * setAdEventListenerProxy are dropped, since every forward uses a null-safe call.
     */
    init {
        contentPlayer.addPreLoadStep { preloadStep() }
        contentPlayer.addListener(internalPlayerListener)
        // The collection runs on the main thread for as long as coroutineScope lives and forwards
        // each unwatched cue point list.
        if (adPlaybackPolicyHandler is DefaultAdCuePointPlaybackPolicyHandler) {
            // relay unwatched ad cue point changes to the listener
            coroutineScope.launch {
                adPlaybackPolicyHandler.unwatchedAdsCuePointsFlow().collect { adCuePoints ->
                    adEventListenerProxy?.onAdCuePointsAvailable(adCuePoints.toLongArray())
                }
            }
        }
    }

    /**
     * Returns each cue point's start offset in ms, in cue point order; a postroll sentinel adds -1
     * and then contentDurationMs, so this must run after the duration is captured.
     */
    private fun getVODSessionCuePointStartMarkers(): List<Long> {
        val adBreakStartTimeOffsetMsList = mutableListOf<Long>()
        adCuePoints.forEach { adCuePoint ->
            adBreakStartTimeOffsetMsList.add(adCuePoint.startTimeOffsetMs.toLong())
            if (adCuePoint.startTimeOffsetMs == MediaTailorAdCuePointHandler.POST_ROLL_AD_BREAK_START_POSITION_OFFSET) {
                adBreakStartTimeOffsetMsList.add(contentDurationMs.toLong())
            }
        }
        return adBreakStartTimeOffsetMsList
    }

    /**
     * Returns the first break, in adBreaks iteration order, whose start matches the playhead
     * second; that order is not sorted. VOD prerolls never match here, since they start through
     * the preload step.
     */
    private fun findAdBreakForPlayerPlayheadPosition(absolutePlayheadPositionMs: Long): AdBreakInfo? {
        defaultLogger.trace { "findAdBreakForPlayerPlayheadPosition $absolutePlayheadPositionMs ${adBreaks.size}" }
        // For VOD the playhead is taken in whole seconds minus the one-second margin, so a midroll
        // starting at 75 s on the player clock matches playheads from 75000 to 76999 ms. Live
        // compares the whole-second playhead.
        val normalizedPlayheadPositionSec = TimeUnit.MILLISECONDS.toSeconds(absolutePlayheadPositionMs) - PLAYHEAD_POSITION_ADJUSTMENT_SEC

        adBreaks.values.forEach { adBreak ->
            defaultLogger.trace { "findAdBreakForPlayerPlayheadPosition $playheadPositionAdjustmentLookup $adBreak" }
            val isMidrollAdBreak = adBreak.contentTimePosition == AdContentTimePosition.MIDROLL
            var adBreakStartTimeOffsetSec = if (!contentPlayer.isLive && isMidrollAdBreak) {
                playheadPositionAdjustmentLookup[adBreak.adBreakStartTimeOffsetMs]?.let {
                    TimeUnit.MILLISECONDS.toSeconds(adBreak.adBreakStartTimeOffsetMs.toLong() + it.toLong())
                } ?: -1L
            } else if (contentPlayer.isLive) {
                TimeUnit.MILLISECONDS.toSeconds(adBreak.adBreakStartTimeOffsetMs.toLong())
            } else {
                -1L
            }

            val marginInSeconds = PLAYHEAD_POSITION_ADJUSTMENT_SEC
            var eligableVODAdBreakLive: Long? = null
            // Live matches any playhead second from the break's start second up to, not including,
            // its end second, so a playhead that lands mid-break still starts it. Example: a break
            // at 1000000 ms lasting 30000 ms matches seconds 1000 to 1029.
            val eligableVODAdBreak = if (!contentPlayer.isLive) {
                (isMidrollAdBreak && normalizedPlayheadPositionSec <= adBreakStartTimeOffsetSec && adBreakStartTimeOffsetSec <= (normalizedPlayheadPositionSec + marginInSeconds))
            } else {
                eligableVODAdBreakLive = if (contentPlayer.isLive) {
                    TimeUnit.MILLISECONDS.toSeconds(adBreak.adBreakStartTimeOffsetMs.toLong() + adBreak.durationMs.toLong())
                } else {
                    normalizedPlayheadPositionSec + marginInSeconds
                }
                val livePlayheadPositionSec = normalizedPlayheadPositionSec + marginInSeconds
                (isMidrollAdBreak && adBreakStartTimeOffsetSec <= livePlayheadPositionSec && livePlayheadPositionSec < eligableVODAdBreakLive)
            }

            val isPostrollAdBreak = adBreak.contentTimePosition == AdContentTimePosition.POSTROLL
            // Postrolls, VOD or live, use the same one-second window around contentDurationMs
            // minus the break duration, in whole seconds.
            val oldAdjustedContentDurationSec = if (isPostrollAdBreak) {
                TimeUnit.MILLISECONDS.toSeconds(contentDurationMs.toLong() - adBreak.durationMs.toLong())
            } else {
                -1L
            }
            val eligablePostRollAd = (isPostrollAdBreak && normalizedPlayheadPositionSec <= oldAdjustedContentDurationSec && oldAdjustedContentDurationSec <= (normalizedPlayheadPositionSec + marginInSeconds))

            if (eligableVODAdBreak || eligablePostRollAd) {
                return adBreak
            }
        }
        return null
    }

    /**
     * Sets activeAdBreak and the policy handler's copy at once, then notifies on the main thread.
     */
    private fun startAdBreak(adBreak: AdBreakInfo) {
        activeAdBreak = adBreak
        defaultLogger.trace { "Ad Break Started: $adBreak" }
        if (isVod && (adPlaybackPolicyHandler is DefaultAdCuePointPlaybackPolicyHandler)) {
            adPlaybackPolicyHandler.activeAdBreak = activeAdBreak
        }
        internalPlayerContext = adCuePointCategoryPlayerContext
        coroutineScope.launch(Dispatchers.Main.immediate) {
            processAdTrackingEvent(AdTrackingEvent.AD_BREAK_STARTED_EVENT)
            adEventListenerProxy?.onAdBreakStart(adBreak)
        }
    }

    /**
     * activeAdBreak is cleared at once, but the policy handler's copy is cleared only after the
     * listener has been told the break ended.
     */
    private fun endAdBreak(adBreak: AdBreakInfo) {
        activeAdBreak = null
        defaultLogger.trace { "Ad Break Ended: $adBreak" }
        internalPlayerContext = PlayerContext.MAIN
        coroutineScope.launch(Dispatchers.Main.immediate) {
            processAdTrackingEvent(AdTrackingEvent.AD_BREAK_ENDED_EVENT)
            adEventListenerProxy?.onAdBreakEnd(adBreak)
            if (isVod && (adPlaybackPolicyHandler is DefaultAdCuePointPlaybackPolicyHandler)) {
                adPlaybackPolicyHandler.activeAdBreak = null
            }
        }
    }

    /**
     * Same pattern as startAdBreak, for a single ad.
     */
    private fun startAd(ad: AdInfo) {
        activeAd = ad
        defaultLogger.trace { "Ad Started: $ad" }
        if (isVod && (adPlaybackPolicyHandler is DefaultAdCuePointPlaybackPolicyHandler)) {
            adPlaybackPolicyHandler.activeAd = activeAd
        }
        coroutineScope.launch(Dispatchers.Main.immediate) {
            processAdTrackingEvent(AdTrackingEvent.AD_STARTED_EVENT)
            adEventListenerProxy?.onAdStart(ad)
        }
    }

    /**
     * Same pattern as endAdBreak, for a single ad.
     */
    private fun endAd(ad: AdInfo) {
        activeAd = null
        defaultLogger.trace { "Ad Ended" }
        coroutineScope.launch(Dispatchers.Main.immediate) {
            processAdTrackingEvent(AdTrackingEvent.AD_ENDED_EVENT)
            adEventListenerProxy?.onAdEnd(ad)
            if (isVod && (adPlaybackPolicyHandler is DefaultAdCuePointPlaybackPolicyHandler)) {
                adPlaybackPolicyHandler.activeAd = null
            }
        }
    }

    /**
     * Clears the active ad and break here and in the policy handler, and drops the processor. The
     * stored breaks and ads are kept.
     */
    private fun release() {
        activeAdBreak = null
        activeAd = null
        adBreaksProcessor = null
        if (isVod && (adPlaybackPolicyHandler is DefaultAdCuePointPlaybackPolicyHandler)) {
            adPlaybackPolicyHandler.activeAdBreak = null
            adPlaybackPolicyHandler.activeAd = null
        }
    }

    /**
     * Replaced on each set, so only one listener receives events.
     */
    private var adEventListenerProxy: AdEventListener? = null
    override fun setAdEventListenerProxy(adEventListener: AdEventListener) {
        this.adEventListenerProxy = adEventListener
    }
}

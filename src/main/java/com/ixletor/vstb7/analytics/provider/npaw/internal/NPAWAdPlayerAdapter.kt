/*
 * Reports ad playback from an AdComposedPlayer to NPAW through the AdAdapter base class. At
 * construction it registers a listener whose callbacks record the current ad, the current break
 * and the cue-point offsets, then fire the matching NPAW event. The getters read that shared
 * state, falling back to -1, false or "UNKNOWN" when nothing is recorded. Events queued in the
 * caller's deferred map are sent through the video adapter only once all ads have loaded, right
 * after the ad init fires.
 */
package com.ixletor.vstb7.analytics.provider.npaw.internal

import com.npaw.analytics.video.ads.AdAdapter
import com.ixletor.vstb7.error.hexErrorCode
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.error.ExceptionalError
import com.ixletor.vstb7.player.ad.AdBreakInfo
import com.ixletor.vstb7.player.ad.AdComposedPlayer
import com.ixletor.vstb7.player.ad.AdContentTimePosition
import com.ixletor.vstb7.player.ad.AdEventListener
import com.ixletor.vstb7.player.ad.AdInfo
import com.ixletor.vstb7.player.ad.AdInsertionType
import com.ixletor.vstb7.player.ad.AdTrackingEvent

import java.util.concurrent.TimeUnit

/**
 * deferredPlayerEvents is shared with the caller: it maps event names to optional attributes and
 * is emptied here once flushed.
 */
internal class NPAWAdPlayerAdapter(
    private val qpAdPlayer: AdComposedPlayer,
    private val deferredPlayerEvents: MutableMap<String, Map<String, String?>?>
) : AdAdapter<AdComposedPlayer>(qpAdPlayer) {

    /**
     * Set on ad start and cleared on ad end; the per-ad getters read it.
     */
    private var activeAd: AdInfo? = null
    /**
     * Set on break start, possibly to null, and cleared on break end; feeds the position and
     * given-ads getters.
     */
    private var activeAdBreak: AdBreakInfo? = null
    /**
     * Cue-point offsets in milliseconds, replaced whole on each cue-point callback; null until the
     * first one arrives.
     */
    private var scheduledBreakOffsetsMs: LongArray? = null

    override fun getPlayerName(): String = "Quickplay Player"
    override fun getPlayerVersion(): String = "7.1.57"

    public override fun getDuration(): Double? {
        // Truncates to whole seconds, so a 15500 ms ad reports 15.0; -1.0 when no ad is active.
        return activeAd?.let { TimeUnit.MILLISECONDS.toSeconds(it.durationMs.toLong()).toDouble() } ?: -1.0
    }

    public override fun getPlayhead(): Double? {
        // Elapsed time in fractional seconds: a 30000 ms duration with 12500 ms remaining gives
        // 17.5.
        return activeAd?.let { (it.durationMs - it.remainingTimeMs).toDouble() / 1000.0 } ?: -1.0
    }

    override fun getTitle(): String {
        return activeAd?.adVastProperties?.adTitle ?: "UNKNOWN"
    }

    override fun getResource(): String {
        return "UNKNOWN"
    }

    override fun getIsAdSkippable(): Boolean? {
        return activeAd?.isSkippable ?: false
    }

    override fun getGivenAds(): Int? {
        return activeAdBreak?.totalAds ?: -1
    }

    override fun getAdCampaign(): String {
        return activeAd?.adVastProperties?.description ?: "UNKNOWN"
    }

    override fun getAdCreativeId(): String {
        return activeAd?.adVastProperties?.creativeId ?: "UNKNOWN"
    }

    override fun getAdProvider(): String {
        return activeAd?.adVastProperties?.advertiser ?: "UNKNOWN"
    }

    override fun getAdInsertionType(): String {
        // A null insertion type from the player falls back to "UNKNOWN"; otherwise the NPAW
        // insertion-type value string is returned.
        return qpAdPlayer.adInsertionType?.let {
            when (it) {
                AdInsertionType.CSAI -> AdAdapter.InsertionType.CLIENT_SIDE
                AdInsertionType.SSAI -> AdAdapter.InsertionType.SERVER_SIDE
            }.value
        } ?: "UNKNOWN"
    }

    public override fun getPosition(): AdAdapter.AdPosition? {
        // Any other content position, or no active break, reports UNKNOWN.
        activeAdBreak?.let {
            return when (it.contentTimePosition) {
                AdContentTimePosition.PREROLL -> AdAdapter.AdPosition.PRE
                AdContentTimePosition.MIDROLL -> AdAdapter.AdPosition.MID
                AdContentTimePosition.POSTROLL -> AdAdapter.AdPosition.POST
                else -> AdAdapter.AdPosition.UNKNOWN
            }
        }
        return AdAdapter.AdPosition.UNKNOWN
    }

    override fun getGivenBreaks(): Int? {
        return scheduledBreakOffsetsMs?.size ?: -1
    }

    override fun getBreaksTime(): List<Long>? {
        // Offsets truncate to whole seconds, e.g. 90500 ms becomes 90; null before any cue points
        // arrive.
        return scheduledBreakOffsetsMs?.map { TimeUnit.MILLISECONDS.toSeconds(it) }?.toMutableList()
    }

    /** Fire all deferred events which came before ALL_ADS_LOADED_EVENT received. */
    private fun maybeFireDeferredEvents() {
        // Events go out in the map's iteration order with a copy of their attributes; with no
        // video adapter they are not sent, and the map is cleared either way, so a later
        // ALL_ADS_LOADED_EVENT does not resend them.
        if (deferredPlayerEvents.isNotEmpty()) {
            deferredPlayerEvents.forEach { (deferredEventName, attrs) ->
                getVideoAdapter()?.fireEvent(deferredEventName, attrs?.toMap())
                defaultNPAWAnalyticsAdPlayerAdapterLogger.trace { "Firing deferred event: $deferredEventName" }
            }
            deferredPlayerEvents.clear()
        }
    }

    private val internalAdEventListener : AdEventListener = object : AdEventListener {
        override fun onAdCuePointsAvailable(cuePoints: LongArray) {
            scheduledBreakOffsetsMs = cuePoints
        }

        override fun onAdStart(adInfo: AdInfo) {
            activeAd = adInfo
            // activeAd is set first so start and join read the new ad; join follows start
            // immediately.
            fireStart()
            defaultNPAWAnalyticsAdPlayerAdapterLogger.trace { "Firing ad start" }
            fireJoin()
            defaultNPAWAnalyticsAdPlayerAdapterLogger.trace { "Firing ad join" }
        }

        override fun onAdTrackingEvent(adTrackingEvent: AdTrackingEvent) {
            defaultNPAWAnalyticsAdPlayerAdapterLogger.trace { "Firing ad tracking event: $adTrackingEvent" }
            // Tracking events without a case here are logged but not forwarded.
            when (adTrackingEvent) {
                AdTrackingEvent.ALL_ADS_LOADED_EVENT -> {
                    // Init is fired before the deferred events are flushed.
                    fireAdInit()
                    defaultNPAWAnalyticsAdPlayerAdapterLogger.trace { "Firing ad init" }
                    maybeFireDeferredEvents()
                }
                AdTrackingEvent.AD_FIRST_QUARTILE_EVENT -> {
                    fireQuartile(1)
                    defaultNPAWAnalyticsAdPlayerAdapterLogger.trace { "Firing ad first quartile" }
                }
                AdTrackingEvent.AD_MIDPOINT_EVENT -> {
                    fireQuartile(2)
                    defaultNPAWAnalyticsAdPlayerAdapterLogger.trace { "Firing ad midpoint" }
                }
                AdTrackingEvent.AD_THIRD_QUARTILE_EVENT -> {
                    fireQuartile(3)
                    defaultNPAWAnalyticsAdPlayerAdapterLogger.trace { "Firing ad third quartile" }
                }
                AdTrackingEvent.AD_SKIPPED_EVENT -> {
                    fireSkip()
                    defaultNPAWAnalyticsAdPlayerAdapterLogger.trace { "Firing ad skip" }
                }
                AdTrackingEvent.AD_PAUSED_EVENT -> {
                    firePause()
                    defaultNPAWAnalyticsAdPlayerAdapterLogger.trace { "Firing ad pause" }
                }
                AdTrackingEvent.AD_RESUMED_EVENT -> {
                    fireResume()
                    defaultNPAWAnalyticsAdPlayerAdapterLogger.trace { "Firing ad resume" }
                }
                else -> {}
            }
        }

        override fun onAdEnd(adInfo: AdInfo) {
            // Cleared after the stop is fired, so the stop still describes the finished ad; from
            // then on the ad getters return their fallback values.
            fireStop()
            activeAd = null
            defaultNPAWAnalyticsAdPlayerAdapterLogger.trace { "Firing ad stop" }
        }

        override fun onAdBreakStart(adBreakInfo: AdBreakInfo?) {
            // A null break leaves position UNKNOWN and given ads -1 for the break start.
            activeAdBreak = adBreakInfo

            fireAdBreakStart()
            defaultNPAWAnalyticsAdPlayerAdapterLogger.trace { "Firing ad break start" }
        }
        override fun onAdBreakEnd(adBreakInfo: AdBreakInfo?) {
            // Unlike onAdEnd, the break is cleared before the stop fires, so the break stop reads
            // the fallback values.
            activeAdBreak = null
            fireAdBreakStop()
            defaultNPAWAnalyticsAdPlayerAdapterLogger.trace { "Firing ad break stop" }
        }
        override fun onAdError(error: com.ixletor.vstb7.error.Error) {
            // An ExceptionalError goes out as a fatal error carrying its internal exception; any
            // other error is reported as non-fatal, both keyed by the hex error code.
            if (error is ExceptionalError) {
                fireFatalError(
                    error.hexErrorCode(),
                    error.getErrorMessage(),
                    error.getContextDescription(),
                    error.getInternalException()
                )
            } else {
                fireError(
                    error.hexErrorCode(), error.getErrorMessage(), error.getContextDescription()
                )
            }

            defaultNPAWAnalyticsAdPlayerAdapterLogger.trace { "Firing ad error" }
        }
    }

    init {
        // Kotlin runs initializers in declaration order, so this init must stay below
        // internalAdEventListener or it would register an uninitialized listener.
        qpAdPlayer.registerAdListener(internalAdEventListener)
    }
}

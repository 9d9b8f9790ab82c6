/*
 * Connects the IMA ads SDK to an ExoPlayer (media3) pipeline. It chooses client-side insertion (an
 * AdsMediaSource wrapping the content with an ImaAdsLoader) or server-side insertion (an
 * ImaServerSideAdInsertionMediaSource built from an "ssai" URI), depending on the ad tag URL's
 * scheme. Callers first call setAdsContext or setPlaylistAdsContext, which store the request, set
 * the SSAI flag and build the client-side loader; then composeAdsMediaSource; and finally
 * disposeAdsContext, which releases both loaders. IMA callbacks update the shared ad, ad-break and
 * progress state, and forward it as numbered onAdEvent codes and AdEventListener calls. Pre-roll
 * timestamps feed the stream start-up timing data.
 */
package com.ixletor.vstb7.player.internal.exo.ima

import android.net.Uri
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.media3.common.AdOverlayInfo
import androidx.media3.common.AdViewProvider
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.util.Assertions
import androidx.media3.datasource.DataSpec
import androidx.media3.exoplayer.ima.ImaAdsLoader
import androidx.media3.exoplayer.ima.ImaServerSideAdInsertionMediaSource
import androidx.media3.exoplayer.ima.ImaServerSideAdInsertionUriBuilder
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ads.AdsLoader
import androidx.media3.exoplayer.source.ads.AdsMediaSource

import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.ads.interactivemedia.v3.api.CuePoint
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory
import com.google.ads.interactivemedia.v3.api.StreamManager
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.player.MediaPlaylistItem
import com.ixletor.vstb7.player.R
import com.ixletor.vstb7.player.ad.AdBreakInfo
import com.ixletor.vstb7.player.ad.AdContentTimePosition
import com.ixletor.vstb7.player.ad.AdEventListener
import com.ixletor.vstb7.player.ad.AdInfo
import com.ixletor.vstb7.player.ad.AdOverlayUIScope
import com.ixletor.vstb7.player.ad.AdProgressInfo
import com.ixletor.vstb7.player.ad.AdRequest
import com.ixletor.vstb7.player.ad.AdTrackingEvent
import com.ixletor.vstb7.player.ad.IMAAdUIVisibilityPreference
import com.ixletor.vstb7.player.ad.cuepoint.AdCuePoint
import com.ixletor.vstb7.player.internal.exo.ExoPlayerAdapter
import com.ixletor.vstb7.player.internal.exo.ima.sdk.IMAStreamManagerBridge
import com.ixletor.vstb7.player.internal.exo.ima.util.toAdBreakInfo
import com.ixletor.vstb7.player.internal.exo.ima.util.toAdInfo
import com.ixletor.vstb7.player.internal.exo.ima.util.toAdTrackingEvent
import com.ixletor.vstb7.player.internal.exo.util.toExoAdOverlayInfo
import com.ixletor.vstb7.player.model.MediaType

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import java.util.concurrent.TimeUnit

/**
 * Undetermined language
 */
private const val UNDETERMINED_LANGUAGE = "und"

internal class ExoPlayerIMAAdapter(
    private val exoPlayerAdapter: ExoPlayerAdapter,
) : AdEvent.AdEventListener, AdErrorEvent.AdErrorListener, IMAStreamManagerBridge {
    /**
     * Replaced by every setAdsContext or setPlaylistAdsContext call, and read live by
     * CustomAdsLoaderProvider, so media sources created later get whichever loader is current at
     * that moment.
     */
    internal var clientSideAdsLoader: AdsLoader? = null

    private var activeAdBreakInfo: AdBreakInfo? = null
    private var activeAdInfo: AdInfo? = null
    /**
     * Remaining whole seconds of the active ad, counted down by startAdProgress.
     */
    private var activeAdProgress: Long = 0
    private var activeAdProgressInfo: AdProgressInfo? = null
    private var adEventListener: AdEventListener? = null
    /**
     * Set just before a loader is built, and used as the start point for a pre-roll failure when
     * no LOADED time exists.
     */
    private var adLoaderInitTimeMs: Long = 0
    private var adRequest: AdRequest? = null
    private var adUIVisibilityPreference: IMAAdUIVisibilityPreference? = null
    private var exoAdOverlayView: FrameLayout? = null
    private var exoAdRenderingFrame: FrameLayout? = null
    private var exoOverlayView: FrameLayout? = null
    /**
     * Together with isAdBreakStarted, this makes the break start and end notifications fire once
     * each, even when several IMA events signal the same transition.
     */
    private var isAdBreakEnded = false
    private var isAdBreakStarted = false
    /**
     * The three pre-roll timestamps use 0 to mean "not recorded yet"; getPreRollAdLoadTimeMs
     * checks them for 0.
     */
    private var preRollAdFailedTimeMs: Long = 0
    private var preRollAdLoadedTimeMs: Long = 0
    private var preRollAdStartedTimeMs: Long = 0
    private var serverSideAdsLoader: ImaServerSideAdInsertionMediaSource.AdsLoader? = null
    private var streamManager: StreamManager? = null
    private var isSSAIStream = false

    /**
     * Auto-plays ad breaks, applies the request's language and media timeout when usable, and
     * stamps adLoaderInitTimeMs. With a null adRequest, the SDK defaults are kept.
     */
    private fun buildCSAIAdsLoader(): ImaAdsLoader {
        val imaSdkSettings = ImaSdkFactory.getInstance().createImaSdkSettings().apply {
            setAutoPlayAdBreaks(true)
        }

        val languageTag = adRequest?.languageTag

        // A null, empty or "und" tag leaves the SDK's default language in place.
        if (languageTag != null && languageTag.isNotEmpty() && languageTag != UNDETERMINED_LANGUAGE) {
            imaSdkSettings.language = languageTag
        }

        val imaAdsLoaderBuilder = ImaAdsLoader.Builder(exoPlayerAdapter.appContext).apply {
            setAdEventListener(this@ExoPlayerIMAAdapter)
            setAdErrorListener(this@ExoPlayerIMAAdapter)
            setImaSdkSettings(imaSdkSettings)
        }

        // Only positive values are applied. For example, 8000 sets an 8000 ms timeout, while 0 or
        // a negative value keeps the loader's default.
        adRequest?.loadMediaTimeoutMs?.toInt()?.takeIf { it > 0 }?.let {
            imaAdsLoaderBuilder.setMediaLoadTimeoutMs(it)
        }

        adLoaderInitTimeMs = SystemClock.elapsedRealtime()

        return imaAdsLoaderBuilder.build()
    }

    /**
     * Uses the same settings as the client-side loader, but passes the view provider so
     * server-side ads render into the same overlay views.
     */
    private fun buildSSAIAdsLoader(adViewProvider: CustomAdViewProvider): ImaServerSideAdInsertionMediaSource.AdsLoader {
        val imaSdkSettings = ImaSdkFactory.getInstance().createImaSdkSettings().apply {
            setAutoPlayAdBreaks(true)
        }

        val languageTag = adRequest?.languageTag

        if (languageTag != null && languageTag.isNotEmpty() && languageTag != UNDETERMINED_LANGUAGE) {
            imaSdkSettings.language = languageTag
        }

        return ImaServerSideAdInsertionMediaSource.AdsLoader.Builder(exoPlayerAdapter.appContext, adViewProvider).apply {
            setAdEventListener(this@ExoPlayerIMAAdapter)
            setAdErrorListener(this@ExoPlayerIMAAdapter)
            setImaSdkSettings(imaSdkSettings)
        }.also {
            adLoaderInitTimeMs = SystemClock.elapsedRealtime()
        }.build()
    }

    /**
     * Wraps the "ssai" ad tag URI in a MediaItem and passes it to the shared factory. This relies
     * on prepareAdsLoadingAndRendering having registered the server-side factory first.
     */
    private fun buildSSAIAdsMediaSource(): MediaSource {
        val adTagUrl = adRequest?.adTagUrl
        val mediaItem = MediaItem.Builder()
            .setUri(adTagUrl?.let { Uri.parse(it) })
            .build()

        val mediaSourceFactory = exoPlayerAdapter.exoMediaSourceFactory

        // The DRM provider is replaced on the shared factory only when a session manager is built;
        // otherwise the factory's existing provider stays.
        exoPlayerAdapter.buildDRMSessionManager()?.let { drmSession ->
            mediaSourceFactory.setDrmSessionManagerProvider {
                drmSession
            }
        }

        return mediaSourceFactory.createMediaSource(mediaItem)
    }

    /**
     * Requires a non-null adRequest with a non-null adTagUrl, because the !! below throws
     * otherwise.
     */
    private fun composeCSAIAdsMediaSource(
        adsLoader: AdsLoader,
        contentSource: MediaSource,
        adViewProvider: AdViewProvider
    ): MediaSource {
        val adTagUrl = adRequest?.adTagUrl
        val adTagDataSpec = DataSpec.Builder()
            .setUri(adTagUrl!!)
            .build()
        // Passed to AdsMediaSource as the ads identifier, so the ad playback state is tied to this
        // content URL and ad tag pair.
        val contentIds = Pair(exoPlayerAdapter.contentURL, adTagUrl)

        return AdsMediaSource(
            contentSource,
            adTagDataSpec,
            contentIds,
            exoPlayerAdapter.exoMediaSourceFactory,
            adsLoader,
            adViewProvider
        )
    }

    /**
     * Inflation and lookups run on the main thread. With attachToRoot set to false, the frame is
     * inflated against the parent's layout params but not added to it. A view whose id is missing
     * is simply left out of adPlayerViews.
     */
    private suspend fun prepareAdRenderingView() {
        withContext(Dispatchers.Main) {
            exoAdRenderingFrame = LayoutInflater.from(exoPlayerAdapter.appContext)
                .inflate(R.layout.ad_rendering_view, exoPlayerAdapter.exoRenderingFrameParent, false)
                    as FrameLayout

            exoOverlayView = exoAdRenderingFrame?.findViewById(R.id.exo_overlay)
            exoAdOverlayView = exoAdRenderingFrame?.findViewById(R.id.exo_ad_overlay)

            exoPlayerAdapter.adPlayerViews = buildList {
                exoAdOverlayView?.also {
                    add(it)
                }

                exoOverlayView?.also {
                    add(it)
                }
            }
        }
    }

    /**
     * The order matters here. The views must exist before the view provider queries them, and the
     * factory gets its local ad insertion components before the optional server-side factory is
     * registered. Loaders are attached to the player only if a player already exists.
     */
    private suspend fun prepareAdsLoadingAndRendering(
        csaiAdsLoader: AdsLoader
    ): AdViewProvider {
        prepareAdRenderingView()

        val customAdViewProvider = CustomAdViewProvider(adRequest?.adOverlayUIScopes)
        val customAdLoaderProvider = CustomAdsLoaderProvider()

        exoPlayerAdapter.exoMediaSourceFactory.setLocalAdInsertionComponents(
            customAdLoaderProvider,
            customAdViewProvider
        )

        // The server-side loader and its factory are created only for SSAI streams; client-side
        // streams leave serverSideAdsLoader null.
        if (isSSAIStream) {
            serverSideAdsLoader = buildSSAIAdsLoader(customAdViewProvider).also {
                exoPlayerAdapter.exoMediaSourceFactory.setServerSideAdInsertionMediaSourceFactory(
                    ImaServerSideAdInsertionMediaSource.Factory(it, exoPlayerAdapter.exoMediaSourceFactory)
                )
            }
        }

        if (isSSAIStream) {
            exoPlayerAdapter.exoPlayer?.also {
                serverSideAdsLoader?.setPlayer(it)
            }
        }

        exoPlayerAdapter.exoPlayer?.also {
            csaiAdsLoader.setPlayer(it)
        }

        return customAdViewProvider
    }

    /**
     * Entry point for building the playable source. A caller-supplied view provider skips view
     * inflation and loader wiring. The SSAI flag decides whether the content source is wrapped or
     * replaced by the server-side source.
     */
    internal suspend fun composeAdsMediaSource(
        adsLoader: AdsLoader,
        contentSource: MediaSource,
        adViewProvider: AdViewProvider?
    ): MediaSource {
        exoPlayerAdapter.adapterLogger.trace { "ad provider is $adViewProvider" }

        exoPlayerAdapter.exoPlayer?.also {
            adsLoader.setPlayer(it)
        }

        val customAdViewProvider = adViewProvider
            ?: prepareAdsLoadingAndRendering(adsLoader)

        return if (isSSAIStream) {
            buildSSAIAdsMediaSource()
        } else {
            composeCSAIAdsMediaSource(adsLoader, contentSource, customAdViewProvider)
        }
    }

    /**
     * Scans the requests in order and stops at the first one that is SSAI. For example, with
     * [client, ssai, client], the flag ends up true after the second. An empty list leaves the
     * flag unchanged. The stored request is the first one with overlay scopes, or null if none has
     * any; the loader is then built with default language and timeout.
     */
    internal suspend fun setPlaylistAdsContext(
        adRequest: List<MediaPlaylistItem.AdsConfiguration.AdRequest>
    ) {
        for (request in adRequest) {
            setSSAIStreamContext(request.adTagUrl ?: maybeBuildAdTagURL(request))

            if (isSSAIStream) {
                break
            }
        }

        this.adRequest = adRequest.firstOrNull {
            it.adOverlayUIScopes.isNotEmpty()
        }

        clientSideAdsLoader = buildCSAIAdsLoader()
    }

    /**
     * Posted to the UI handler, so the views are cleared later on that thread rather than during
     * this call. exoOverlayView keeps its reference.
     */
    private fun disposeAdRenderingView() {
        exoPlayerAdapter.exoUIHandler.post {
            exoAdOverlayView?.also {
                exoAdRenderingFrame?.removeView(it)
                exoAdOverlayView = null
            }

            exoAdRenderingFrame = null
        }
    }

    /**
     * Does nothing when no ad is active. Otherwise it notifies both listeners and clears the ad
     * and progress state, so a repeated COMPLETED event is ignored.
     */
    private fun endAd() {
        activeAdInfo?.also {
            exoPlayerAdapter.listener.onAdEvent(404, it)
            adEventListener?.onAdEnd(it)

            activeAdInfo = null
            activeAdProgress = 0
            activeAdProgressInfo = null
        }
    }

    /**
     * AD_BREAK_ENDED and CONTENT_RESUME_REQUESTED both lead here. This guard turns the second
     * signal, or an end without a start, into a no-op.
     */
    private fun endAdBreak() {
        if (isAdBreakEnded || !isAdBreakStarted) {
            return
        }

        isAdBreakEnded = true
        isAdBreakStarted = false
        exoPlayerAdapter.listener.onAdEvent(
            402,
            activeAdBreakInfo
        )
        adEventListener?.onAdBreakEnd(activeAdBreakInfo)
        activeAdBreakInfo = null
    }

    // Time from the ad load (or loader init) until the pre-roll started or failed; 0 when unknown.
    private fun getPreRollAdLoadTimeMs(): Long {
        // Worked examples. With loaded 1000 and started 1800, the result is 800. With started 0,
        // loaded 1000 and failed 2500, it is 1500. With loaded 0, init 500 and failed 2500, it is
        // 2000.
        return if (preRollAdStartedTimeMs == 0L || preRollAdLoadedTimeMs == 0L) {
            if (preRollAdFailedTimeMs == 0L || preRollAdLoadedTimeMs == 0L) {
                if (preRollAdFailedTimeMs == 0L || adLoaderInitTimeMs == 0L) {
                    0
                } else {
                    preRollAdFailedTimeMs - adLoaderInitTimeMs
                }
            } else {
                preRollAdFailedTimeMs - preRollAdLoadedTimeMs
            }
        } else {
            preRollAdStartedTimeMs - preRollAdLoadedTimeMs
        }
    }

    /**
     * True only for the first ad of a pre-roll break. An event without an ad gives false.
     */
    private fun isPreRollAd(adEvent: AdEvent): Boolean {
        val adBreakInfo = adEvent.ad?.toAdBreakInfo()

        return (adBreakInfo?.contentTimePosition == AdContentTimePosition.PREROLL &&
                adBreakInfo?.adSequencePosition == 1)
    }

    /**
     * Records the failure moment, then immediately pushes the derived load time into the start-up
     * data held by the adapter.
     */
    private fun setAdFailedTime() {
        preRollAdFailedTimeMs = SystemClock.elapsedRealtime()

        val streamStartUpTimeData = exoPlayerAdapter.streamStartUpTimeData.recordPreRollAdLoadTimeMs(
            getPreRollAdLoadTimeMs()
        )

        exoPlayerAdapter.updateStreamStartUpTimeData(streamStartUpTimeData)
    }

    private fun setAdLoadedTime() {
        preRollAdLoadedTimeMs = SystemClock.elapsedRealtime()
    }

    private fun setAdStartedTime() {
        preRollAdStartedTimeMs = SystemClock.elapsedRealtime()

        val streamStartUpTimeData = exoPlayerAdapter.streamStartUpTimeData.recordPreRollAdLoadTimeMs(
            getPreRollAdLoadTimeMs()
        )

        exoPlayerAdapter.updateStreamStartUpTimeData(streamStartUpTimeData)
    }

    /**
     * The scheme comparison is case-sensitive, and a URL with no scheme gives false.
     */
    private fun setSSAIStreamContext(adTagUrl: String) {
        isSSAIStream = Uri.parse(adTagUrl).scheme == "ssai"
    }

    /**
     * When no break is open, the break info is taken from the ad itself, so the break start
     * notification comes before the ad start notification.
     */
    private fun startAd(adEvent: AdEvent) {
        activeAdInfo = adEvent.ad.toAdInfo()?.apply {
            updateActiveAdProgressInfo(this)
        }

        if (!isAdBreakStarted) {
            activeAdBreakInfo = activeAdInfo?.adBreakInfo
            startAdBreak()
        }

        exoPlayerAdapter.listener.onAdEvent(403, activeAdInfo)

        if (isPreRollAd(adEvent)) {
            setAdStartedTime()
        }

        adEventListener?.onAdStart(activeAdInfo!!)
    }

    private fun startAdBreak() {
        isAdBreakStarted = true
        isAdBreakEnded = false
        exoPlayerAdapter.listener.onAdEvent(401, activeAdBreakInfo)
        adEventListener?.onAdBreakStart(activeAdBreakInfo)
    }

    /**
     * Each call decrements before reporting. For a 15000 ms ad (15 s), the first call reports
     * 14000, the fifteenth reports 0, and later calls return without notifying.
     */
    private fun startAdProgress() {
        activeAdProgress--

        if (activeAdProgress < 0) {
            return
        }

        val elapsedTimeMs = TimeUnit.SECONDS.toMillis(activeAdProgress)

        activeAdProgressInfo?.copy(
            currentAdProgressMs = elapsedTimeMs
        )?.also {
            adEventListener?.onAdPlaybackProgress(it)
        }
    }

    /**
     * IMA cue times are doubles in milliseconds. For example, a cue from 30000 to 60000 yields a
     * duration of 30000 and an offset of 30000, with no id.
     */
    private fun toAdCuePoint(cuePoint: CuePoint): IMAAdCuePoint {
        return IMAAdCuePoint(
            durationMs = (cuePoint.endTimeMs - cuePoint.startTimeMs),
            startTimeOffsetMs = cuePoint.startTimeMs,
            isSkippable = false
        )
    }

    /**
     * The millisecond duration is truncated to whole seconds, so 15500 gives 15. Progress starts
     * at the full ad duration. Without break info, -1 and Integer.MIN_VALUE stand in for the break
     * duration and ad count.
     */
    private fun updateActiveAdProgressInfo(adInfo: AdInfo) {
        activeAdProgress = TimeUnit.MILLISECONDS.toSeconds(adInfo.durationMs.toLong())
        activeAdProgressInfo = adInfo.adBreakInfo?.run {
            AdProgressInfo(
                adBreakDurationMs = durationMs.toLong(),
                numberOfAds = totalAds,
                currentAdPosition = adInfo.sequence,
                currentAdProgressMs = adInfo.durationMs.toLong(),
                currentAdDurationMs = adInfo.durationMs.toLong()
            )
        } ?: AdProgressInfo(
            adBreakDurationMs = -1,
            numberOfAds = Integer.MIN_VALUE,
            currentAdPosition = adInfo.sequence,
            currentAdProgressMs = adInfo.durationMs.toLong(),
            currentAdDurationMs = adInfo.durationMs.toLong()
        )
    }

    /**
     * Returns 0 when no stream manager is present; the reverse mapping below behaves the same way.
     */
    override fun getContentTimeForStreamTimeMs(streamTimeMs: Long): Long {
        return streamManager?.getContentTimeMsForStreamTimeMs(streamTimeMs) ?: 0
    }

    /**
     * Each IMA cue maps to exactly one IMAAdCuePoint; the list is empty when there is no stream
     * manager.
     */
    override val cuePoints: List<AdCuePoint>
        get() {
        val cuePoints = streamManager?.cuePoints ?: listOf()
        return cuePoints.flatMap {
            listOf(toAdCuePoint(it))
        }
    }

    override fun getPreviousCuePointForStreamTimeMs(streamTimeMs: Long): AdCuePoint? {
        return streamManager?.getPreviousCuePointForStreamTimeMs(streamTimeMs)?.run {
            toAdCuePoint(this)
        }
    }

    override fun getStreamTimeForContentTimeMs(contentTimeMs: Long): Long {
        return streamManager?.getStreamTimeMsForContentTimeMs(contentTimeMs) ?: 0
    }

    /**
     * Sets only the fields the request provides, and skips empty tag parameters. A format other
     * than DASH or HLS fails checkState with an IllegalStateException. The built URI uses the
     * scheme that setSSAIStreamContext recognizes.
     */
    internal fun maybeBuildAdTagURL(adRequest: MediaPlaylistItem.AdsConfiguration.AdRequest): String {
        val uriBuilder = ImaServerSideAdInsertionUriBuilder()

        adRequest.adsId?.let { uriBuilder.setAdsId(it) }
        adRequest.apiKey?.let { uriBuilder.setApiKey(it) }
        adRequest.contentUrl?.let { uriBuilder.setContentUrl(it) }
        adRequest.streamActivityMonitorId?.let { uriBuilder.setStreamActivityMonitorId(it) }
        adRequest.manifestSuffix?.let { uriBuilder.setManifestSuffix(it) }
        adRequest.adTagParameters?.takeIf { it.isNotEmpty() }?.let { uriBuilder.setAdTagParameters(it) }
        adRequest.loadMediaTimeoutMs?.let { uriBuilder.setLoadVideoTimeoutMs(it.toInt()) }

        when (adRequest.format) {
            MediaType.DASH -> uriBuilder.setFormat(C.CONTENT_TYPE_DASH)
            MediaType.HLS -> uriBuilder.setFormat(C.CONTENT_TYPE_HLS)
            else -> Assertions.checkState(false)
        }

        adRequest.videoId?.let { uriBuilder.setVideoId(it) }
        adRequest.contentSourceId?.let { uriBuilder.setContentSourceId(it) }
        adRequest.assetKey?.let { uriBuilder.setAssetKey(it) }
        adRequest.authToken?.let { uriBuilder.setAuthToken(it) }

        return uriBuilder.build().toString()
    }

    /**
     * Each call advances the countdown by one second, so the caller decides the reporting cadence.
     */
    internal fun notifyCurrentAdPlaybackProgress() {
        startAdProgress()
    }

    /**
     * A failure time is recorded only while no pre-roll has started. The message falls back to the
     * stack trace when there is no localized message.
     */
    override fun onAdError(adErrorEvent: AdErrorEvent) {
        if (preRollAdStartedTimeMs == 0L) {
            setAdFailedTime()
        }

        val e = Error.create(
            adErrorEvent.error.errorCodeNumber,
            adErrorEvent.error.localizedMessage ?: adErrorEvent.error.stackTraceToString(),
            adErrorEvent.error.errorType.name
        )

        exoPlayerAdapter.listener.onAdEvent(405, e)
        adEventListener?.onAdError(e)
    }

    /**
     * Every known tracking event is forwarded before the state handling below, including types
     * that the when block ignores.
     */
    override fun onAdEvent(adEvent: AdEvent) {
        exoPlayerAdapter.adapterLogger.info { "event: ${adEvent.type.name}" }

        toAdTrackingEvent(adEvent).also {
            if (it != AdTrackingEvent.AD_UNKNOWN_EVENT) {
                adEventListener?.onAdTrackingEvent(it)
            }
        }

        when (adEvent.type) {
            AdEvent.AdEventType.LOADED -> {
                exoPlayerAdapter.adapterLogger.trace { "VAST response has been received." }

                if (isPreRollAd(adEvent)) {
                    setAdLoadedTime()
                }
            }
            AdEvent.AdEventType.STARTED -> startAd(adEvent)
            AdEvent.AdEventType.COMPLETED -> endAd()
            // CONTENT_PAUSE_REQUESTED and AD_BREAK_STARTED can each open a break; the
            // isAdBreakStarted guard lets whichever arrives first win.
            AdEvent.AdEventType.CONTENT_PAUSE_REQUESTED -> {
                if (isAdBreakStarted) {
                    return
                }

                try {
                    activeAdBreakInfo = adEvent.ad.toAdBreakInfo()
                } catch (error: Exception) {
                    // ad break info could not be read; the current one is kept
                }

                // If no break info was ever read, no break is opened.
                if (activeAdBreakInfo != null) {
                    startAdBreak()
                }
            }
            AdEvent.AdEventType.AD_BREAK_STARTED -> {
                if (isAdBreakStarted) {
                    return
                }

                try {
                    activeAdBreakInfo = adEvent.ad.toAdBreakInfo()
                } catch (error: Exception) {
                    // ad break info could not be read; the current one is kept
                }

                if (activeAdBreakInfo != null) {
                    startAdBreak()
                }
            }
            AdEvent.AdEventType.AD_BREAK_ENDED, AdEvent.AdEventType.CONTENT_RESUME_REQUESTED -> endAdBreak()
            AdEvent.AdEventType.ALL_ADS_COMPLETED -> {
                exoPlayerAdapter.adapterLogger.trace { "Done playing all ads, if any, in ads response." }
            }
            // A LOG event for the first pre-roll ad, arriving before that ad started, is recorded
            // as a pre-roll failure for start-up timing.
            AdEvent.AdEventType.LOG -> {
                if (!isPreRollAd(adEvent)) {
                    return
                }

                if (preRollAdStartedTimeMs == 0L) {
                    setAdFailedTime()
                }
            }
            else -> return
        }
    }

    /**
     * Does nothing when there is no stream manager.
     */
    override fun replaceAdTagParameters(adTagParameters: MutableMap<String, String>) {
        streamManager?.replaceAdTagParameters(adTagParameters)
    }

    /**
     * Fails with an IllegalStateException before any field changes if the tag URL is null. On
     * success, it replaces the request, listener, preference and client-side loader.
     */
    internal fun setAdsContext(
        adRequest: AdRequest,
        adEventListener: AdEventListener,
        adUIVisibilityPreference : IMAAdUIVisibilityPreference?
    ) {
        val adTagUrl = checkNotNull(adRequest.adTagUrl) {
            "Ad request's tag URL cannot be null"
        }
        setSSAIStreamContext(adTagUrl)
        this.adRequest = adRequest
        this.adEventListener = adEventListener
        this.adUIVisibilityPreference = adUIVisibilityPreference
        clientSideAdsLoader = buildCSAIAdsLoader()
    }

    /**
     * The player is detached before the loader is released. The loaders are nulled, so
     * CustomAdsLoaderProvider returns null afterward. View cleanup is posted and finishes
     * asynchronously.
     */
    internal fun disposeAdsContext() {
        clientSideAdsLoader?.setPlayer(null)
        clientSideAdsLoader?.release()
        clientSideAdsLoader = null

        serverSideAdsLoader?.release()
        serverSideAdsLoader = null

        isSSAIStream = false

        disposeAdRenderingView()
    }

    /**
     * Ignores the ads configuration and returns whatever clientSideAdsLoader holds at call time.
     */
    inner class CustomAdsLoaderProvider : AdsLoader.Provider {
        override fun getAdsLoader(adsConfiguration: MediaItem.AdsConfiguration): AdsLoader? {
            return clientSideAdsLoader
        }
    }

    /**
     * Reports the transparent overlay as not affecting viewability, followed by any scopes the
     * request declared.
     */
    inner class CustomAdViewProvider(
        private val adOverlayUIScopes: List<AdOverlayUIScope>? = null) : AdViewProvider {
        override fun getAdOverlayInfos(): List<AdOverlayInfo> {
            return buildList {
                exoOverlayView?.also {
                    val vastOverlayInfo = AdOverlayInfo.Builder(
                        it,
                        AdOverlayInfo.PURPOSE_NOT_VISIBLE
                    ).setDetailedReason("Transparent overlay does not impact viewability").build()

                    add(vastOverlayInfo)
                }

                if (!adOverlayUIScopes.isNullOrEmpty()) {
                    adOverlayUIScopes.forEach {
                        add(it.toExoAdOverlayInfo())
                    }
                }
            }
        }

        /**
         * Throws an IllegalStateException when the ad overlay view was never inflated or has
         * already been cleared by disposeAdRenderingView.
         */
        override fun getAdViewGroup(): ViewGroup {
            return Assertions.checkStateNotNull(
                exoAdOverlayView,
                "exo_ad_overlay must be present for ad playback"
            )
        }
    }

    /**
     * Defaults to no id and a -1.0 skip offset. toAdCuePoint also always passes isSkippable as
     * false.
     */
    data class IMAAdCuePoint internal constructor(
        override val id: String? = null,
        override val durationMs: Double,
        override val startTimeOffsetMs: Double,
        override val isSkippable: Boolean = false,
        override val skipOffsetMs: Double? = -1.0
    ) : AdCuePoint
}

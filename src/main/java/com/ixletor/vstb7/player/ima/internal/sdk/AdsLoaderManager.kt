/*
 * Runs one IMA DAI stream session and turns its SDK callbacks into player state and listener
 * events. Construction builds the ads loader around a VideoStreamPlayer bridge and a rendering
 * view. load() requests a VOD or live stream, and the SDK hands the stitched URL to loadUrl, which
 * pushes it into a conflated channel that getStreamURL awaits with a timeout. onAdsManagerLoaded
 * starts the stream manager. onAdEvent and onAdError then drive ad and break start/end, cue points
 * and tracking events into AdEventListenerProxy and the attached IMADaiAdsPlayer. setPlayer must
 * follow load(): it attaches the player with a PlayerEventListener that feeds playback back to the
 * SDK, and playback finishing releases the SDK objects.
 */
package com.ixletor.vstb7.player.ima.internal.sdk

import android.content.Context
import android.os.SystemClock
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.media3.common.AdOverlayInfo
import androidx.media3.common.AdViewProvider
import androidx.media3.common.util.Assertions
import com.google.ads.interactivemedia.v3.api.AdError
import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.ads.interactivemedia.v3.api.AdsLoader
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory
import com.google.ads.interactivemedia.v3.api.StreamDisplayContainer
import com.google.ads.interactivemedia.v3.api.StreamManager
import com.google.ads.interactivemedia.v3.api.StreamRequest
import com.google.ads.interactivemedia.v3.api.UiElement
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate
import com.google.ads.interactivemedia.v3.api.player.VideoStreamPlayer
import com.google.ads.interactivemedia.v3.api.player.VideoStreamPlayer.VideoStreamPlayerCallback
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.ad.AdBreakInfo
import com.ixletor.vstb7.player.ad.AdContentTimePosition
import com.ixletor.vstb7.player.ad.AdInfo
import com.ixletor.vstb7.player.ad.AdOverlayUIScope
import com.ixletor.vstb7.player.ad.AdProgressInfo
import com.ixletor.vstb7.player.ad.AdTrackingEvent
import com.ixletor.vstb7.player.ad.IMAAdUIVisibilityPreference
import com.ixletor.vstb7.player.ad.cuepoint.util.toAdBreakInfoGroups
import com.ixletor.vstb7.player.ima.internal.util.toAdBreakInfo
import com.ixletor.vstb7.player.ima.internal.util.toAdInfo
import com.ixletor.vstb7.player.ima.internal.util.toAdTrackingEvent
import com.ixletor.vstb7.player.ima.internal.util.toExoAdOverlayInfo
import com.ixletor.vstb7.player.ima.internal.util.toFriendlyObstructionPurpose
import com.ixletor.vstb7.player.ima.internal.util.toStreamFormat
import com.ixletor.vstb7.player.ima.model.IMAAdCuePoint
import com.ixletor.vstb7.player.ima.model.ssai.SSAIAdsRequest
import com.ixletor.vstb7.player.ima.model.ssai.live.LiveSSAIAdsRequest
import com.ixletor.vstb7.player.ima.model.ssai.vod.VodSSAIAdsRequest
import com.ixletor.vstb7.player.internal.exo.ExoPlayerAdapter
import com.ixletor.vstb7.player.model.PlaybackState
import com.ixletor.vstb7.player.model.PlayerContext
import com.ixletor.vstb7.player.model.SeekPreference
import com.ixletor.vstb7.util.formatTimeInHHMMSS
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.TimeUnit
import kotlin.math.floor

private const val STREAM_LOAD_TIMEOUT_MS = 10000L // 10 seconds
private const val MAX_AUDIO_VOLUME = 100 //in %
private const val  PLAYER_TYPE = "ExoPlayer"
private const val PLAYER_VERSION = "Media3-1.8.0"

/**
 * Class which manages the Google IMA DAI Ads Loader. It processes and manages the
 * events and information received from the Google IMA DAI Sdk.
 */
class AdsLoaderManager(
    private val context: Context,
    internal val adUIElementVisibilityPreference: IMAAdUIVisibilityPreference?,
    private val logger: Logger
) : AdEvent.AdEventListener, AdErrorEvent.AdErrorListener, AdsLoader.AdsLoadedListener {

    /**
     * Set by getStreamURL when no URL arrived in time; only setPlayer copies it into the player,
     * so a change after attachment does not reach an already attached player.
     */
    private var isPlayingFallbackURL = false
    private val sdkFactory = ImaSdkFactory.getInstance()
    private lateinit var adsLoader: AdsLoader
    private lateinit var adsRenderingView: ViewGroup
    private lateinit var streamRequest: StreamRequest
    /**
     * Exists only after onAdsManagerLoaded; setPlayer and releaseAdsLoader check isInitialized,
     * while the other readers rely on the SDK having loaded it first.
     */
    private lateinit var streamManager: StreamManager
    private lateinit var adsRequest: SSAIAdsRequest
    /**
     * Both this and adsRequest are assigned by load(); the timeout branch of getStreamURL and the
     * cue point collector in setPlayer use the proxy, so load must run before them.
     */
    private lateinit var adEventListenerProxy: AdEventListenerProxy
    /**
     * Conflated channel: it holds at most one URL, and a newer URL replaces one not yet received,
     * so getStreamURL gets the latest URL the SDK sent.
     */
    private val streamURLTransferQueue = Channel<String>(Channel.CONFLATED)
    /**
     * Null until setPlayer; every use of this field goes through ?. so SDK callbacks that arrive
     * before attachment only update this manager's own state.
     */
    private var adsPlayer: IMADaiAdsPlayer? = null
    /**
     * Filled once by processCuePointChangedEvent. setPlayer gives the player this same map
     * instance, so breaks added after attachment are visible through the player's reference; the
     * policy handler only holds the values list taken at attach time.
     */
    private var adBreaks: MutableMap<Double, AdBreakInfo> = mutableMapOf()
    /**
     * Cue point start markers in content time. processCuePointChangedEvent reassigns rather than
     * mutates this list, so only a player attached afterwards receives it through setPlayer.
     */
    private var vodSessionCuePointStartMarkers: List<Long> = emptyList()
    /**
     * True from startAdBreak until the deferred reset in endAdBreak. It stops a break from
     * starting twice when AD_BREAK_STARTED, CONTENT_PAUSE_REQUESTED or STARTED arrive for the same
     * break, and it gates ad progress reporting.
     */
    private var isAdBreakStarted = false
    private var isAttachedToPlayer = false
    /**
     * Callbacks the SDK registers through the VideoStreamPlayer bridge; PlayerEventListener fans
     * player events out to each of them.
     */
    private val videoStreamPlayerCallbacks = mutableListOf<VideoStreamPlayerCallback>()
    private var activeAdInfo: AdInfo? = null
    /**
     * Remaining ad time in whole seconds, counted down by one on each progress callback while a
     * break runs and playback is not paused.
     */
    private var activeAdProgress: Long = 0L
    private var activeAdProgressInfo: AdProgressInfo? = null
    private var activeAdBreakInfo: AdBreakInfo? = null
    /**
     * Main-thread scope; the SupervisorJob keeps one failed child coroutine, such as the cue point
     * collector, from cancelling the others.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private var cuePointsCollectionJob: Job? = null
    /**
     * Serializes the launched endAdBreak bodies so that checking and clearing isAdBreakStarted
     * happens as one step per end request.
     */
    private val mutex = Mutex()
    /**
     * These timestamps come from SystemClock.elapsedRealtime(). Zero means the event has not been
     * recorded yet, and the two derived durations below depend on that.
     */
    private var streamLoadStartTimeMs = 0L
    private var streamLoadCompletionTimeMs = 0L
    private var streamLoadFailedTimeMs = 0L
    private var preRollAdLoadedTimeMs = 0L
    private var preRollAdStartedTimeMs = 0L
    private var preRollAdFailedTimeMs = 0L

    /**
     * The loader, display container and rendering view exist from construction on, before load()
     * is called.
     */
    init {
        createAdsLoader()
    }

    /**
     * Time from requestStream until the URL arrives, or until the getStreamURL timeout if no URL
     * came. For example, start 1000 and completion 3500 give 2500. It is zero if load() never ran
     * or neither end was recorded.
     */
    private val streamUrlFetchTimeMs: Long
        get() = if (streamLoadStartTimeMs == 0L) {
            0L
        } else if (streamLoadCompletionTimeMs != 0L) {
            streamLoadCompletionTimeMs - streamLoadStartTimeMs
        } else if (streamLoadFailedTimeMs != 0L) {
            streamLoadFailedTimeMs - streamLoadStartTimeMs
        } else {
            0L
        }

    /**
     * Time from the pre-roll LOADED event to the pre-roll ad start, e.g. loaded 5000 and started
     * 5800 give 800. If the start is missing but a failure time exists, the failure time minus the
     * loaded time is used instead.
     */
    private val preRollAdLoadTimeMs: Long
        get() = if (preRollAdStartedTimeMs != 0L && preRollAdLoadedTimeMs != 0L) {
            preRollAdStartedTimeMs - preRollAdLoadedTimeMs
        } else if (preRollAdFailedTimeMs != 0L) {
            preRollAdFailedTimeMs - preRollAdLoadedTimeMs
        } else {
            0L
        }

    /**
     * Player callbacks consumed by the ads loader manager in addition to the IMA stream player callbacks.
     */
    interface StreamEventListener : VideoStreamPlayerCallback {
        /**
         * IMADaiAdsPlayer calls this on every content progress update; the implementation here
         * runs the ad progress countdown.
         */
        fun onPlaybackProgress()
        /**
         * Called when the content player reaches STOPPING or IDLE; the implementation here
         * releases the IMA objects.
         */
        fun onPlaybackFinished()
        /**
         * Called from IMADaiAdsPlayer.replaceAdTagParameters to pass new parameters on to the
         * stream manager.
         */
        fun onReplaceAdTagParameters(adTagParameters: Map<String, String>)
    }

    /**
     * The listeners are added before requestStream so the loaded and error responses reach this
     * instance. The start time is taken just before the request, so streamUrlFetchTimeMs covers
     * only the SDK round trip.
     */
    internal fun load(adsRequest: SSAIAdsRequest, adEventListenerProxy: AdEventListenerProxy) {
        logger.trace { "load()" }
        this.adsRequest = adsRequest
        this.adEventListenerProxy = adEventListenerProxy
        adsLoader.addAdErrorListener(this)
        adsLoader.addAdsLoadedListener(this)
        buildStreamRequest()
        streamLoadStartTimeMs = SystemClock.elapsedRealtime()
        adsLoader.requestStream(streamRequest)
    }

    /**
     * Suspends until loadUrl pushes a URL or the timeout passes; a null timeoutMS means 10000 ms.
     * On timeout it marks fallback playback, stamps the failure time and stores a stream-loading
     * error on the proxy. IMADaiAdsPlayer.registerAdListener later hands that error to each new
     * listener instead of registering it. A received URL is consumed from the channel, so a second
     * call waits for another loadUrl.
     */
    suspend fun getStreamURL(timeoutMS: Long?): String? {
        val startTimeMs = SystemClock.elapsedRealtime()
        val time = timeoutMS ?: 10 * 1000L
        val streamURL = withTimeoutOrNull(time) {
            streamURLTransferQueue.receive()
        }
        logger.trace { "Time taken to fetch stream url $streamURL is ${ SystemClock.elapsedRealtime() - startTimeMs }" }
        if (streamURL == null) {
            isPlayingFallbackURL = true
            streamLoadFailedTimeMs = SystemClock.elapsedRealtime()
            val error = createStreamManagerInitError()
            adEventListenerProxy.setStreamLoadingError(error)
        } else {
            isPlayingFallbackURL = false
        }
        return streamURL
    }

    /**
     * Only VOD and live requests create streamRequest, and the format and ad tag parameter steps
     * below need one of those two branches to have run. Null adTagParameters leave the request's
     * parameters unset here.
     */
    private fun buildStreamRequest() {
        when (adsRequest) {
            is VodSSAIAdsRequest -> {
                val request = adsRequest as VodSSAIAdsRequest
                streamRequest = sdkFactory.createVodStreamRequest(
                    request.contentSourceId,
                    request.videoId,
                    request.apiKey,
                    request.networkCode
                )
            }
            is LiveSSAIAdsRequest -> {
                val request = adsRequest as LiveSSAIAdsRequest
                streamRequest =
                    sdkFactory.createLiveStreamRequest(request.assetKey, request.apiKey, request.networkCode)
            }
        }
        streamRequest.format = adsRequest.format.toStreamFormat()

        adsRequest.adTagParameters?.let {
            streamRequest.adTagParameters = it
        }
    }

    /**
     * Runs once from init. The VideoStreamPlayer bridge and the rendering view go into one stream
     * display container, so the SDK draws ad UI into adsRenderingView and controls playback
     * through adsPlayer.
     */
    private fun createAdsLoader() {
        logger.trace { "Create AdsLoader" }
        val settings = sdkFactory.createImaSdkSettings()
        settings.playerType = "ExoPlayer"
        settings.playerVersion = "Media3-1.8.0"
        val videoStreamPlayer = createVideoStreamPlayer()
        // Built without overlay scopes, so adOverlayInfos is empty and
        // registerFriendlyObstructions registers nothing for this provider.
        val adViewProvider = CustomAdViewProvider()

        // Each getAdViewGroup call creates a new FrameLayout, so the view is read once here and
        // kept for getAdsRenderingView.
        adsRenderingView = adViewProvider.getAdViewGroup()

        val displayContainer =
            ImaSdkFactory.createStreamDisplayContainer(adsRenderingView, videoStreamPlayer)

        registerFriendlyObstructions(sdkFactory, displayContainer, adViewProvider)

        adsLoader = sdkFactory.createAdsLoader(context, settings, displayContainer)
    }

    /**
     * Registers each overlay view as a friendly obstruction. The Media3 overlay purpose is
     * converted to the IMA purpose, and a missing reason is replaced by a fixed text.
     */
    private fun registerFriendlyObstructions(
        sdkFactory: ImaSdkFactory,
        displayContainer: StreamDisplayContainer,
        adViewProvider: AdViewProvider
    ) {
        for (index in 0 until adViewProvider.adOverlayInfos.size) {
            val overlayInfo = adViewProvider.adOverlayInfos[index]
            displayContainer.registerFriendlyObstruction(
                sdkFactory.createFriendlyObstruction(
                    overlayInfo.view,
                    toFriendlyObstructionPurpose(overlayInfo.purpose),
                    overlayInfo.reasonDetail ?: "Unknown reason"
                )
            )
        }
    }

    /**
     * Top-level ad playback failure that wraps an IMA UNKNOWN_ERROR listing the likely causes;
     * both texts match the messages kept in AdErrorCode.
     */
    private fun createStreamManagerInitError(): Error {
        return Error.create(
            266241,
            "Ad Playback failed. Please check top level error's internal error code for underlying failure reason.",
            internalError = Error.create(
                errorCode = AdError.AdErrorCode.UNKNOWN_ERROR.errorNumber,
                errorMessage = "Stream initialization failed because one of the following might have happened: \n 1." +
                        " Content Source Id was incorrectly configured for VOD stream ad request. \n" +
                        "2. Asset Key was incorrectly configured for LIVE stream ad request. \n" +
                        "3. The stream is inactive."
            )
        )
    }

    /**
     * Bridge that the SDK drives: it reads progress and volume from adsPlayer, forwards pause,
     * resume and seek to it, and hands the stitched URL to getStreamURL through the channel.
     */
    private fun createVideoStreamPlayer(): VideoStreamPlayer {
        return object : VideoStreamPlayer {

            override fun addCallback(videoStreamPlayerCallback: VideoStreamPlayerCallback) {
                logger.trace { "IMA SDK added Video Stream Player Callback" }
                videoStreamPlayerCallbacks.add(videoStreamPlayerCallback)
            }

            /**
             * Reports not ready when no player is attached or the player is LOADING or IDLE.
             * Otherwise it reports the player's raw stream position and duration, not the
             * ad-adjusted currentTimeInWindowMs.
             */
            override fun getContentProgress(): VideoProgressUpdate {

                return adsPlayer?.let {
                    if (it.playbackState != PlaybackState.LOADING && it.playbackState != PlaybackState.IDLE) {
                        VideoProgressUpdate(it.currentPositionMs, it.duration)
                    } else {
                        VideoProgressUpdate.VIDEO_TIME_NOT_READY
                    }
                } ?: VideoProgressUpdate.VIDEO_TIME_NOT_READY
            }

            /**
             * Scales the player volume by 100 and floors it, e.g. 0.755 gives 75; with no player
             * attached it reports 100.
             */
            override fun getVolume(): Int {
                return adsPlayer?.audioVolume?.let {
                    floor((it * 100).toDouble()).toInt()
                } ?: 100
            }

            /**
             * Called by the SDK with the stitched stream URL. trySend on a conflated channel never
             * suspends and overwrites a URL not yet received.
             */
            override fun loadUrl(url: String, subtitles: List<HashMap<String, String>>) {
                logger.trace { "Stream URL: $url" }
                streamLoadCompletionTimeMs = SystemClock.elapsedRealtime()
                streamURLTransferQueue.trySend(url)
            }

            override fun onAdBreakEnded() {
                logger.trace { "AdBreak Ended in StreamPlayer" }
            }

            override fun onAdBreakStarted() {
                logger.trace { "AdBreak Started in StreamPlayer" }
            }

            override fun onAdPeriodEnded() {
                logger.trace { "AdPeriod Ended in StreamPlayer" }

            }

            override fun onAdPeriodStarted() {
                logger.trace { "AdPeriod Started in StreamPlayer" }
            }

            override fun pause() {
                logger.trace { "Playback Paused" }
                adsPlayer?.pause()
            }

            override fun removeCallback(videoStreamPlayerCallback: VideoStreamPlayerCallback) {
                logger.trace { "IMA SDK removed Video Stream Player Callback" }
                videoStreamPlayerCallbacks.remove(videoStreamPlayerCallback)
            }

            override fun resume() {
                logger.trace { "Playback Resumed" }
                adsPlayer?.play()
            }

            /**
             * Seeks the content player exactly to the SDK's stream position. If the current ad is
             * the last one of the active break (sequence equals totalAds, e.g. ad 3 of 3), the
             * break is also ended here.
             */
            override fun seek(seekPositionMs: Long) {
                logger.trace { "Playback Seek to stream position: $seekPositionMs" }
                adsPlayer?.contentPlayer?.seek(seekPositionMs, SeekPreference.EXACT)
                activeAdBreakInfo?.let {
                    if (activeAdInfo?.sequence == it.totalAds) {
                        endAdBreak()
                    }
                }
            }
        }
    }

    /**
     * [AdsLoader.AdsLoadedListener] callback gets triggered when we're receiving
     * the stream ad request response from server
     */
    override fun onAdsManagerLoaded(adsManagerLoadedEvent: AdsManagerLoadedEvent) {
        logger.trace { "onAdsManagerLoaded: $adsManagerLoadedEvent" }
        streamManager = adsManagerLoadedEvent.streamManager
        // The stream id serves as both streamId and adSessionId; setPlayer repeats this for a
        // player attached later.
        adsPlayer?.streamId = streamManager.streamId
        adsPlayer?.adSessionId = streamManager.streamId
        // Registering this as error and event listener on the stream manager is what routes per-ad
        // events into onAdEvent and onAdError.
        streamManager.addAdErrorListener(this)
        streamManager.addAdEventListener(this)

        val adsRenderingSettings = sdkFactory.createAdsRenderingSettings()
        // A null preference leaves the rendering settings' UI elements untouched, while NONE hides
        // all of them.
        adUIElementVisibilityPreference?.let {
            val uiElements = when (it) {
                IMAAdUIVisibilityPreference.AD_ATTRIBUTION -> {
                    setOf(UiElement.AD_ATTRIBUTION)
                }
                IMAAdUIVisibilityPreference.AD_ATTRIBUTION_AND_COUNTDOWN -> {
                    setOf(UiElement.AD_ATTRIBUTION, UiElement.COUNTDOWN)
                }
                IMAAdUIVisibilityPreference.NONE -> {
                    emptySet<UiElement>()
                }
            }
            adsRenderingSettings.setUiElements(uiElements)
        }


        // init starts the stream manager with these settings, so the settings must be configured
        // before this call.
        streamManager.init(adsRenderingSettings)
    }

    /**
     * [AdEvent.AdEventListener] Callback for when an event (other than an error) is raised by the SDK.
     */
    override fun onAdEvent(adEvent: AdEvent) {
        // Every event except the frequent AD_PROGRESS is logged and forwarded when it maps to a
        // known tracking event. AD_BREAK_STARTED and CONTENT_PAUSE_REQUESTED both map to
        // break-started, so listeners can see that tracking event twice for one break.
        if (adEvent.type != AdEvent.AdEventType.AD_PROGRESS) {
            logger.info { "event: ${adEvent.type.name}" }
            val adTrackingEvent = toAdTrackingEvent(adEvent)
            if (adTrackingEvent != AdTrackingEvent.AD_UNKNOWN_EVENT) {
                adEventListenerProxy.onAdTrackingEvent(adTrackingEvent)
            }
        }

        when (adEvent.type) {
            AdEvent.AdEventType.AD_BREAK_ENDED -> {
                logger.trace { "AdBreak Ended" }
                endAdBreak()
            }
            AdEvent.AdEventType.AD_BREAK_STARTED -> {
                // Skipped when a break is already running, e.g. one opened by
                // CONTENT_PAUSE_REQUESTED or by an earlier STARTED.
                if (!isAdBreakStarted) {
                    try {
                        activeAdBreakInfo = adEvent.ad.toAdBreakInfo()
                        // The break offset is in stream time, and is replaced by that offset mapped
                        // to content time, the time the break offsets are read in. If the mapping
                        // throws, the info from toAdBreakInfo stays in stream time.
                        activeAdBreakInfo = activeAdBreakInfo?.copy(
                            adBreakStartTimeOffsetMs = streamManager.getContentTimeMsForStreamTimeMs(
                                activeAdBreakInfo?.adBreakStartTimeOffsetMs?.toLong() ?: 0
                            ).toDouble()
                        )
                    } catch (e: Exception) {
                        // keep the ad break info resolved before the failure
                    }
                    if (activeAdBreakInfo != null) {
                        logger.trace { "AdBreak Started" }
                        startAdBreak()
                    }
                }
            }
            // If no break is running, STARTED opens the break itself; see startAd.
            AdEvent.AdEventType.STARTED -> {
                logger.trace { "Ad Started" }
                startAd(adEvent)
            }
            AdEvent.AdEventType.COMPLETED -> {
                logger.trace { "Ad Ended" }
                endAd()
            }

            AdEvent.AdEventType.ALL_ADS_COMPLETED -> {
                logger.trace { "Done playing all ads, if any, in ads response." }
            }
            AdEvent.AdEventType.CONTENT_PAUSE_REQUESTED -> {
                // Same guard as AD_BREAK_STARTED, but on this path the break offset stays in
                // stream time because no content-time mapping is done.
                if (!isAdBreakStarted) {
                    try {
                        activeAdBreakInfo = adEvent.ad.toAdBreakInfo()
                    } catch (e: Exception) {
                        // keep the ad break info resolved before the failure
                    }
                    if (activeAdBreakInfo != null) {
                        startAdBreak()
                    }
                }
            }

            AdEvent.AdEventType.CONTENT_RESUME_REQUESTED -> {
                // Both this event and AD_BREAK_ENDED call endAdBreak; the isAdBreakStarted check
                // there turns the second call into a no-op.
                endAdBreak()
            }

            AdEvent.AdEventType.CUEPOINTS_CHANGED -> {
                // Handled only the first time for each manager; later cue point changes are
                // ignored.
                processCuePointChangedEvent()
            }
            AdEvent.AdEventType.LOADED -> {
                logger.trace { "VAST response has been received." }
                // Records the VAST load time only for pre-roll pods; this is the starting point of
                // preRollAdLoadTimeMs.
                if (adEvent.ad?.toAdBreakInfo()?.contentTimePosition == AdContentTimePosition.PREROLL) {
                    preRollAdLoadedTimeMs = SystemClock.elapsedRealtime()
                }
            }
            AdEvent.AdEventType.SKIPPED -> {
                logger.trace { "Ad Skipped" }
            }
            else -> {
                // do nothing
            }
        }
    }

    /**
     * [AdErrorEvent.AdErrorListener] Raised when there is an error loading or playing ads.
     */
    override fun onAdError(adErrorEvent: AdErrorEvent) {
        // A failure time is kept only while no pre-roll has started, so errors that come after the
        // pre-roll began leave preRollAdLoadTimeMs unchanged.
        if (preRollAdStartedTimeMs == 0L) {
            preRollAdFailedTimeMs = SystemClock.elapsedRealtime()
        }

        // A LOAD error with the UNKNOWN_ERROR code is flagged on the proxy as an inactive stream
        // before the error itself is forwarded.
        if (adErrorEvent.error.errorType == AdError.AdErrorType.LOAD &&
            adErrorEvent.error.errorCodeNumber == AdError.AdErrorCode.UNKNOWN_ERROR.errorNumber
        ) {
            adEventListenerProxy.isStreamInactiveError = true
        }
        // When the SDK error has no localized message, its full stack trace text is used as the
        // message.
        adEventListenerProxy.onAdError(
            Error.create(
                errorCode = adErrorEvent.error.errorCodeNumber,
                errorMessage = adErrorEvent.error.localizedMessage?: adErrorEvent.error.stackTraceToString(),
                contextDescription = adErrorEvent.error.errorType.name
            )
        )
    }

    /**
     * Builds the ad from the SDK event and sets it on the player before any listener hears of it.
     * If no break is running, the break is taken from the ad's pod, its start offset is mapped
     * from stream to content time, and the ad's copy of the break is replaced to match. That break
     * is started before the ad start is reported, so on this path listeners see break start before
     * ad start.
     */
    private fun startAd(adEvent: AdEvent) {
        activeAdInfo = adEvent.ad.toAdInfo()
        activeAdInfo?.let {
            updateActiveAdProgressInfo(it)
        }
        adsPlayer?.activeAd = activeAdInfo
        if (!isAdBreakStarted) {
            activeAdBreakInfo = activeAdInfo?.adBreakInfo

            activeAdBreakInfo?.let {
                activeAdBreakInfo = it.copy(
                    adBreakStartTimeOffsetMs = streamManager.getContentTimeMsForStreamTimeMs(
                        it.adBreakStartTimeOffsetMs.toLong()
                    ).toDouble()
                )
                activeAdInfo = activeAdInfo?.copy(adBreakInfo = activeAdBreakInfo)
            }
            logger.trace { "AdBreak Started" }
            startAdBreak()
        }
        processAdTrackingEvent(AdTrackingEvent.AD_STARTED_EVENT)
        adEventListenerProxy.onAdStart(activeAdInfo!!)
        // For a pre-roll ad, records the start time and stores the resulting load duration in the
        // ExoPlayerAdapter start-up data; other adapters are not updated.
        if (adEvent.ad?.toAdBreakInfo()?.contentTimePosition == AdContentTimePosition.PREROLL) {
            preRollAdStartedTimeMs = SystemClock.elapsedRealtime()
            val playerAdapter = adsPlayer?.playerAdapter
            if (playerAdapter is ExoPlayerAdapter) {
                val streamStartUpTimeData = playerAdapter.streamStartUpTimeData
                    .recordPreRollAdLoadTimeMs(preRollAdLoadTimeMs)
                playerAdapter.updateStreamStartUpTimeData(streamStartUpTimeData)
            }
        }
    }


    /**
     * Does nothing when no ad is active, so a COMPLETED event without a prior STARTED reports no
     * end.
     */
    private fun endAd() {
        if (activeAdInfo != null) {
            processAdTrackingEvent(AdTrackingEvent.AD_ENDED_EVENT)
            adEventListenerProxy.onAdEnd(activeAdInfo!!)
            activeAdInfo = null
            adsPlayer?.activeAd = null
        }
    }

    /**
     * Unlike endAdBreak, this runs synchronously: the flag and the player's active break change
     * first, then listeners are notified (the proxy dispatches asynchronously), and the player
     * context switches to AD last.
     */
    private fun startAdBreak() {

        adsPlayer?.let {
            logger.trace { "Ad Break start for content position: ${formatTimeInHHMMSS(it.currentTimeInWindowMs)}" }
        }

        isAdBreakStarted = true
        adsPlayer?.activeAdBreak = activeAdBreakInfo
        processAdTrackingEvent(AdTrackingEvent.AD_BREAK_STARTED_EVENT)
        adEventListenerProxy.onAdBreakStart(activeAdBreakInfo)
        adsPlayer?.internalPlayerContext = PlayerContext.AD
    }

    /**
     * The reset runs in a coroutine on Dispatchers.Main, so a call on the main thread takes effect
     * only after the current callback returns. Until then isAdBreakStarted, activeAdBreakInfo and
     * the AD context stay set. The mutex and the flag check make repeated ends (break ended,
     * content resume, last-ad seek) report one end only.
     */
    private fun endAdBreak() {
        coroutineScope.launch {
            mutex.withLock {
                if (isAdBreakStarted) {
                    isAdBreakStarted = false
                    processAdTrackingEvent(AdTrackingEvent.AD_BREAK_ENDED_EVENT)
                    adEventListenerProxy.onAdBreakEnd(activeAdBreakInfo)
                    adsPlayer?.internalPlayerContext = PlayerContext.MAIN
                    activeAdBreakInfo = null
                    adsPlayer?.activeAdBreak = null
                }
            }
        }
    }

    /**
     * Seeds the countdown with the ad length in whole seconds, truncated, e.g. durationMs 15500.0
     * becomes 15. Reported progress starts at the full duration. Without break info, the break
     * fields get -1 and Int.MIN_VALUE.
     */
    private fun updateActiveAdProgressInfo(adInfo: AdInfo) {
        activeAdProgress = TimeUnit.MILLISECONDS.toSeconds(adInfo.durationMs.toLong())
        val adBreakInfo = adInfo.adBreakInfo
        activeAdProgressInfo = adBreakInfo?.let {
            AdProgressInfo(
                adBreakDurationMs = it.durationMs.toLong(),
                numberOfAds = it.totalAds,
                currentAdPosition = adInfo.sequence,
                currentAdDurationMs = adInfo.durationMs.toLong(),
                currentAdProgressMs = adInfo.durationMs.toLong(),
            )
        } ?: AdProgressInfo(
            adBreakDurationMs = -1L,
            numberOfAds = Int.MIN_VALUE,
            currentAdPosition = adInfo.sequence,
            currentAdDurationMs = adInfo.durationMs.toLong(),
            currentAdProgressMs = adInfo.durationMs.toLong(),
        )
    }

    /**
     * Pushes the manager's current state into the player: the fallback flag, cue point markers,
     * the break map, the event listener and, once the stream manager exists, the stream id. Any
     * earlier cue point collector is cancelled so that only one collects from this player's policy
     * handler, and its values are republished through the proxy. Last, the SSAI URL fetch time is
     * stored in the ExoPlayerAdapter start-up data.
     */
    internal fun setPlayer(adsPlayer: IMADaiAdsPlayer) {
        this.adsPlayer = adsPlayer
        this.adsPlayer?.let {
            it.setIsPlayingFallbackURL(isPlayingFallbackURL)
        }
        this.adsPlayer?.let {
            it.cuePoints = vodSessionCuePointStartMarkers
        }
        this.adsPlayer?.setAdBreakInfo(adBreaks)
        this.adsPlayer?.setStreamEventListener(PlayerEventListener())

        if (this::streamManager.isInitialized) {
            this.adsPlayer?.streamId = streamManager.streamId
            this.adsPlayer?.adSessionId = streamManager.streamId
        }

        isAttachedToPlayer = true

        cuePointsCollectionJob?.cancel()
        cuePointsCollectionJob = coroutineScope.launch {
            // If the player has no handler or the handler gives no flow, nothing is collected and
            // the job completes at once.
            adsPlayer.adPlaybackPolicyHandler?.unwatchedAdsCuePointsFlow()?.collect { cuePoints ->
                adEventListenerProxy.onAdCuePointsAvailable(cuePoints = cuePoints.toLongArray())
            }
        }

        val playerAdapter = adsPlayer.playerAdapter
        if (playerAdapter is ExoPlayerAdapter) {
            val streamStartUpTimeData = playerAdapter.streamStartUpTimeData
                .recordSSAIStreamUrlFetchTimeMs(streamUrlFetchTimeMs)
            playerAdapter.updateStreamStartUpTimeData(streamStartUpTimeData)
        }
    }


    fun getAdsRenderingView(): ViewGroup = adsRenderingView

    /**
     * True once setPlayer has run; nothing resets it.
     */
    internal val isAdsLoaderManagerReused: Boolean get() = isAttachedToPlayer

    /**
     * One-shot flag for processCuePointChangedEvent; it is never cleared.
     */
    private var isCuePointsChangedEventAlreadyProccessed = false

    /*
    Processed once per session: the cue points (startTimeMs, endTimeMs), given in stream time,
    are converted into content time values. The start positions are published as ad markers and
    the cue points are grouped into the adBreaks map that is handed to the player.
     */
    private fun processCuePointChangedEvent() {
        if (isCuePointsChangedEventAlreadyProccessed) {
            return
        }
        isCuePointsChangedEventAlreadyProccessed = true

        vodSessionCuePointStartMarkers = streamManager.cuePoints
            .map {
                val contentPosition = streamManager.getContentTimeMsForStreamTimeMs(it.startTimeMs.toLong())
                logger.trace {"Cue Point Content Position: ${ formatTimeInHHMMSS(contentPosition) }" }
                logger.trace { "Cue Point Stream Position: ${ formatTimeInHHMMSS(it.startTimeMs.toLong()) }" }
                contentPosition
            }

        // An empty cue point list publishes nothing to listeners.
        if (vodSessionCuePointStartMarkers.isNotEmpty()) {
            adEventListenerProxy.onAdCuePointsAvailable(vodSessionCuePointStartMarkers.toLongArray())
        }

        // Each duration is end minus start in stream time, e.g. start 60000 and end 90000 give
        // 30000; only the start is mapped to content time.
        adBreaks.putAll(streamManager.cuePoints
            .map {
                IMAAdCuePoint(
                    startTimeOffsetMs = streamManager.getContentTimeMsForStreamTimeMs(it.startTimeMs.toLong()).toDouble(),
                    durationMs = it.endTimeMs - it.startTimeMs
                )
            }.toAdBreakInfoGroups()
        )
    }

    /**
     * Writes to the policy handler only when the event differs from the one it already holds, so a
     * repeated event is not written twice.
     */
    private fun processAdTrackingEvent(adTrackingEvent: AdTrackingEvent) {
        logger.trace { adTrackingEvent.name }
        if (adsPlayer?.adPlaybackPolicyHandler?.adTrackingEvent != adTrackingEvent) {
            adsPlayer?.adPlaybackPolicyHandler?.adTrackingEvent = adTrackingEvent
        }
    }

    /**
     * Destroys the stream manager and releases the loader. Both are lateinit and checked first, so
     * release works however far the SDK got.
     */
    private fun releaseAdsLoader() {
        if (this::streamManager.isInitialized) {
            streamManager.destroy()
        }
        if (this::adsLoader.isInitialized) {
            adsLoader.release()
        }
    }

    /**
     * Converts each AdOverlayUIScope to a Media3 AdOverlayInfo; with no scopes the overlay list is
     * empty.
     */
    inner class CustomAdViewProvider(private val adOverlayUIScopes: List<AdOverlayUIScope>? = null) :
        AdViewProvider {

        override fun getAdOverlayInfos(): List<AdOverlayInfo> {
            return adOverlayUIScopes.orEmpty().map { it.toExoAdOverlayInfo() }
        }

        /**
         * Creates a new match-parent FrameLayout on every call.
         */
        override fun getAdViewGroup(): ViewGroup {
            val frameLayout = FrameLayout(context)
            frameLayout.layoutParams =
                ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

            return Assertions.checkStateNotNull(frameLayout, "ad overlay must be present for ad playback")
        }
    }

    /**
     * Feeds content player events back to the SDK through the callbacks the SDK registered, and
     * drives ad progress reporting. It keeps its own playbackPaused, separate from
     * IMADaiAdsPlayer's flag.
     */
    inner class PlayerEventListener : StreamEventListener {

        private var playbackPaused = false

        override fun onContentComplete() {
            videoStreamPlayerCallbacks.forEach { it.onContentComplete() }
        }

        override fun onPause() {
            playbackPaused = true
            videoStreamPlayerCallbacks.forEach { it.onPause() }
        }

        /**
         * Ends the session: it stops cue point collection, then destroys the stream manager and
         * releases the loader.
         */
        override fun onPlaybackFinished() {
            cuePointsCollectionJob?.cancel()
            cuePointsCollectionJob = null
            releaseAdsLoader()
        }

        /**
         * Each call while a break runs and playback is not paused decrements the seconds counter.
         * While the counter is zero or more, progress is published with currentAdProgressMs equal
         * to that many seconds in ms, e.g. a 15 s ad reports 14000, 13000 and so on down to 0.
         * Publishing runs in a launched coroutine, so it happens after this call.
         */
        override fun onPlaybackProgress() {
            if (!playbackPaused && isAdBreakStarted) {
                activeAdProgress -= 1
                if (activeAdProgress >= 0L) {
                    coroutineScope.launch {
                        val adProgress =
                            activeAdProgressInfo?.copy(currentAdProgressMs = TimeUnit.SECONDS.toMillis(activeAdProgress))

                        adProgress?.let {
                            logger.trace { "Ad Progress Info: $it" }
                            adEventListenerProxy.onAdPlaybackProgress(it)
                        }
                    }
                }
            }
        }

        override fun onReplaceAdTagParameters(adTagParameters: Map<String, String>) {
            streamManager.replaceAdTagParameters(adTagParameters)
        }

        override fun onResume() {
            playbackPaused = false
            videoStreamPlayerCallbacks.forEach { it.onResume() }
        }

        override fun onUserTextReceived(userText: String) {
            videoStreamPlayerCallbacks.forEach {
                logger.trace { "USER TEXT: $userText" }
                it.onUserTextReceived(userText)
            }
        }

        override fun onVolumeChanged(percentage: Int) {
            videoStreamPlayerCallbacks.forEach { it.onVolumeChanged(percentage) }
        }
    }

}

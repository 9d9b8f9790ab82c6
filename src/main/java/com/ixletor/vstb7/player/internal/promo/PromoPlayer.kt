/*
 * Adds promo handling on top of a content player whose own timeline already contains the promos.
 * In init the promo list is grouped into break records (runs of back-to-back promos) plus one
 * record per promo, and their total length is subtracted from positions and durations reported
 * through this class and through the proxy that wraps each listener added with addListener. An
 * internal listener on the content player drives a state machine from raw playhead updates: LOADED
 * arms the first break and promo, progress updates fire start, progress and end events to ad
 * listeners on the main thread, and STOPPING or an error resets the state. The first load or play,
 * seek, seekBack and seekForward go through a playback policy handler instead of seeking directly.
 * Per-second promo progress ticks run on a HandlerThread that exists only during a break, and only
 * if an ad listener was present when that break started.
 */
package com.ixletor.vstb7.player.internal.promo

import android.graphics.Bitmap
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.os.Process
import android.widget.FrameLayout
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.PlaybackPolicyHandler
import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.Player.AuxiliaryListener
import com.ixletor.vstb7.player.Player.Listener
import com.ixletor.vstb7.player.PlayerAdapter
import com.ixletor.vstb7.player.ad.AdBreakInfo
import com.ixletor.vstb7.player.ad.AdComposedPlayer
import com.ixletor.vstb7.player.ad.AdContentTimePosition
import com.ixletor.vstb7.player.ad.AdEventListener
import com.ixletor.vstb7.player.ad.AdInfo
import com.ixletor.vstb7.player.ad.AdInsertionType
import com.ixletor.vstb7.player.ad.AdPlaybackPolicy
import com.ixletor.vstb7.player.ad.AdProgressInfo
import com.ixletor.vstb7.player.ad.AdTrackingEvent
import com.ixletor.vstb7.player.ad.cuepoint.policy.DefaultAdCuePointPlaybackPolicyHandler
import com.ixletor.vstb7.player.ad.om.OpenMeasurementEventObserver
import com.ixletor.vstb7.player.ad.util.findAdBreakDurationsEndedBefore
import com.ixletor.vstb7.player.ad.util.findAllAdBreaksDuration
import com.ixletor.vstb7.player.ad.util.policyLogger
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
import com.ixletor.vstb7.player.promo.Promo
import com.ixletor.vstb7.player.text.CaptionSettingsSelector
import com.ixletor.vstb7.util.AppLifecycleEventCallback
import com.ixletor.vstb7.util.AppProcessLifecycleObserver
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import com.ixletor.vstb7.FoundationFactory

const val SEEK_ADJUST_VALUE = 1000

/**
 * Built once, when the file's top-level properties initialise, and shared as the default logger of
 * every PromoPlayer created without one.
 */
val defaultPlayerLogger: Logger = FoundationFactory.defaultPlatformFactory()
    .loggerWith {
        tag("FL_PROMO_PLAYER")
        // Each message is prefixed with its call-site information.
        prefixCallSiteInfo(true)
        maxVerboseLevel(Logger.DEFAULT_LOGGER_LEVEL)
    }



/**
 * Internal implementation of [AdComposedPlayer] used for composing
 * promos into the main content.
 *
 * @property contentPlayer Underlying player instance to use for playing the Promos and content.
 * @param promos List of promos to be inserted into the main content stream.
 * @property adPlaybackPolicy Ad Tracking Policy to be applied.
 * @property playbackPolicyHandler VOD Playback Policy handler for handling seek intents/request
 * and override its outcome based on composed stream during Promos playback.
 * @property playbackPolicyHandlerListener Listener for [playbackPolicyHandler]
 * @property logger Logger to be used.
 */
internal class PromoPlayer(
    val contentPlayer: Player,
    promos: List<Promo>,
    val adPlaybackPolicy: AdPlaybackPolicy? = null,
    val playbackPolicyHandler: PlaybackPolicyHandler? = null,
    val playbackPolicyHandlerListener: PlaybackPolicyHandler.Listener? = null,
    private val logger: Logger = defaultPlayerLogger
) : AdComposedPlayer {
    /**
     * Reads return null whatever was assigned, because the getter ignores the backing field.
     */
    override var adSessionId: String? = null
        get() = null
    /**
     * Always null for this player.
     */
    override val adInsertionType: AdInsertionType?
        get() = null
    override var omEventObserver: OpenMeasurementEventObserver? = null

    override var drmDelegate: DRMDelegate? = null

    /**
     * Volume, rate, resize mode, subtitle margin and the other plain properties below read and
     * write contentPlayer directly, so a change made through either object is seen through the
     * other.
     */
    override var audioVolume: Float
        get() = contentPlayer.audioVolume
        set(value) { contentPlayer.audioVolume = value }
    override var audioVolumeMuted: Boolean
        get() = contentPlayer.audioVolumeMuted
        set(value) { contentPlayer.audioVolumeMuted = value }
    override val deviceAudioMaxVolume: Int
        /**
         * The annotation only declares InterruptedException for Java callers; the value comes from
         * contentPlayer unchanged.
         */
        @Throws(InterruptedException::class)
        get() = contentPlayer.deviceAudioMaxVolume
    override var deviceAudioVolume: Int
        get() = contentPlayer.deviceAudioVolume
        set(value) { contentPlayer.deviceAudioVolume = value }
    override var playbackRateFactor: Float
        @Throws(InterruptedException::class)
        get() = contentPlayer.playbackRateFactor
        set(value) { contentPlayer.playbackRateFactor = value }

    /**
     * Notified alongside every entry of adListeners in each event this class dispatches, so both
     * registration paths receive the same events.
     */
    @Deprecated("Deprecated in AdComposedPlayer")
    override var adEventListener: AdEventListener? = null

    override val bufferingState: BufferingState
        get() = contentPlayer.bufferingState
    /**
     * Goes through playerAdapter, which here is contentPlayer's adapter, so caption settings apply
     * to the content player.
     */
    override val captionSettingsSelector: CaptionSettingsSelector
        get() = playerAdapter.getCaptionSettingSelector()
    override val contentURL: String
        get() = contentPlayer.contentURL

    override val currentEpochTimeMs: Long
        get() {
            return contentPlayer.currentEpochTimeMs
        }

    override val currentOffsetFromLiveEdgeMs: Long
        get() {
            return contentPlayer.currentOffsetFromLiveEdgeMs
        }

    /**
     * Converts the content player's raw position, which counts promo time, into a position without
     * promos. It subtracts what findAdBreakDurationsEndedBefore returns for that position and the
     * break list, then clamps the result at 0. If the helper returns 30000 at a raw position of
     * 45000, callers see 15000; if it returned more than the position, they would see 0 rather
     * than a negative time.
     */
    override val currentTimeInWindowMs: Long
        get() {
            val adBreakDurationsPriorTo = findAdBreakDurationsEndedBefore(contentPlayer.currentTimeInWindowMs, promoBreakInfoList)
            val value = contentPlayer.currentTimeInWindowMs - adBreakDurationsPriorTo
            return if (value < 0) 0L else value
        }

    /**
     * Subtracts the promo total fixed in init: a raw duration of 600000 with 45000 of promo breaks
     * is reported as 555000. Unlike currentTimeInWindowMs, this value is not clamped at 0.
     */
    override val currentWindowDurationMs: Long
        get() = contentPlayer.currentWindowDurationMs - vodSessionPromosDuration
    override val playbackProperties: PlaybackProperties
        get() = contentPlayer.playbackProperties
    override val playbackState: PlaybackState
        get() = contentPlayer.playbackState
    override val playerAdapter: PlayerAdapter
        get() = contentPlayer.playerAdapter
    /**
     * Reports this class's own context, MAIN or PROMO as set by the internal listener, not the
     * content player's context.
     */
    override val playerContext: PlayerContext
        get() = internalPlayerContext
    override val playerView: FrameLayout?
        get() = contentPlayer.playerView
    override val rawPlayer: Any?
        get() = contentPlayer.rawPlayer
    override var resizeMode: ResizeMode
        get() = contentPlayer.resizeMode
        set(value) { contentPlayer.resizeMode = value }
    override val seekingState: SeekingState
        get() = contentPlayer.seekingState
    override val streamInformation: StreamInformation
        get() = contentPlayer.streamInformation
    override var subtitleBottomMarginPosition: Int
        get() = contentPlayer.subtitleBottomMarginPosition
        set(value) { contentPlayer.subtitleBottomMarginPosition = value }
    override val subtitleView: FrameLayout?
        get() = contentPlayer.subtitleView

    override val isLive: Boolean
        get() = contentPlayer.isLive

    /**
     * Copied from contentPlayer once, at construction; later assignments stay in this object and
     * are not passed on to contentPlayer.
     */
    override var preferredAudioMimeTypes: Array<String>? =
        contentPlayer.preferredAudioMimeTypes

    /**
     * Same copy-once behaviour as preferredAudioMimeTypes.
     */
    override var preferredVideoMimeTypes: Array<String>? =
        contentPlayer.preferredVideoMimeTypes

    /**
     * True only between startPromoBreak and the matching endPromoBreak or releaseSession, since
     * those are the only places internalPlayerContext changes.
     */
    override val isPlayingAd: Boolean
        get() {
            return playerContext == PlayerContext.PROMO
        }

    override val adPlayerViews: List<FrameLayout>?
        get() {
            // Requires contentPlayer to also be an AdComposedPlayer; for any other Player the cast
            // throws ClassCastException when this property is read.
            val adComposedContentPlayer = (contentPlayer as AdComposedPlayer)
            return adComposedContentPlayer.adPlayerViews
        }

    override fun abort(error: Error) {
        contentPlayer.abort(error)
    }

    override fun activeTrackVariant(type: TrackVariantInfo.Type): TrackVariantInfo {
        return contentPlayer.activeTrackVariant(type)
    }

    override fun addAuxiliaryListener(listener: AuxiliaryListener) {
        contentPlayer.addAuxiliaryListener(listener)
    }

    override fun addListener(listener: Listener) {
        // Each listener is wrapped, so its progress callbacks carry positions and durations
        // without promo time, matching currentTimeInWindowMs and currentWindowDurationMs here.
        registerProxyListener(listener)
    }

    override fun availableMimeType(type: TrackVariantInfo.Type): Array<String> {
        return contentPlayer.availableMimeType(type)
    }

    override fun availableTrackVariants(type: TrackVariantInfo.Type): Array<TrackVariantInfo> {
        return contentPlayer.availableTrackVariants(type)
    }

    override fun discardAdBreak() {
        // Acts only while a break is active, and seeks contentPlayer directly without going
        // through the policy handler. For a break at 120000 lasting 15000, the target is 136000;
        // the sum is a Double, hence the conversion to Long.
        activePromoBreakInfo?.let { adBreakInfo ->
            val adBreakEndTimeOffsetMs = adBreakInfo.adBreakStartTimeOffsetMs + adBreakInfo.durationMs
            // seek one second past the end of the promo break
            val currentMainContentTime = adBreakEndTimeOffsetMs + 1000
            contentPlayer.seek(currentMainContentTime.toLong())
        }
    }

    /**
     * Cue points are break start offsets in the content player's raw timeline, truncated to whole
     * milliseconds; the setter discards any value given.
     */
    override var cuePoints: List<Long>
        get() {
            return promoBreakInfoList.map { promo -> promo.adBreakStartTimeOffsetMs.toLong() }
        }
        set(value) {}

    override fun load() {
        // On the first of load or play, the configured start time is handed to the policy handler
        // as a seek intent before contentPlayer loads. The flag then becomes false, so neither
        // method repeats this. The default start time of -1 is passed on unchanged.
        if (isInitialPlayback) {
            val startTimeMs = contentPlayer.playbackProperties.initialStartTimeMs
            promoPlaybackPolicyHandler?.resolveSeekIntent(startTimeMs)
            isInitialPlayback = !isInitialPlayback
        }
        contentPlayer.load()
    }

    override fun pause() {
        contentPlayer.pause()
    }

    override fun play() {
        // Same one-time start-time handling as load, so calling play without load still sends the
        // start time through the policy handler once.
        if (isInitialPlayback) {
            val startTimeMs = contentPlayer.playbackProperties.initialStartTimeMs
            promoPlaybackPolicyHandler?.resolveSeekIntent(startTimeMs)
            isInitialPlayback = !isInitialPlayback
        }
        contentPlayer.play()
    }

    override fun removeAuxiliaryListener(listener: AuxiliaryListener) {
        contentPlayer.removeAuxiliaryListener(listener)
    }

    override fun removeListener(listener: Listener) {
        unregisterProxyListener(listener)
    }

    override fun seek(seekPoint: Long, seekPreference: SeekPreference?) {
        // Only the policy handler is told; whether and where contentPlayer then seeks is decided
        // there.
        promoPlaybackPolicyHandler?.resolveSeekIntent(
            seekPoint, seekPreference
        )
    }

    override fun seekBack() {
        // Works in the content player's raw timeline, promo time included. Nothing happens when
        // the increment is null or the target would be negative: at 3000 with the default 5000
        // increment, the target is -2000 and no seek intent is sent.
        playbackProperties.preferredSeekBackIncrementMs?.let { preferredSeekBackIncrementMs ->
            val seekToPositionMs = contentPlayer.currentTimeInWindowMs - preferredSeekBackIncrementMs
            if (seekToPositionMs >= 0) {
                promoPlaybackPolicyHandler?.resolveSeekIntent(
                    seekToPositionMs,
                    SeekPreference.EXACT
                )
            }
        }
    }

    override fun seekForward() {
        // The upper bound is the content player's raw duration, not this class's duration without
        // promos. At 590000 of 600000, a 15000 increment targets 605000 and is dropped; at 570000,
        // the target 585000 is sent as an exact-seek intent.
        playbackProperties.preferredSeekForwardIncrementMs?.let { preferredForwardIncrementMs ->
            val seekToPositionMs = contentPlayer.currentTimeInWindowMs + preferredForwardIncrementMs
            if (seekToPositionMs <= contentPlayer.currentWindowDurationMs) {
                promoPlaybackPolicyHandler?.resolveSeekIntent(
                    seekToPositionMs,
                    SeekPreference.EXACT
                )
            }
        }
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

    override fun setPreferredBitrateThresholds(maxBitrate: Int, minBitrate: Int) {
        contentPlayer.setPreferredBitrateThresholds(maxBitrate, minBitrate)
    }

    @Deprecated("Deprecated in AdComposedPlayer")
    override fun setPreferredPeakBitrateThreshold(
        type: TrackVariantInfo.Type,
        peakBitrate: Int
    ) {
        contentPlayer.setPreferredPeakBitrateThreshold(
            type, peakBitrate
        )
    }

    override fun setPreferredTrackVariant(
        type: TrackVariantInfo.Type,
        variantInfo: TrackVariantInfo
    ) {
        contentPlayer.setPreferredTrackVariant(type, variantInfo)
    }

    override fun skipAd() {
        // Jumps to the end of the active promo, not of its break, by seeking contentPlayer
        // directly; a promo at 120000 lasting 5000 seeks to 125000. With no active promo, or a
        // promo ending at 0, nothing happens.
        val activePromo = activePromoInfo
        val seekPosition = if (activePromo != null) {
            (activePromo.adStartTimeOffsetMs + activePromo.durationMs).toLong()
        } else {
            0L
        }
        if (seekPosition > 0) {
            contentPlayer.seek(seekPosition)
        }
    }

    override fun stop() {
        contentPlayer.stop()
    }

    override suspend fun getThumbnail(
        positionMs: Long,
        callback: (Bitmap?) -> Unit
    ) {
        // The position goes to contentPlayer without the promo adjustment this class applies to
        // reported positions.
        contentPlayer.getThumbnail(positionMs, callback)
    }

    override val adListeners: MutableList<WeakReference<AdEventListener>> = mutableListOf()

    /**
     * One AdInfo per promo, in input order, filled in init after the break list these records
     * point to.
     */
    private val promoInfoList = mutableListOf<AdInfo>()
    /**
     * One AdBreakInfo per run of back-to-back promos, in input order; the same list instance is
     * also held by every listener proxy.
     */
    private val promoBreakInfoList = mutableListOf<AdBreakInfo>()
    /**
     * Event callbacks run on the main thread; the SupervisorJob keeps one failed callback from
     * cancelling the scope and the callbacks launched after it.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * Sum of all break durations, fixed in init and reused for every duration adjustment and
     * proxy.
     */
    private val vodSessionPromosDuration: Long
    /**
     * The context reported by playerContext: set to PROMO when a break starts, and back to MAIN
     * when it ends or the session is released.
     */
    private var internalPlayerContext = PlayerContext.MAIN
    /**
     * Proxies created by addListener, which removeListener searches for the one wrapping a given
     * listener.
     */
    private val playerListenerProxies = mutableListOf<WeakListenerProxy>()
    /**
     * True until the first load or play has passed the initial start time to the policy handler.
     */
    private var isInitialPlayback = true
    /**
     * Set by prepareSession or the lookups in the internal listener; cleared by endPromo's
     * coroutine and by releaseSession.
     */
    private var activePromoInfo: AdInfo? = null
    /**
     * Cleared only after onAdBreakEnd has been dispatched, or by releaseSession.
     */
    private var activePromoBreakInfo: AdBreakInfo? = null
    /**
     * Whether the start event for activePromoBreakInfo has fired; keeps each break's start and end
     * events to one per pass.
     */
    private var isPromoBreakStarted = false
    /**
     * Same role for activePromoInfo's start event.
     */
    private var isPromoStarted = false
    /**
     * Never null after init: it is either the given handler or a default one built from
     * adPlaybackPolicy.
     */
    private var promoPlaybackPolicyHandler: PlaybackPolicyHandler?
    private var previousActivePromoBreakTimeOffset = -1.0

    /**
     * Handler running on [promoPlaybackProgressHandlerThread].
     * It is used as part of Promo Playback Progress reporting.
     */
    private var promoPlaybackProgressHandler: PromoPlaybackProgressHandler? = null

    /**
     * Thread used to report Promo Playback Progress
     */
    private var promoPlaybackProgressHandlerThread: HandlerThread? = null

    /**
     * Reports the remaining time of the active promo to the ad listeners
     * once per second while the content is not paused.
     */
    inner class PromoPlaybackProgressHandler(looper: Looper) : Handler(looper) {
        /**
         * Remaining whole seconds of the active promo, as of the last updateProgress; ticks report
         * this same value again rather than counting it down.
         */
        private var progress: Long = 0
        /**
         * Assigned in updateProgress before that method posts the first message, so handleMessage
         * never reads it unset.
         */
        lateinit var progressInfo: AdProgressInfo

        /**
         * Runs on the progress thread. While paused, it only reschedules itself for one second
         * later, without reporting. Otherwise it reports from a main-thread coroutine, which
         * schedules the next tick. When progress is negative, nothing is reported or scheduled, so
         * ticks stop until the next updateProgress.
         */
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (contentPlayer.playbackState == PlaybackState.PAUSED) {
                sendEmptyMessageDelayed(0, TimeUnit.SECONDS.toMillis(1))
            } else {
                if (progress >= 0) {
                    coroutineScope.launch {
                        // Progress is held in whole seconds, so the reported value is a multiple
                        // of 1000: 7400 ms remaining becomes 7 s and is reported as 7000.
                        val formattedProgress = TimeUnit.SECONDS.toMillis(progress)
                        val updatedProgressInfo = progressInfo.copy(currentAdProgressMs = formattedProgress)
                        logger.trace { updatedProgressInfo.toString() }
                        adEventListener?.onAdPlaybackProgress(updatedProgressInfo)
                        forEachAdListener { progressListener ->
                            progressListener.onAdPlaybackProgress(updatedProgressInfo)
                        }
                        // A Handler accepts posts from any thread, so this main-thread coroutine
                        // can schedule the next tick on the progress thread.
                        sendEmptyMessageDelayed(0, TimeUnit.SECONDS.toMillis(1))
                    }
                }
            }
        }

        fun updateProgress(adInfo: AdInfo, progressMade: Long) {
            // Truncates toward zero: 7400 gives 7, and -400 gives 0, which is still reported by
            // the ticks. -1500 gives -1: this update is still reported, but the tick it starts
            // ends without reporting.
            progress = TimeUnit.MILLISECONDS.toSeconds(progressMade)
            val adBreakDetails = adInfo.adBreakInfo
            progressInfo = if (adBreakDetails != null) {
                // Break figures come from the break that creatingPromoInfo matched to this promo.
                AdProgressInfo(
                    adBreakDurationMs = adBreakDetails.durationMs.toLong(),
                    numberOfAds = adBreakDetails.totalAds,
                    currentAdPosition = adInfo.sequence,
                    currentAdDurationMs = adInfo.durationMs.toLong(),
                    currentAdProgressMs = TimeUnit.SECONDS.toMillis(progress)
                )
            } else {
                // Used when creatingPromoInfo matched no break to the promo; listeners then
                // receive -1 and Int.MIN_VALUE in the break fields instead of real break figures.
                AdProgressInfo(
                    adBreakDurationMs = -1L,
                    numberOfAds = Int.MIN_VALUE,
                    currentAdPosition = adInfo.sequence,
                    currentAdDurationMs = adInfo.durationMs.toLong(),
                    currentAdProgressMs = TimeUnit.SECONDS.toMillis(progress)
                )
            }
            // Every progress update from the player is reported at once and resets the one-second
            // timer, so timer reports appear only when player updates are more than a second
            // apart.
            coroutineScope.launch {
                logger.trace { progressInfo.toString() }
                adEventListener?.onAdPlaybackProgress(progressInfo)
                forEachAdListener { progressListener ->
                    progressListener.onAdPlaybackProgress(progressInfo)
                }
                // Starts the once-per-second tick after the immediate report, in place of the
                // one an earlier update started.
                removeMessages(0)
                sendEmptyMessage(0)
            }
        }

        fun cancelProgress() {
            // Drops pending ticks but leaves the thread running;
            // stopPromoPlaybackProgressReporting is what quits it.
            removeMessages(0)
        }
    }

    /**
     * Registered in init and unregistered in releaseSession. When the app returns to the
     * foreground during a promo break, it tells the policy handler that playback was interrupted.
     */
    private val appLifecycleEventCallback = object : AppLifecycleEventCallback {
        override fun onAppForeground() {
            policyLogger.trace { "onAppForeground" }
            if (isPlayingAd) {
                promoPlaybackPolicyHandler?.playbackInterrupted()
            }
        }
    }

    /**
     * Internal [Listener] to react on Promo Breaks events.
     *
     * Promo state and contexts is being set based on playhead position.
     * Promo are inserted into Main Content as Preroll or Midroll.
     *
     * Sequence of Start and End events are:
     *                      1. AD_BREAK_STARTED_EVENT
     *                      2. AD_START / AD_STARTED_EVENT
     *                      3. AD_END / AD_ENDED_EVENT
     *                      4. AD_BREAK_ENDED_EVENT
     */
    private val internalPlayerListener: Listener = object : Listener {
        // Driven by the content player's raw positions. Take a break at 120000 lasting 15000, made
        // of promos 120000–125000 and 125000–135000. At 121000 the break and the first promo
        // start, with 4000 ms remaining. At 125000 the first promo ends, and once endPromo has
        // cleared activePromoInfo, a lookup picks the second promo. At 135000 the second promo and
        // the break both end.
        override fun onProgressUpdate(currentTimeInWindowMs: Long, currentWindowDurationMs: Long) {
            val playhead = currentTimeInWindowMs
            val playbackContext = contentPlayer.isPlayingAd

            // ignore updates while the content player is playing an ad
            if (playhead < 0 || playbackContext) return

            // report the progress for the promo that's currently played
            activePromoBreakInfo?.let { currentAdBreakInfo ->
                // A break starts only once the playhead reaches it.
                if (!isPromoBreakStarted && playhead < currentAdBreakInfo.adBreakStartTimeOffsetMs) return@let
                // Fires the break start once; the flag stays set until the break's end position is
                // reached or the session is released.
                if (!isPromoBreakStarted) {
                    startPromoBreak(currentAdBreakInfo)
                    isPromoBreakStarted = true
                }

                activePromoInfo?.let { currentAdInfo ->
                    if (!isPromoStarted) {
                        startPromo(currentAdInfo)
                        isPromoStarted = true
                    }

                    // Runs on every update inside a promo, including the one that ends it, where
                    // the remaining time is 0 or less.
                    updatePromoPlaybackProgress(playhead)

                    // Uses >=, so an update landing exactly on the promo's end closes it;
                    // isInPromo also treats that position as outside the promo.
                    if (playhead >= currentAdInfo.adStartTimeOffsetMs + currentAdInfo.durationMs) {
                        endPromo(currentAdInfo)
                        isPromoStarted = false
                    }
                }

                // Checked after the promo block, so when the last promo and its break end at the
                // same position, both end events fire in one update, the promo's first.
                if (playhead >=
                    currentAdBreakInfo.adBreakStartTimeOffsetMs + currentAdBreakInfo.durationMs) {
                    endPromoBreak(currentAdBreakInfo)
                    isPromoBreakStarted = false
                }
            }

            // The lookups run only when nothing is started, so they never replace a started break
            // or promo.
            if (!isPromoBreakStarted) setNextActivePromoBreak(playhead)
            if (!isPromoStarted) setNextActivePromo(playhead)
        }

        override fun onStateChange(playbackState: PlaybackState,
                                   bufferingState: BufferingState,
                                   seekingState: SeekingState) {
            // STOPPING resets the promo state, and LOADED arms the first break and promo, so a new
            // load after a stop begins again from the first break.
            if (playbackState == PlaybackState.STOPPING) releaseSession()
            if (playbackState == PlaybackState.LOADED) prepareSession()
        }

        override fun onError(error: Error) {
            // Any error from the content player ends the promo session the same way STOPPING does.
            logger.trace { "Player error: $error" }
            releaseSession()
        }

        private fun setNextActivePromoBreak(playhead: Long) {
            val promoBreaks = promoBreakInfoList
            // Searches only in MAIN context, and only after some break has started this session,
            // since startPromoBreak replaces the -1.0 marker with that break's end. The playhead
            // must also have passed that end. The first break containing the playhead is taken. So
            // a session's first break comes only from prepareSession, and after a seek back before
            // the last started break's end, no break is found.
            if (internalPlayerContext == PlayerContext.MAIN &&
                previousActivePromoBreakTimeOffset != -1.0 &&
                playhead > previousActivePromoBreakTimeOffset) {
                var promoBreakIterator = promoBreaks.iterator()
                while (promoBreakIterator.hasNext()) {
                    val adBreakInfo = promoBreakIterator.next()
                    if (isInPromoBreak(playhead, adBreakInfo)) {
                        activePromoBreakInfo = adBreakInfo
                        break
                    }
                }
            }
        }

        private fun setNextActivePromo(playhead: Long) {
            val promos = promoInfoList
            // Searches only inside a break and while no promo is held, taking the first promo
            // whose half-open range contains the playhead; a playhead in a gap leaves
            // activePromoInfo null.
            if (internalPlayerContext == PlayerContext.PROMO && activePromoInfo == null) {
                val promoIterator = promos.iterator()
                while (promoIterator.hasNext()) {
                    val currentPromo = promoIterator.next()
                    if (isInPromo(playhead, currentPromo)) {
                        activePromoInfo = currentPromo
                        break
                    }
                }
            }
        }

        private fun setAdPlaybackPolicyAdTrackingEvent(adTrackingEvent: AdTrackingEvent) {
            logger.trace { adTrackingEvent.name }
            // Assigns only when the value changes, so setting the same event again leaves the
            // handler's property untouched.
            if (promoPlaybackPolicyHandler?.adTrackingEvent != adTrackingEvent) {
                promoPlaybackPolicyHandler?.adTrackingEvent = adTrackingEvent
            }
        }

        private fun prepareSession() {
            val cuePoints = getVODSessionCuePoints()
            // Cue points are raw break start offsets truncated to Long, sent before the first
            // break is armed; each listener receives its own new LongArray.
            if (cuePoints.isNotEmpty()) {
                adEventListener?.onAdCuePointsAvailable(cuePoints.toLongArray())
                forEachAdListener { listener ->
                    listener.onAdCuePointsAvailable(cuePoints.toLongArray())
                }
            }

            // Requires at least one promo; with an empty list these accesses throw
            // IndexOutOfBoundsException. The first break and promo become active whatever the
            // playhead is, and the first progress update at or past the break starts them.
            activePromoBreakInfo = promoBreakInfoList[0]
            activePromoInfo = promoInfoList[0]
        }

        private fun startPromoBreak(promoBreak: AdBreakInfo) {
            logger.trace { promoBreak.toString() }
            // Stores the break's end offset, which the playhead must pass before
            // setNextActivePromoBreak looks for another break.
            previousActivePromoBreakTimeOffset = promoBreak.adBreakStartTimeOffsetMs + promoBreak.durationMs
            setAdPlaybackPolicyAdTrackingEvent(AdTrackingEvent.AD_BREAK_STARTED_EVENT)
            internalPlayerContext = PlayerContext.PROMO
            // The progress thread is created here only if an ad listener exists at this moment;
            // listeners added later in the same break get no progress events until the next break.
            startPromoPlaybackProgressReporting()
            // Main.immediate runs the callbacks at once when already on the main thread; otherwise
            // it posts them there.
            coroutineScope.launch(Dispatchers.Main.immediate) {
                adEventListener?.onAdBreakStart(promoBreak)
                forEachAdListener { listener ->
                    listener.onAdBreakStart(promoBreak)
                }
            }
        }

        private fun startPromo(promo: AdInfo) {
            logger.trace { promo.toString() }
            setAdPlaybackPolicyAdTrackingEvent(AdTrackingEvent.AD_STARTED_EVENT)
            coroutineScope.launch(Dispatchers.Main.immediate) {
                adEventListener?.onAdStart(promo)
                forEachAdListener { listener ->
                    listener.onAdStart(promo)
                }
            }
        }

        private fun updatePromoPlaybackProgress(currentTimeInWindowMs: Long) {
            // Remaining time is duration minus time played: start 120000, duration 5000 and
            // playhead 121600 give 3400, reported as 3 seconds. Without a progress handler,
            // because no listener was present at break start, nothing happens.
            activePromoInfo?.let { currentAdInfo ->
                val remainingTimeInMs =
                    currentAdInfo.durationMs - currentTimeInWindowMs + currentAdInfo.adStartTimeOffsetMs
                promoPlaybackProgressHandler?.updateProgress(currentAdInfo, remainingTimeInMs.toLong())
            }
        }

        private fun endPromo(promo: AdInfo) {
            logger.trace { promo.toString() }
            setAdPlaybackPolicyAdTrackingEvent(AdTrackingEvent.AD_ENDED_EVENT)
            // Pending ticks stop at once. activePromoInfo is cleared only after onAdEnd has
            // reached the listeners, so setNextActivePromo cannot pick the next promo before then.
            cancelPromoPlaybackProgress()
            coroutineScope.launch(Dispatchers.Main.immediate) {
                adEventListener?.onAdEnd(promo)
                forEachAdListener { listener ->
                    listener.onAdEnd(promo)
                }
                activePromoInfo = null
            }
        }

        private fun endPromoBreak(promoBreak: AdBreakInfo) {
            logger.trace { promoBreak.toString() }
            setAdPlaybackPolicyAdTrackingEvent(AdTrackingEvent.AD_BREAK_ENDED_EVENT)
            // Quits the progress thread and sets the context back to MAIN before listeners hear of
            // the end; activePromoBreakInfo is cleared afterwards, inside the coroutine.
            stopPromoPlaybackProgressReporting()
            internalPlayerContext = PlayerContext.MAIN
            coroutineScope.launch(Dispatchers.Main.immediate) {
                adEventListener?.onAdBreakEnd(promoBreak)
                forEachAdListener { listener ->
                    listener.onAdBreakEnd(promoBreak)
                }
                activePromoBreakInfo = null
            }
        }

        private fun cancelPromoPlaybackProgress() {
            promoPlaybackProgressHandler?.cancelProgress()
        }
    }

    init {
        // Order matters: creatingPromoInfo looks each promo up in the break list, and the total
        // duration is summed from that list, so both must follow createPromoBreakInfoList.
        createPromoBreakInfoList(promos)
        creatingPromoInfo(promos)
        vodSessionPromosDuration = findAllAdBreaksDuration(promoBreakInfoList)
        contentPlayer.addListener(internalPlayerListener)
        // When no handler is given, adPlaybackPolicy must be non-null; otherwise checkNotNull
        // throws IllegalStateException and construction fails.
        promoPlaybackPolicyHandler = playbackPolicyHandler ?:
                DefaultAdCuePointPlaybackPolicyHandler(
                    player = contentPlayer,
                    adPlaybackPolicy = checkNotNull(adPlaybackPolicy)
                )
        playbackPolicyHandlerListener?.let { listener ->
            promoPlaybackPolicyHandler?.listener = listener
        }
        // The callback is registered here, once per instance; releaseSession unregisters it.
        AppProcessLifecycleObserver.registerAppLifecycleEventCallback(appLifecycleEventCallback)
    }

    private fun createPromoBreakInfoList(promos: List<Promo>) {
        // Groups promos into breaks in a single pass over the list. A group stays open while each
        // next promo in the list starts exactly where the group so far ends. Example: A(0,10000),
        // B(10000,5000), C(60000,15000) give break A at 0 lasting 15000 with 2 promos, then break
        // C at 60000 lasting 15000 with 1 promo. Each break takes its ID from its first promo; an
        // empty list yields no breaks.
        var groupStartIndex = 0
        var sequencePosition = 0
        var promoCount = 0
        var firstPromoID: String? = null
        var offset = 0.0
        var durations = 0.0
        val timePositionList = promoTimeToPromoContentTimePosition(promos)
        promos.forEachIndexed { index, promo ->
            if (groupStartIndex == index) {
                for (childIndex in groupStartIndex until promos.size) {
                    val child = promos[childIndex]
                    if (firstPromoID == null) {
                        firstPromoID = child.id
                        offset = child.startTimeOffsetMs
                        durations = child.durationMs
                        promoCount++
                        sequencePosition = 1
                    } else {
                        // Exact Double equality: a 1 ms gap, or any rounding difference in the
                        // offsets, starts a new break.
                        if (child.startTimeOffsetMs != offset.plus(durations)) {
                            // the next promo is not contiguous, close the current break
                            val adBreakInfo = toAdBreakInfo(promo, timePositionList[index], offset, durations, promoCount, sequencePosition)
                            promoBreakInfoList.add(adBreakInfo)
                            sequencePosition = 0
                            promoCount = 0
                            offset = 0.0
                            durations = 0.0
                            groupStartIndex = childIndex
                            firstPromoID = null
                            break
                        }
                        durations += child.durationMs
                        promoCount++
                        sequencePosition++
                    }
                }
            }
        }
        // The final group has no non-contiguous promo after it to close it inside the loop, so it
        // is closed here.
        val lastPromoID = firstPromoID
        if (lastPromoID != null) {
            val mainContentTimePosition = timePositionList[groupStartIndex]
            val adBreakInfo = AdBreakInfo(
                lastPromoID,
                mainContentTimePosition, sequencePosition, offset,
                -1.0, durations, promoCount, Int.MIN_VALUE
            )
            promoBreakInfoList.add(adBreakInfo)
        }
    }

    private fun promoTimeToPromoContentTimePosition(promos: List<Promo>): List<AdContentTimePosition> {
        // Marks each promo PREROLL or MIDROLL, index for index with the input. A promo at 0, or
        // one continuing an unbroken run of promos from 0, is PREROLL. The first promo that breaks
        // the run is MIDROLL, and so is every later promo not starting at 0. Example: A(0,10000),
        // B(10000,5000), C(60000,15000), D(75000,5000) give PREROLL, PREROLL, MIDROLL, MIDROLL. A
        // first promo starting at 5000 is MIDROLL.
        val timePositionList = mutableListOf<AdContentTimePosition>()
        var isMidrollFound = false
        promos.forEachIndexed { index, promo ->
            if (promo.startTimeOffsetMs != 0.0) {
                val parentAdTimePlacement = promos.getOrNull(index - 1)
                if (isMidrollFound || parentAdTimePlacement == null ||
                    parentAdTimePlacement.startTimeOffsetMs.plus(parentAdTimePlacement.durationMs) != promo.startTimeOffsetMs) {
                    // add(index, …) appends here, because exactly one entry has been added for
                    // each earlier index.
                    timePositionList.add(index, AdContentTimePosition.MIDROLL)
                    isMidrollFound = true
                    return@forEachIndexed
                }
            }
            timePositionList.add(index, AdContentTimePosition.PREROLL)
        }
        return timePositionList
    }

    private fun creatingPromoInfo(promos: List<Promo>) {
        // Numbers promos within their break: a promo starting at a break's start gets 1, and each
        // later one strictly inside that break gets the next number. For A(0,10000),
        // B(10000,5000), C(60000,15000), the sequences are 1, 2, 1. The counter carries across
        // iterations, so the numbering depends on input order. A promo matching no break gets a
        // null break and the same number as the promo before it.
        var promoCount = 0
        promos.forEach { promo ->
            var adBreakInfo: AdBreakInfo? = null
            for (promoBreak in promoBreakInfoList) {
                val promoBreakStartOffset = promoBreak.adBreakStartTimeOffsetMs
                if (promo.startTimeOffsetMs == promoBreakStartOffset) {
                    promoCount = 0
                    adBreakInfo = promoBreak
                    break
                } else if (promo.startTimeOffsetMs > promoBreakStartOffset &&
                    promo.startTimeOffsetMs < promoBreakStartOffset + promoBreak.durationMs) {
                    promoCount++
                    adBreakInfo = promoBreak
                    break
                }
            }
            promoInfoList.add(toAdInfo(promo, promoCount.plus(1), adBreakInfo))
        }
    }

    private fun toAdBreakInfo(
        promo: Promo,
        timePosition: AdContentTimePosition,
        startTimeOffsetMs: Double,
        durationMs: Double,
        totalAds: Int,
        adSequencePosition: Int
    ): AdBreakInfo {
        return AdBreakInfo(
            adBreakID = promo.id,
            contentTimePosition = timePosition,
            adSequencePosition = adSequencePosition,
            adBreakStartTimeOffsetMs = startTimeOffsetMs,
            remainingTimeMs = -1.0,
            durationMs = durationMs,
            totalAds = totalAds,
            adBreakIndex = Int.MIN_VALUE
        )
    }

    private fun toAdInfo(promo: Promo, sequence: Int, adBreakInfo: AdBreakInfo?): AdInfo {
        // remainingTimeMs is fixed from the content player's position when this runs, during init,
        // and this class never updates it.
        return AdInfo(
            adID = promo.id,
            sequence = sequence,
            adStartTimeOffsetMs = promo.startTimeOffsetMs,
            durationMs = promo.durationMs,
            remainingTimeMs = getRemainingTime(
                contentPlayer.currentTimeInWindowMs,
                promo.startTimeOffsetMs,
                promo.durationMs
            ),
            isSkippable = promo.isSkippable,
            skipOffsetMs = promo.skipOffsetMs,
            adBreakInfo = adBreakInfo
        )
    }

    private fun getRemainingTime(playhead: Long, startTimeOffsetMs: Double, durationMs: Double): Double {
        // Clamps the remaining time to between 0 and the duration. For a promo at 120000 lasting
        // 5000, playhead 0 gives 5000, 123000 gives 2000, and 130000 gives 0.
        val remaining = (startTimeOffsetMs + durationMs - playhead).coerceAtMost(durationMs)
        return if (remaining < 0) 0.0 else remaining
    }

    private fun getVODSessionCuePoints(): List<Long> {
        return promoBreakInfoList.map { promoBreakInfo ->
            promoBreakInfo.adBreakStartTimeOffsetMs.toLong()
        }
    }

    private fun registerProxyListener(listener: Listener) {
        // Each call makes a new proxy. The proxy list holds the proxy strongly, but the proxy
        // holds the caller's listener only weakly, so a listener with no other reference can be
        // collected and then receives nothing.
        val proxy = WeakListenerProxy(
            playerListener = WeakReference<Listener>(listener),
            promoDuration = vodSessionPromosDuration,
            promoBreakInfoList = promoBreakInfoList
        )

        playerListenerProxies.add(proxy)
        contentPlayer.addListener(proxy)
    }

    private fun unregisterProxyListener(listener: Listener) {
        var proxyToRemove: WeakListenerProxy? = null
        // Matches either the given listener or a proxy whose listener has been collected. The loop
        // keeps the last match, so one call removes only that single proxy from contentPlayer.
        for (proxy in playerListenerProxies) {
            if (proxy.playerListener.get() == null ||
                proxy.playerListener.get() == listener) {
                proxyToRemove = proxy
            }
        }

        if (null != proxyToRemove) {
            contentPlayer.removeListener(proxyToRemove)
        }
    }

    /**
     * Internal implementation of [Listener] that reports the playback
     * progress of the main content with the promo breaks left out.
     *
     * @property playerListener Weakly referenced [Listener] to forward the events to.
     * @property promoDuration Total duration of all the promo breaks.
     * @property promoBreakInfoList Promo Breaks information.
     */
    private class WeakListenerProxy(val playerListener: WeakReference<Listener>,
                                    private val promoDuration: Long,
                                    private val promoBreakInfoList: List<AdBreakInfo>): Listener {
        /**
         * Each callback forwards only while the weak reference still holds the listener; after
         * collection, the proxy stays registered and does nothing.
         */
        override fun onActiveTrackVariantChanged(variantInfo: TrackVariantInfo) {
            playerListener.get()?.onActiveTrackVariantChanged(variantInfo)
        }

        override fun onError(error: Error) {
            playerListener.get()?.onError(error)
        }

        override fun onEventReceived(
            streamTimelineEvent: StreamTimelineEvent,
            suggestedAction: Action,
            streamTimelineMetadata: StreamTimelineMetadata?
        ) {
            playerListener.get()?.onEventReceived(streamTimelineEvent, suggestedAction, streamTimelineMetadata)
        }

        override fun onPlayerViewAvailable(playerView: FrameLayout) {
            playerListener.get()?.onPlayerViewAvailable(playerView)
        }

        override fun onProgressUpdate(
            currentTimeInWindowMs: Long,
            currentWindowDurationMs: Long
        ) {
            // Same conversion as currentTimeInWindowMs and currentWindowDurationMs: the position
            // is clamped at 0 after subtracting the helper's result, and the duration is reduced
            // by the fixed promo total.
            var currentDuration = findAdBreakDurationsEndedBefore(currentTimeInWindowMs, promoBreakInfoList)
            currentDuration = currentTimeInWindowMs - currentDuration
            currentDuration = if (currentDuration < 0) 0L else currentDuration
            val playbackDuration = currentWindowDurationMs - promoDuration
            playerListener.get()?.onProgressUpdate(currentDuration, playbackDuration)
        }

        override fun onStateChange(
            playbackState: PlaybackState,
            bufferingState: BufferingState,
            seekingState: SeekingState
        ) {
            playerListener.get()?.onStateChange(playbackState, bufferingState, seekingState)
        }

        override fun onStreamEnded() {
            playerListener.get()?.onStreamEnded()
        }

    }

    private fun isInPromoBreak(playheadMs: Long, promoBreakInfo: AdBreakInfo):Boolean {
        // Half-open range: a break at 120000 lasting 15000 contains 120000 and 134999, but not
        // 135000.
        return promoBreakInfo.adBreakStartTimeOffsetMs <= playheadMs &&
                playheadMs < promoBreakInfo.adBreakStartTimeOffsetMs + promoBreakInfo.durationMs
    }

    private fun isInPromo(playheadMs: Long, promoInfo: AdInfo): Boolean {
        // Same half-open test, for a single promo.
        return promoInfo.adStartTimeOffsetMs <= playheadMs &&
                playheadMs < promoInfo.adStartTimeOffsetMs + promoInfo.durationMs
    }

    /**
     * Also unregisters the foreground callback, which is registered only in init. A promo break
     * that was running is dropped: its progress reporting stops and the next session starts with
     * no break or promo started.
     */
    private fun releaseSession() {
        activePromoInfo = null
        activePromoBreakInfo = null
        previousActivePromoBreakTimeOffset = -1.0
        // Quits the progress thread, discarding its pending ticks, before the flags are reset.
        stopPromoPlaybackProgressReporting()
        isPromoBreakStarted = false
        isPromoStarted = false
        internalPlayerContext = PlayerContext.MAIN
        AppProcessLifecycleObserver.unregisterAppLifecycleEventCallback(appLifecycleEventCallback)
    }

    /**
     * Creates a new handlerThread as well as a new Handler to perform
     * Promo progress update, only when an ad listener is registered.
     */
    private fun startPromoPlaybackProgressReporting() {
        // With no ad listener at this moment, no thread or handler is created, and every progress
        // update in the break is skipped through the null handler.
        if (adEventListener != null || adListeners.isNotEmpty()) {
            promoPlaybackProgressHandlerThread = HandlerThread(
                PromoPlaybackProgressHandler::class.java.simpleName,
                Process.THREAD_PRIORITY_BACKGROUND
            )
            // start must come before looper is read; HandlerThread's getLooper waits until the
            // thread's looper is ready.
            promoPlaybackProgressHandlerThread!!.start()

            promoPlaybackProgressHandler =
                promoPlaybackProgressHandlerThread?.looper?.let { looper ->
                    PromoPlaybackProgressHandler(looper)
                }
        }

    }

    /**
     * Stops the [promoPlaybackProgressHandlerThread] and removes all the associated
     * things to the thread.
     */
    private fun stopPromoPlaybackProgressReporting() {
        // quit drops messages not yet delivered; a tick posted later by a main-thread coroutine is
        // refused by the quitting looper.
        promoPlaybackProgressHandlerThread?.let { localThread ->
            if (localThread.isAlive) {
                localThread.quit()
            }
        }

        // Clearing both references lets the next break build a new thread and handler.
        promoPlaybackProgressHandlerThread = null
        promoPlaybackProgressHandler = null
    }
}

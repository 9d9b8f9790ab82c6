package com.ixletor.vstb7.player.internal.exo

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.media3.exoplayer.DefaultLivePlaybackSpeedControl
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.SeekParameters
import androidx.media3.exoplayer.image.ImageOutput
import androidx.media3.session.MediaSession
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.SubtitleView
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.MediaPlaylistControllable
import com.ixletor.vstb7.player.NetworkStack
import com.ixletor.vstb7.player.PlayerAdapter
import com.ixletor.vstb7.player.PlaylistPreloadConfiguration
import com.ixletor.vstb7.player.info.playback.StreamInformation
import com.ixletor.vstb7.player.info.playback.StreamStartUpTimeData
import com.ixletor.vstb7.player.internal.exo.analytics.ExoPlaybackStatsListener
import com.ixletor.vstb7.player.internal.exo.error.isRecoverable
import com.ixletor.vstb7.player.internal.exo.ima.ExoPlayerIMAAdapter
import com.ixletor.vstb7.player.internal.exo.live.BehindLiveWindowPositionMonitor
import com.ixletor.vstb7.player.internal.exo.playlist.ExoPlayerMediaPlaylistAdapter
import com.ixletor.vstb7.player.internal.exo.text.ExoCaptionSettingsSelector
import com.ixletor.vstb7.player.internal.exo.util.buildDRMSessionManager
import com.ixletor.vstb7.player.internal.exo.util.createHttpDataSourceFactory
import com.ixletor.vstb7.player.internal.exo.util.createDataSource
import com.ixletor.vstb7.player.internal.exo.util.playbackActionToPlayerCommand
import com.ixletor.vstb7.player.model.DRMScheme
import com.ixletor.vstb7.player.model.DecoderConfiguration
import com.ixletor.vstb7.player.model.MediaType
import com.ixletor.vstb7.player.model.PlaybackProperties
import com.ixletor.vstb7.player.model.SeekPreference
import com.ixletor.vstb7.player.model.TrackVariantInfo

import e6.h_2
import e6.l_2

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import o5.c_2
import o5.j0_2
import o5.o0_2
import o5.q0_2
import o5.y_2
import o5.z0_2

import q6.d0_2
import q6.r_2

import r5.j_2

import u5.q_2
import u5.v_2

import v6.n_2

import w6.g_2
import w6.i_2
import w6.k_2
import z5.i4_2
import z5.w1_2

internal class ExoPlayerAdapter(
    private val playbackLooper: Looper?,
    private val contentURL: String,
    private val mediaType: MediaType,
    private val licenseURL: String?,
    private val drmScheme: DRMScheme,
    private val downloadID: String,
    private val appContext: Context,
    private val userAgent: String?,
    override var playbackProperties: PlaybackProperties,
    private val listener: PlayerAdapter.Listener,
    private val networkStack: NetworkStack,
    private val mediaMetadata: j0_2?,
    private val preferredAudioMimeTypes: Array<String>?,
    private val preferredVideoMimeTypes: Array<String>?,
    private val preferredSubtitleLanguage: String?,
    private val preferredAudioLanguage: String?,
    private val seekPreference: SeekPreference?,
    private val renderingView: View?,
    private val renderingSurface: Surface?,
    httpHeaders: Map<String, String>?,
    private var repeatPlaybackOnStreamEnd: Boolean,
    private val exoPlayerMediaPlaylistAdapter: ExoPlayerMediaPlaylistAdapter,
    private val decoderConfiguration: DecoderConfiguration,
    private val adapterLogger: Logger,
    private val excludeMediaSession: Boolean,
    private val preloadConfiguration: PlaylistPreloadConfiguration?,
) : PlayerAdapter, MediaPlaylistControllable {

    /**
     * SupervisorJob keeps one failed coroutine from cancelling the others launched in this scope.
     */
    internal val adaptedPlayerScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var preferredSeekParameters: SeekParameters = SeekParameters.DEFAULT
    private val currentPlayingTracks = mutableMapOf<TrackVariantInfo.Type, TrackVariantInfo>()
    private val exoAnalyticsCollector: w1_2 = w1_2(j_2.a)
    private val exoAnalyticsListener: i4_2 = i4_2(false, ExoPlaybackStatsListener(this, adapterLogger))

    private var streamInformation = StreamInformation()
    private var exoRenderingFrameParent = FrameLayout(appContext)
    private var exoSubtitleView: SubtitleView? = null
    private var exoRenderingSurface: Surface? = null
    private var exoRenderingView: View? = null
    private var adPlayerViews: List<FrameLayout>? = null
    private var adsViewProvider: c_2? = null
    private var exoRenderingFrameLayoutParams: ViewGroup.LayoutParams? = null
    private var exoRenderingFrame: FrameLayout? = null
    private var aspectRatioFrameLayout: AspectRatioFrameLayout? = null
    private var thumbnailPlayer: ExoPlayer? = null
    private var exoPlayer: ExoPlayer? = null
    private var mediaSession: MediaSession? = null
    private var exoPlayerIMAAdapter: ExoPlayerIMAAdapter? = null
    private var behindLiveWindowPositionMonitor: BehindLiveWindowPositionMonitor? = null

    /**
     * Volatile because this flag is read and written from more than one thread without a lock.
     */
    @Volatile
    private var isPlayingAd = false

    private var mediaSource: d0_2? = null
    private var streamId: String? = null
    private var drmPrepared = false
    private var streamStartUpTimeData = StreamStartUpTimeData()
    private var exoCaptionSettingsSelector = ExoCaptionSettingsSelector()
    private var isAppInForeground = true
    private var isSeekPending = false
    private var playerRecoveryErrorCount = 0
    private var playerRecoveryError: Error? = null
    private var isPlayerInErrorRecoveryFlow = false
    private var currentBitrate = 0L
    private var currentBitrateStartTimestampMs = 0L
    private var sessionLoadStartTimestampMs = 0L
    private var sessionStartupMs = -1L
    private var isIncrementalSeekBack = false
    private var isIncrementalSeekForward = false
    private var isPlaybackPaused = false
    private var isLiveStream = false
    private var deferredSeekPositionMs = 0L
    private var subtitleBottomMarginPosition = -1
    private var contentPosition = 0L
    private var isPreferredMimeTypeSetOnPlaybackStart = false
    /**
     * Built from the playbackProperties held at construction; assigning playbackProperties later
     * does not rebuild it.
     */
    private var livePlaybackSpeedControl: DefaultLivePlaybackSpeedControl = DefaultLivePlaybackSpeedControl.Builder()
        .setFallbackMaxPlaybackSpeed(playbackProperties.preferredFallbackMaxPlaybackSpeed)
        .setFallbackMinPlaybackSpeed(playbackProperties.preferredFallbackMinPlaybackSpeed)
        .setTargetLiveOffsetIncrementOnRebufferMs(playbackProperties.preferredTargetLiveOffsetIncrementOnRebufferMs)
        .build()

    private var drmSessionManager: h_2? = null
    private val exoUIHandler: Handler = Handler(Looper.getMainLooper())
    private val exoPlayerListener: ExoPlayerListener = ExoPlayerListener(this, adapterLogger, listener)
    private val exoPlayerComponentListener: ExoPlayerComponentListener =
        ExoPlayerComponentListener(this, adapterLogger, listener)
    /**
     * Buffer durations and back buffer come from playbackProperties as they are at construction
     * time.
     */
    private var exoLoadControl: DefaultLoadControl = DefaultLoadControl.Builder().setAllocator(
        g_2(true, 65536)
    ).setBufferDurationsMs(
        playbackProperties.preferredMinBufferDurationMs,
        playbackProperties.preferredMaxBufferDurationMs,
        playbackProperties.preferredInitialBufferDurationMs,
        playbackProperties.preferredBufferDurationAfterRebufferMs
    ).setBackBuffer(
        playbackProperties.preferredBackBufferDurationMs,
        playbackProperties.preferredRetainBackBufferFromKeyframe
    ).setTargetBufferBytes(
        -1
    ).setPrioritizeTimeOverSizeThresholds(false).build()
    private var loadErrorHandlingPolicy: k_2 =
        w6.j_2(playbackProperties.preferredMinLoadableRetryCount)
    /**
     * This single factory is used by the media source factory and by buildMediaSource, so both
     * share the same timeouts, user agent and headers.
     */
    private var httpDataSourceFactory: v_2.b_2 = createHttpDataSourceFactory(
        appContext, networkStack, playbackProperties.preferredConnectTimeoutMs,
        playbackProperties.preferredReadTimeoutMs, userAgent, httpHeaders
    )
    private val defaultPreferredAudioMimeTypes = arrayOf("audio/eac3-joc", "audio/eac3")
    internal var exoMediaSourceFactory: r_2 = l_2().let { drmProvider ->
        drmProvider.c(httpDataSourceFactory)
        r_2(appContext).t(q_2.a_2(appContext, httpDataSourceFactory))
            .e(drmProvider)
    }
    internal val bandwidthMeter: i_2 = i_2.b_2(appContext).apply {
        // The initial bandwidth estimate is applied only when it is configured; otherwise the
        // meter's own starting estimate is used.
        playbackProperties.preferredInitialNetworkBandwidth?.let { c(it.toLong()) }
    }.a()

    private var isHandlingPlaylist = false
    private var isPlaylistPreloadRequired = false

    private val exoTrackSelector: n_2

    /**
     * Any null tuning property falls back to a fixed default: 10000 ms, 25000 ms, 25000 ms, a
     * bandwidth fraction of 0.7 and a live-edge fraction of 0.75.
     */
    init {
        val adaptiveTrackSelectionFactory = v6.a_2.b_2(
            playbackProperties.preferredMinDurationForQualityIncreaseMs ?: 10000,
            playbackProperties.preferredMaxDurationForQualityDecreaseMs ?: 25000,
            playbackProperties.preferredMinDurationToRetainAfterDiscardMs ?: 25000,
            playbackProperties.preferredBandwidthFraction ?: 0.7f,
            playbackProperties.preferredBufferedFractionToLiveEdgeForQualityIncrease ?: 0.75f,
            j_2.a
        )
        adapterLogger.info { initLogMessage(this) }
        val parameters = n_2.e_2.a_2().a1(playbackProperties.tunnelingMode)
        // Bitrate limits are narrowed with toInt(), so a configured value must fit in an Int to
        // carry through unchanged.
        playbackProperties.preferredMaxBitrate?.let { parameters.R(it.toInt()) }
        playbackProperties.preferredMinBitrate?.let { parameters.S(it.toInt()) }
        exoTrackSelector = n_2(appContext, adaptiveTrackSelectionFactory)
        exoTrackSelector.m(parameters.G())

        // Both playlist flags are fixed at construction from the playlist adapter and do not
        // follow later changes to it.
        if (exoPlayerMediaPlaylistAdapter.mediaPlaylistItems != null) {
            isHandlingPlaylist = true
        }

        if (exoPlayerMediaPlaylistAdapter.preloadConfiguration != null) {
            isPlaylistPreloadRequired = true
        }
    }

    /**
     * Properties declared below the init block are initialised after it runs, so init must not
     * touch this notifier, the image output, the recovery maps or the thumbnail handler.
     */
    private val playbackProgressNotifier: Runnable =
        PlaybackProgressNotifier(exoUIHandler, this, TimeUnit.SECONDS.toMillis(1))

    private val imageOutput = object : ImageOutput {
        override fun onDisabled() {
            // Runs on the main dispatcher, so the handler is cleared on the same thread that reads
            // it in onImageAvailable; later images then reach no handler.
            adaptedPlayerScope.launch {
                thumbnailHandler = null
            }
        }

        override fun onImageAvailable(presentationTimeUs: Long, bitmap: Bitmap) {
            // The bitmap is delivered on the main thread rather than on the thread that made the
            // callback.
            adaptedPlayerScope.launch {
                adapterLogger.trace { "Image available at $presentationTimeUs us" }
                thumbnailHandler?.invoke(bitmap)
            }
        }
    }

    private var bitrateSwitches: MutableList<Pair<Long, Long>> = mutableListOf()
    private val playerRecoveryAttempts = mutableMapOf<Int, PlaybackRecoveryAttempt>()

    // Component error codes mapped to the identifiers listed in the recoverable player errors of the playback properties
    private val recoverablePlayerErrors = mapOf(
        520 to "400208",
        525 to "40020D",
        526 to "40020E",
        527 to "40020F"
    )

    fun attachAdViewProvider(adViewProvider: c_2) {
        this.adsViewProvider = adViewProvider
    }

    internal fun buildDRMSessionManager(logger: Logger = adapterLogger): h_2 {
        return buildDRMSessionManager(
            appContext, contentURL, drmScheme, licenseURL
                ?: "", downloadID, listener, null,
            logger, listener, userAgent
        )
    }

    internal fun buildMediaSource(logger: Logger = adapterLogger): d0_2 {
        // Built once and reused by every later call, so the logger argument only takes effect on
        // the first build.
        if (drmSessionManager == null) {
            drmSessionManager = buildDRMSessionManager(logger)
        }
        return createDataSource(
            appContext,
            httpDataSourceFactory,
            contentURL,
            downloadID,
            mediaType,
            drmSessionManager,
            loadErrorHandlingPolicy,
            adapterLogger = adapterLogger,
            preferredLiveTargetOffset = playbackProperties.preferredTargetLiveOffsetMs,
            preferredLiveMinOffset = playbackProperties.preferredMinPlaybackSpeed,
            preferredLiveMaxOffset = playbackProperties.preferredMaxPlaybackSpeed,
            preferredMinLiveStartPosition = playbackProperties.preferredMinLiveStartPosition
        ).apply {
            A(exoUIHandler, exoPlayerComponentListener)
        }
    }

    private fun continueRecovery(exception: o0_2, error: Error): Boolean {
        // No recovery requested, exit
        if (playbackProperties.recoverablePlayerErrors.isEmpty()) {
            return false
        }

        // A component error code missing from this map yields null, so only the four mapped codes
        // can ever match an identifier in the configured recoverable list.
        val currentErrorCode = recoverablePlayerErrors[error.componentErrorCode]
        // Recovery goes on only when all three hold. Example: code 525 maps to "40020D"; if that
        // identifier is configured, the exception is recoverable and the maximum retry count is 3,
        // then a count of 2 continues and a count of 3 stops.
        return (playbackProperties.recoverablePlayerErrors.contains(currentErrorCode)
                && exception.isRecoverable(error))
                && playerRecoveryErrorCount < playbackProperties.preferredMaxPlaybackRecoveryRetryCount
    }

    private fun getSupportedPlayerCommands(playbackActions: Array<Long>): q0_2.b_2 {
        val batchCommands = q0_2.b_2.a_2()
        for (playbackAction in playbackActions) {
            val playerCommand = playbackAction.playbackActionToPlayerCommand()
            // -1 marks an action with no player command; it is logged and left out, so the result
            // holds only mapped commands and is empty when no action maps.
            if (playerCommand != -1) {
                batchCommands.a(playerCommand)
            } else {
                adapterLogger.error { unsupportedCommandMessage(playbackAction) }
            }
        }
        return batchCommands.f()
    }

    /**
     * Restore to live position, if required
     */
    private fun restoreLivePositionIfRequired(windowInfo: z0_2.d_2) {
        exoPlayer?.let {
            if (it.b1() && it.a0() >= windowInfo.e()) {
                adapterLogger.trace { restoreLivePositionMessage() }
                it.w()
            }
        }
    }

    private fun trackSelectionOverrideMessage(format: y_2) = "selecting format $format as override"

    internal var latestWindow: z0_2.d_2? = null
    private var thumbnailHandler: ((Bitmap) -> Unit)? = null
}

/*
 * Wraps a media3 ExoPlayer behind the PlayerAdapter and playlist interfaces, turning player state
 * into numbered listener events and stream statistics. load() creates the player and builds a
 * DRM-aware media source, or hands sources over to the playlist adapter. Then, on the main-thread
 * scope, it sets the source, prepares, inflates the rendering frame and creates a media session.
 * The internal handle methods react to state changes: READY prepares DRM once, may build a
 * thumbnail player and starts a one-second progress loop that also drives deferred seeks and error
 * recovery. Most player calls do nothing while exoPlayer is null, that is, before load() or after
 * dispose().
 */
package com.ixletor.vstb7.player.internal.exo

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.media3.common.AdViewProvider
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.text.Cue
import androidx.media3.common.util.Clock
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.DefaultLivePlaybackSpeedControl
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.LivePlaybackSpeedControl
import androidx.media3.exoplayer.LoadControl
import androidx.media3.exoplayer.SeekParameters
import androidx.media3.exoplayer.analytics.AnalyticsCollector
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector
import androidx.media3.exoplayer.analytics.PlaybackStats
import androidx.media3.exoplayer.analytics.PlaybackStatsListener
import androidx.media3.exoplayer.dash.manifest.DashManifest
import androidx.media3.exoplayer.drm.DefaultDrmSessionManagerProvider
import androidx.media3.exoplayer.drm.DrmSessionManager
import androidx.media3.exoplayer.image.ImageOutput
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.trackselection.AdaptiveTrackSelection
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.upstream.BandwidthMeter
import androidx.media3.exoplayer.upstream.DefaultAllocator
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import androidx.media3.exoplayer.util.EventLogger
import androidx.media3.session.MediaSession
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.SubtitleView
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.AudioLanguageInfo
import com.ixletor.vstb7.player.MediaPlaylistControllable
import com.ixletor.vstb7.player.MediaPlaylistItem
import com.ixletor.vstb7.player.NetworkStack
import com.ixletor.vstb7.player.PlayerAdapter
import com.ixletor.vstb7.player.PlaylistPreloadConfiguration
import com.ixletor.vstb7.player.R
import com.ixletor.vstb7.player.ad.AdEventListener
import com.ixletor.vstb7.player.ad.AdRequest
import com.ixletor.vstb7.player.ad.IMAAdUIVisibilityPreference
import com.ixletor.vstb7.player.getLatestWindow
import com.ixletor.vstb7.player.info.playback.PlaybackRecoveryStatus
import com.ixletor.vstb7.player.info.playback.StreamInformation
import com.ixletor.vstb7.player.info.playback.StreamStartUpTimeData
import com.ixletor.vstb7.player.info.playback.VideoResolution
import com.ixletor.vstb7.player.internal.PlaybackSessionStats
import com.ixletor.vstb7.player.internal.exo.analytics.ExoPlaybackStatsListener
import com.ixletor.vstb7.player.internal.exo.custom.renderer.CustomRenderersFactory
import com.ixletor.vstb7.player.internal.exo.error.isRecoverable
import com.ixletor.vstb7.player.internal.exo.error.toError
import com.ixletor.vstb7.player.internal.exo.ima.ExoPlayerIMAAdapter
import com.ixletor.vstb7.player.internal.exo.live.BehindLiveWindowPositionMonitor
import com.ixletor.vstb7.player.internal.exo.playlist.ExoPlayerMediaPlaylistAdapter
import com.ixletor.vstb7.player.internal.exo.text.ExoCaptionSettingsSelector
import com.ixletor.vstb7.player.internal.exo.util.buildDRMSessionManager
import com.ixletor.vstb7.player.internal.exo.util.buildTrackVariantInfo
import com.ixletor.vstb7.player.internal.exo.util.createDataSource
import com.ixletor.vstb7.player.internal.exo.util.createHttpDataSourceFactory
import com.ixletor.vstb7.player.internal.exo.util.droppedToKeyframeCount
import com.ixletor.vstb7.player.internal.exo.util.videoFrameProcessingOffsetAverage
import com.ixletor.vstb7.player.internal.exo.util.playbackActionToPlayerCommand
import com.ixletor.vstb7.player.internal.exo.util.toExoSeekParameters
import com.ixletor.vstb7.player.internal.exo.util.toExoTrackType
import com.ixletor.vstb7.player.isPlayerInLivePlaybackMode
import com.ixletor.vstb7.player.model.DRMScheme
import com.ixletor.vstb7.player.model.DecoderConfiguration
import com.ixletor.vstb7.player.model.MediaType
import com.ixletor.vstb7.player.model.PlaybackProperties
import com.ixletor.vstb7.player.model.ResizeMode
import com.ixletor.vstb7.player.model.SeekPreference
import com.ixletor.vstb7.player.model.TrackVariantInfo
import com.ixletor.vstb7.player.playbackError
import com.ixletor.vstb7.player.text.CaptionSettingsSelector
import com.ixletor.vstb7.util.getDeviceType
import java.lang.ref.WeakReference
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * When renderingView or renderingSurface is given, video goes there and CustomRenderersFactory is
 * used. With neither, prepareRenderingView creates its own SurfaceView. playbackProperties is read
 * at construction to build the load control, retry policy, HTTP timeouts, live speed control and
 * track selector, so reassigning it later does not rebuild those objects.
 */
internal class ExoPlayerAdapter(
    private val playbackLooper: Looper?,
    internal val contentURL: String,
    private val mediaType: MediaType,
    private val licenseURL: String?,
    private val drmScheme: DRMScheme,
    private val downloadID: String,
    internal val appContext: Context,
    private val userAgent: String?,
    override var playbackProperties: PlaybackProperties,
    internal val listener: PlayerAdapter.Listener,
    private val networkStack: NetworkStack,
    private val mediaMetadata: MediaMetadata?,
    private val preferredAudioMimeTypes: Array<String>?,
    private val preferredVideoMimeTypes: Array<String>?,
    private val preferredSubtitleLanguage: String?,
    private val preferredAudioLanguage: String?,
    private val seekPreference: SeekPreference?,
    private val renderingView: View?,
    private val renderingSurface: Surface?,
    httpHeaders: Map<String, String>?,
    override var repeatPlaybackOnStreamEnd: Boolean,
    private val exoPlayerMediaPlaylistAdapter: ExoPlayerMediaPlaylistAdapter,
    private val decoderConfiguration: DecoderConfiguration,
    internal val adapterLogger: Logger,
    private val excludeMediaSession: Boolean,
    private val preloadConfiguration: PlaylistPreloadConfiguration? = null,
) : PlayerAdapter, MediaPlaylistControllable {

    /**
     * Runs on the main dispatcher under a SupervisorJob, so a launched block that throws does not
     * cancel the others. Most public calls launch here and return at once, and their effects apply
     * later in launch order.
     */
    internal val adaptedPlayerScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Player-wide seek parameters. handleSeekPreference sets them when the player is built.
     * maybeSeekWithSeekPreference puts them back after a one-off seek that used different
     * parameters.
     */
    private var preferredSeekParameters: SeekParameters = SeekParameters.DEFAULT
    // Track variants currently selected for playback, per track type
    private val currentPlayingTracks = mutableMapOf<TrackVariantInfo.Type, TrackVariantInfo>()
    /**
     * Given to the player builder on both creation paths. maybeCreatePlayer adds the stats
     * listener and an EventLogger to it, and releasePlayer releases it.
     */
    private val exoAnalyticsCollector: DefaultAnalyticsCollector = DefaultAnalyticsCollector(Clock.DEFAULT)
    /**
     * Created with keepHistory false. Its combinedPlaybackStats totals feed
     * notifyCurrentStreamInformation and handlePlaybackStatsReady, and getPlaybackStats exposes
     * its current-session stats.
     */
    private val exoAnalyticsListener: PlaybackStatsListener = PlaybackStatsListener(false, ExoPlaybackStatsListener(this, adapterLogger))

    /**
     * An immutable value that is replaced through copy on every update. The progress loop
     * republishes it each tick, and the READY handler, notifyRendererStarted and
     * handlePlaybackStatsReady rewrite fields of it.
     */
    internal var streamInformation = StreamInformation()
    /**
     * Used only as the parent passed to the inflater with attachToRoot false. The inflated frame
     * gets layout params resolved against it but is never added to it.
     */
    internal var exoRenderingFrameParent = FrameLayout(appContext)
    /**
     * Created in prepareRenderingView, given to the caption settings selector and placed above the
     * video. onCues writes the cues into it, and getSubtitleView returns it.
     */
    private var exoSubtitleView: SubtitleView? = null
    /**
     * The surface supplied by the application. setVideoSurface hands it to the player, and
     * unsetVideoSurface or disposeRenderingView clear it again.
     */
    private var exoRenderingSurface: Surface? = null
    // The actual view ExoPlayer is rendering into
    internal var exoRenderingView: View? = null
    /**
     * getAdPlayerViews returns a new mutable copy of this list, not the list itself.
     */
    internal var adPlayerViews: List<FrameLayout>? = null
    /**
     * Stored by attachAdViewProvider and passed to composeAdsMediaSource inside the block launched
     * by preparePlayer. It takes effect only if it is attached before that block runs.
     */
    private var adsViewProvider: AdViewProvider? = null
    /**
     * When set, these params are applied to the aspect-ratio frame in prepareRenderingView.
     */
    private var exoRenderingFrameLayoutParams: ViewGroup.LayoutParams? = null
    // Parent rendering frame holding the view used to draw the actual video and the surface
    private var exoRenderingFrame: FrameLayout? = null
    /**
     * The frame found in the inflated layout, set on the main thread by prepareRenderingView.
     * Resize mode is read and written through it, so getResizeMode returns FIT until the view
     * exists.
     */
    internal var aspectRatioFrameLayout: AspectRatioFrameLayout? = null
    // Thumbnail player fields
    private var thumbnailPlayer: ExoPlayer? = null
    /**
     * Null until maybeCreatePlayer succeeds and null again after releasePlayer. Calls guarded with
     * ?.let do nothing during those times.
     */
    internal var exoPlayer: ExoPlayer? = null
    /**
     * Built by createMediaSession unless excludeMediaSession is set, or injected through
     * setMediaSession. createMediaSession builds one only while this is null, so an injected
     * session is kept.
     */
    private var mediaSession: MediaSession? = null
    // IMA Adapter
    private var exoPlayerIMAAdapter: ExoPlayerIMAAdapter? = null
    /**
     * Created at most once, in notifyRendererStarted, for monitored live dynamic items. The
     * progress loop polls it through startMonitoringBehindLiveWindowPlayerPosition.
     */
    private var behindLiveWindowPositionMonitor: BehindLiveWindowPositionMonitor? = null

    /**
     * Volatile, so that a value written on the main thread by the progress loop is visible to
     * readers on other threads. Only this class can write it.
     */
    @Volatile
    override var isPlayingAd = false
        private set

    /**
     * Kept after preparePlayer, including the ads wrapper when one is composed, so that
     * playbackRecoveryStarted can set the same source again for live streams.
     */
    private var mediaSource: MediaSource? = null
    override var streamId: String? = null
    /** Side loaded DRM Configuration can only be loaded when the player reaches the "Ready" state.
     *  Keeping a flag to ensure that the DRM session is prepared only once across multiple player states
     */
    private var drmPrepared = false
    /**
     * Replaced through updateStreamStartUpTimeData, which also copies it into streamInformation so
     * that both stay in step.
     */
    var streamStartUpTimeData = StreamStartUpTimeData()
    private var exoCaptionSettingsSelector = ExoCaptionSettingsSelector()
    /**
     * Read by pause(). When it is false and releaseDecoderOnBackground is on, pausing disables the
     * audio and video renderers.
     */
    internal var isAppInForeground = true
    /**
     * Is set to true, when a seek is initiated and set to false once the first frame has been rendered after a seek,
     * when stream is paused post seek, then we use this flag to determine, whether to show the Paused or Playing state
     */
    private var isSeekPending = false
    /**
     * Counts the recovery attempts in the current cycle. It indexes playerRecoveryAttempts, is
     * compared with preferredMaxPlaybackRecoveryRetryCount in continueRecovery, and goes back to 0
     * in resetPlayerRecoveryState.
     */
    private var playerRecoveryErrorCount = 0
    /**
     * The latest error that started a recovery. playbackRecoveryEnded reports a recovery status
     * only while this is non-null.
     */
    private var playerRecoveryError: Error? = null
    /**
     * True from playbackRecoveryStarted until playbackRecoveryEnded. While it is set, STATE_IDLE
     * is not reported to the listener, and each progress tick checks whether the position has
     * moved.
     */
    private var isPlayerInErrorRecoveryFlow = false
    // Calculate the current bitrate during the playback. This variable is set at the start of the playback
    private var currentBitrate = 0L
    // Calculate the current bitrate during the playback. This variable is holding the time when bitrate is obtained
    // Variables to hold the latest known values for calculating playback statistics
    private var currentBitrateStartTimestampMs = 0L
    /**
     * Taken in preparePlayer before the player is created, so startup time includes player
     * creation as well as loading.
     */
    private var sessionLoadStartTimestampMs = 0L
    /**
     * -1 means startup time has not been measured yet, and notifyRendererStarted fills it exactly
     * once. Example: load at 10 000 ms elapsed and first playing render at 11 250 ms give 1250.
     */
    private var sessionStartupMs = -1L
    /**
     * incrementally seek back/forward by some duration per interval
     */
    private var isIncrementalSeekBack = false
    /**
     * seekForward sets this before it launches. maybeIncrementalSeek or maybeSeek clear it when
     * used. If an ad is playing, the flag stays set and notifyCurrentPlaybackType runs the step
     * once content plays again.
     */
    private var isIncrementalSeekForward = false
    /**
     * Set by pause(). handleLiveResume uses it on play() to decide whether to restore the live
     * position, and clears it there only when a timeline window is already known.
     */
    internal var isPlaybackPaused = false
    /**
     * Updated from isCurrentMediaItemLive only when notifyRendererStarted finds the player
     * playing. isLive therefore reads false until the first playing render.
     */
    private var isLiveStream = false
    /**
     * When seek is requested while ad is playing, the seek is queued and executed after returning to main content.
     * Zero means no deferred seek is pending.
     */
    private var deferredSeekPositionMs = 0L
    /**
     * A negative value means no margin has been set. shouldOverrideCues then overrides only some
     * VTT cues, while any value of 0 or more makes every cue list overridden.
     */
    private var subtitleBottomMarginPosition = -1
    /**
     * Last position reported by the progress update.
     */
    // Current position of the player playback
    private var contentPosition = 0L
    /**
     * A one-shot latch. The first onTracksChanged call runs the Dolby audio selection and sets it,
     * and later track changes skip that selection.
     */
    private var isPreferredMimeTypeSetOnPlaybackStart = false
    /**
     * Built from the fallback speeds and rebuffer offset increment in playbackProperties, and
     * given to the builder on both creation paths.
     */
    private var livePlaybackSpeedControl: DefaultLivePlaybackSpeedControl = DefaultLivePlaybackSpeedControl.Builder()
        .setFallbackMaxPlaybackSpeed(playbackProperties.preferredFallbackMaxPlaybackSpeed)
        .setFallbackMinPlaybackSpeed(playbackProperties.preferredFallbackMinPlaybackSpeed)
        .setTargetLiveOffsetIncrementOnRebufferMs(playbackProperties.preferredTargetLiveOffsetIncrementOnRebufferMs)
        .build()

    /**
     * Built lazily by buildMediaSource and reused. releaseDrmSession releases it and sets it back
     * to null, so the next buildMediaSource creates a fresh one.
     */
    private var drmSessionManager: DrmSessionManager? = null
    /**
     * Main-looper handler used for view work, resize changes and the progress loop.
     */
    internal val exoUIHandler: Handler = Handler(Looper.getMainLooper())
    /**
     * Added to the player only in preparePlayer, after the source is set, and removed in
     * releasePlayer.
     */
    private val exoPlayerListener: ExoPlayerListener = ExoPlayerListener(this, adapterLogger, listener)
    /**
     * Serves as the player and analytics listener, as the media source event listener, and as the
     * SurfaceHolder callback or TextureView listener of the rendering view.
     */
    private val exoPlayerComponentListener: ExoPlayerComponentListener =
        ExoPlayerComponentListener(this, adapterLogger, listener)
    /**
     * The allocator trims its memory on reset and hands out 65536-byte segments. The four
     * durations are the min, max, initial-playback and after-rebuffer buffers from
     * playbackProperties. A byte target of C.LENGTH_UNSET lets the library derive it from the
     * selected tracks. Because time is not prioritised over size, reaching that byte target stops
     * loading even below the min duration.
     */
    private var exoLoadControl: DefaultLoadControl = DefaultLoadControl.Builder().setAllocator(
        DefaultAllocator(true, 65536)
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
    /**
     * The retry count for failed loads comes from preferredMinLoadableRetryCount. The policy is
     * passed to createDataSource for the adapter's own source.
     */
    private var loadErrorHandlingPolicy: LoadErrorHandlingPolicy =
        DefaultLoadErrorHandlingPolicy(playbackProperties.preferredMinLoadableRetryCount)
    /**
     * One HTTP factory is shared by the DRM provider, the default media source factory and
     * createDataSource, so timeouts, user agent and headers are the same on those three paths.
     */
    private var httpDataSourceFactory: HttpDataSource.Factory = createHttpDataSourceFactory(
        appContext, networkStack, playbackProperties.preferredConnectTimeoutMs,
        playbackProperties.preferredReadTimeoutMs, userAgent, httpHeaders
    )
    /**
     * The fallback list for maybeSelectDolbyAudioTrackOnStart when preferredAudioMimeTypes is
     * null. Order matters, because only the first entry decides whether an override happens.
     */
    private val defaultPreferredAudioMimeTypes = arrayOf("audio/eac3-joc", "audio/eac3")
    // ExoPlayer MediaSource factory
    internal var exoMediaSourceFactory: DefaultMediaSourceFactory = DefaultDrmSessionManagerProvider().let { drmProvider ->
        drmProvider.setDrmHttpDataSourceFactory(httpDataSourceFactory)
        // DefaultDataSource wraps the HTTP factory, so file, asset and content URIs load as well.
        // License requests of the DRM provider use the HTTP factory directly.
        DefaultMediaSourceFactory(appContext).setDataSourceFactory(DefaultDataSource.Factory(appContext, httpDataSourceFactory))
            .setDrmSessionManagerProvider(drmProvider)
    }
    /**
     * An initial estimate is set only when preferredInitialNetworkBandwidth is given.
     * bitrateEstimate is sampled later as the current bitrate for the time-weighted average.
     */
    internal val bandwidthMeter: DefaultBandwidthMeter = DefaultBandwidthMeter.Builder(appContext).apply {
        playbackProperties.preferredInitialNetworkBandwidth?.let { setInitialBitrateEstimate(it.toLong()) }
    }.build()

    /**
     * True when the playlist adapter already holds items at construction. preparePlayer then
     * leaves source creation to that adapter, and items added later do not change this.
     */
    private var isHandlingPlaylist = false
    /**
     * True when the playlist adapter has a preload configuration. maybeCreatePlayer then lets that
     * adapter build the player.
     */
    private var isPlaylistPreloadRequired = false

    /**
     * Assigned in init. It is shared by the player, the EventLogger and the track queries, which
     * read its currentMappedTrackInfo.
     */
    private val exoTrackSelector: DefaultTrackSelector

    init {
        // Unset values fall back to 10 000 ms before a quality increase, at most 25 000 ms before
        // a decrease, 25 000 ms retained after a discard, 0.7 of the bandwidth and 0.75 of the
        // buffer to the live edge. Example: with an estimate of 5 000 000 bps, tracks up to about
        // 3 500 000 bps qualify.
        val adaptiveTrackSelectionFactory = AdaptiveTrackSelection.Factory(
            playbackProperties.preferredMinDurationForQualityIncreaseMs ?: 10000,
            playbackProperties.preferredMaxDurationForQualityDecreaseMs ?: 25000,
            playbackProperties.preferredMinDurationToRetainAfterDiscardMs ?: 25000,
            playbackProperties.preferredBandwidthFraction ?: 0.7f,
            playbackProperties.preferredBufferedFractionToLiveEdgeForQualityIncrease ?: 0.75f,
            Clock.DEFAULT
        )
        // initLogMessage reads mediaType, contentURL and drmScheme, which are constructor
        // properties already set at this point.
        adapterLogger.info { initLogMessage(this) }
        // Tunneling always comes from playbackProperties. Min and max video bitrate bounds are
        // added only when they are configured, and later calls on the player's
        // trackSelectionParameters can replace them.
        val parameters = DefaultTrackSelector.Parameters.Builder().setTunnelingEnabled(playbackProperties.tunnelingMode)
        playbackProperties.preferredMaxBitrate?.let { parameters.setMaxVideoBitrate(it.toInt()) }
        playbackProperties.preferredMinBitrate?.let { parameters.setMinVideoBitrate(it.toInt()) }
        exoTrackSelector = DefaultTrackSelector(appContext, adaptiveTrackSelectionFactory)
        exoTrackSelector.setParameters(parameters.build())

        if (exoPlayerMediaPlaylistAdapter.mediaPlaylistItems != null) {
            isHandlingPlaylist = true
        }

        if (exoPlayerMediaPlaylistAdapter.preloadConfiguration != null) {
            isPlaylistPreloadRequired = true
        }
    }

    /**
     * Declared after exoUIHandler, so the handler exists when this is built. It reposts itself
     * every TimeUnit.SECONDS.toMillis(1) = 1000 ms once started.
     */
    private val playbackProgressNotifier: Runnable =
        PlaybackProgressNotifier(exoUIHandler, this, TimeUnit.SECONDS.toMillis(1))

    /**
     * Receives decoded images from the thumbnail player. Both callbacks move to the main-thread
     * scope before touching thumbnailHandler.
     */
    private val imageOutput = object : ImageOutput {
        override fun onDisabled() {
            adaptedPlayerScope.launch {
                // Once the image renderer is disabled, the handler is dropped so that no bitmap
                // reaches an old caller.
                thumbnailHandler = null
            }
        }

        override fun onImageAvailable(presentationTimeUs: Long, bitmap: Bitmap) {
            adaptedPlayerScope.launch {
                adapterLogger.trace { "Image available at $presentationTimeUs us" }
                // The handler stays set after use. Each later image also goes to it, until
                // getThumbnail replaces it or the renderer is disabled.
                thumbnailHandler?.invoke(bitmap)
            }
        }
    }

    // Generated bandwidth format and Sessions duration for a particular generated format
    private var bitrateSwitches: MutableList<Pair<Long, Long>> = mutableListOf()
    // Track each playback recovery attempt in order that they occur
    private val playerRecoveryAttempts = mutableMapOf<Int, PlaybackRecoveryAttempt>()

    // Component error codes mapped to the identifiers listed in the recoverable player errors of the playback properties
    private val recoverablePlayerErrors = mapOf(
        520 to "400208",
        525 to "40020D",
        526 to "40020E",
        527 to "40020F"
    )

    fun attachAdViewProvider(adViewProvider: AdViewProvider) {
        this.adsViewProvider = adViewProvider
    }

    internal fun buildDRMSessionManager(logger: Logger = adapterLogger): DrmSessionManager? {
        // Delegates to the top-level buildDRMSessionManager with the adapter's content and DRM
        // settings. A null licenseURL becomes an empty string.
        return buildDRMSessionManager(
            appContext, contentURL, drmScheme, licenseURL
                ?: "", downloadID, listener, null,
            logger, listener, userAgent
        )
    }

    internal fun buildMediaSource(logger: Logger = adapterLogger): MediaSource {
        // The manager is built only on the first call and reused afterwards, so the manager
        // prepared on READY and released on dispose is the one inside the source.
        if (drmSessionManager == null) {
            drmSessionManager = buildDRMSessionManager(logger)
        }
        // Live tuning is passed through as target offset, min and max speed, and
        // preferredMinLiveStartPosition as liveTargetOffsetMS.
        return createDataSource(
            appContext,
            httpDataSourceFactory,
            contentURL,
            downloadID,
            mediaType,
            drmSessionManager,
            loadErrorHandlingPolicy,
            logger = adapterLogger,
            targetOffsetMs = playbackProperties.preferredTargetLiveOffsetMs,
            minPlaybackSpeed = playbackProperties.preferredMinPlaybackSpeed,
            maxPlaybackSpeed = playbackProperties.preferredMaxPlaybackSpeed,
            liveTargetOffsetMS = playbackProperties.preferredMinLiveStartPosition
        ).apply {
            // Source events are delivered on the main-thread handler to
            // exoPlayerComponentListener.
            addEventListener(exoUIHandler, exoPlayerComponentListener)
        }
    }

    /**
     * Retries only when all of these hold: the configured list is non-empty, the error's component
     * code maps to an identifier in it, isRecoverable accepts the exception, and fewer attempts
     * than preferredMaxPlaybackRecoveryRetryCount have been made. Example: with a max of 3 and no
     * success in between, errors 1–3 retry and the fourth is reported.
     */
    private fun continueRecovery(exception: PlaybackException, error: Error): Boolean {
        // No recovery requested, exit
        if (playbackProperties.recoverablePlayerErrors.isEmpty()) {
            return false
        }

        // Looks up the identifier for the error's component code. Codes outside the map give null.
        val currentErrorCode = recoverablePlayerErrors[error.getComponentErrorCode()]
        return (playbackProperties.recoverablePlayerErrors.contains(currentErrorCode)
                && exception.isRecoverable(error))
                && playerRecoveryErrorCount < playbackProperties.preferredMaxPlaybackRecoveryRetryCount
    }

    /**
     * Maps each playback action to a player command, logging and skipping actions that map to -1.
     * Example: actions a and b, where b maps to -1, give a command set holding only a's command.
     */
    internal fun getSupportedPlayerCommands(playbackActions: Array<Long>): Player.Commands {
        val batchCommands = Player.Commands.Builder()
        for (playbackAction in playbackActions) {
            val playerCommand = playbackAction.playbackActionToPlayerCommand()
            if (playerCommand != -1) {
                batchCommands.add(playerCommand)
            } else {
                adapterLogger.error { unsupportedCommandMessage(playbackAction) }
            }
        }
        return batchCommands.build()
    }

    /**
     * Restore to live position, if required
     */
    private fun restoreLivePositionIfRequired(windowInfo: Timeline.Window) {
        exoPlayer?.let {
            // Jumps back to the default live position only when the item is seekable and the live
            // offset has reached the window duration. Example: with a 120 000 ms window, an offset
            // of 125 000 ms after a long pause seeks, while 30 000 ms stays put.
            if (it.isCurrentMediaItemSeekable && it.currentLiveOffset >= windowInfo.durationMs) {
                adapterLogger.trace { restoreLivePositionMessage() }
                it.seekToDefaultPosition()
            }
        }
    }

    private fun trackSelectionOverrideMessage(format: Format) = "selecting format $format as override"

    private fun initLogMessage(adapter: ExoPlayerAdapter): String {
        return "Initialising $adapter for $mediaType content $contentURL with DRM scheme $drmScheme"
    }

    private fun unsupportedCommandMessage(playbackAction: Long): String {
        return "Unsupported media session playback action: $playbackAction"
    }

    private fun restoreLivePositionMessage(): String {
        return "Restoring live position"
    }

    /**
     * Called when the buffering timeout expires: the player loads again from its current position.
     */
    private fun retryPlayout() {
        // Re-seeks to the current position and prepares again, so loading restarts where playback
        // stalled. It does nothing once the player is gone.
        exoPlayer?.let {
            adapterLogger.trace { "Retrying playout at ${it.currentPosition} ms" }
            it.seekTo(it.currentPosition)
            it.prepare()
        }
    }

    internal var latestWindow: Timeline.Window? = null
        private set
    internal var thumbnailHandler: ((Bitmap) -> Unit)? = null

    /**
     * The stats listener's current-session stats, which can be null before a session exists.
     */
    fun getPlaybackStats() = exoAnalyticsListener.playbackStats

    override fun getThumbnail(positionMs: Long, thumbnailHandler: (Bitmap) -> Unit) {
        // The handler is stored before the seek so that the image for positionMs reaches it.
        // Without a thumbnail player, nothing is delivered.
        this.thumbnailHandler = thumbnailHandler
        adapterLogger.trace { "Thumbnail bitmap requested at $positionMs" }
        thumbnailPlayer?.seekTo(positionMs)
    }

    internal fun handleMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        exoPlayerMediaPlaylistAdapter.handleMediaItemTransition(mediaItem, reason)
    }

    /**
     * Builds the end-of-session summary. First it closes the open bitrate interval, using the
     * latest estimate and the time since the last switch. Then it weights each (bitrate, duration)
     * pair by its share of total play time.
     */
    internal fun handlePlaybackStatsReady(playbackStats: PlaybackStats) {
        val totalPlaybackTimeMs = playbackStats.totalPlayTimeMs.toDouble()
        // Play time in hours, used for stalls per hour. Example: 1 800 000 ms give 0.5 h.
        val totalPlaybackTimeHour = totalPlaybackTimeMs / 3600000 // Mills in One Hour
        currentBitrate = bandwidthMeter.bitrateEstimate
        val endBitrateMs = SystemClock.elapsedRealtime()
        // Pairs the estimate read just above with the time elapsed since
        // currentBitrateStartTimestampMs.
        val bitrateSwitch = Pair(currentBitrate, endBitrateMs - currentBitrateStartTimestampMs)
        bitrateSwitches.add(bitrateSwitch)

        // time-weighted Average Bitrate
        var timeWeightedAverageBitrate = 0.0
        // Example: 2 000 000 bps for 600 000 ms and 4 000 000 bps for 1 200 000 ms, over 1 800 000
        // ms of play, give 2e6·(1/3) + 4e6·(2/3) ≈ 3 333 333 bps.
        for (switch in bitrateSwitches) {
            val ratio = switch.second.toDouble() / totalPlaybackTimeMs
            timeWeightedAverageBitrate += ratio * switch.first.toDouble()
        }

        // Rebuffering total frequency
        var rebufferFrequency = 0.0
        // Total duration of rebuffering
        var rebufferDuration = 0.0

        // Rebuffer frequency is available only when actual rebuffering happens
        if (playbackStats.totalRebufferCount > 0) {
            // The ratio of the duration buffering to the total time during which playback was experienced.
            rebufferDuration = playbackStats.totalRebufferTimeMs / totalPlaybackTimeMs
            // The total number of rebuffer events per total playback time in hours.
            rebufferFrequency = playbackStats.totalRebufferCount.toDouble() / totalPlaybackTimeHour
        }

        // Example for the stall values: 3 rebuffers totalling 9 000 ms in 1 800 000 ms of play
        // give a wait ratio of 0.005 and a rate of 6 per hour, and with no rebuffers both stay
        // 0.0. The ratios use this session's stats, while the totals use the combined stats.
        val streamInfo = streamInformation.copy(
            startupTimeMs = sessionStartupMs,
            timeWeightedIndicatedBitRate = timeWeightedAverageBitrate,
            stallRate = rebufferFrequency,
            stallWaitRatio = rebufferDuration,
            totalStallTimeMs = exoAnalyticsListener.combinedPlaybackStats.totalRebufferTimeMs,
            numberOfStalls = exoAnalyticsListener.combinedPlaybackStats.totalRebufferCount,
            videoFrameProcessingOffsetAverage = exoPlayer?.videoFrameProcessingOffsetAverage ?: -1L,
            droppedToKeyframeCount = exoPlayer?.droppedToKeyframeCount ?: -1,
            totalPausedTimeMs = exoAnalyticsListener.combinedPlaybackStats.totalPausedTimeMs,
            totalPlayTimeMs = exoAnalyticsListener.combinedPlaybackStats.totalPlayTimeMs,
            totalWaitTimeMs = exoAnalyticsListener.combinedPlaybackStats.totalWaitTimeMs,
            totalSeekTimeMs = exoAnalyticsListener.combinedPlaybackStats.totalSeekTimeMs
        )

        // The summary is sent to the listener first and only then stored as the new
        // streamInformation.
        listener.onAuxiliaryEvent(206, streamInfo)
        PlaybackSessionStats().getUpdatedStreamInfo(streamInformation)
        streamInformation = streamInfo
    }

    internal fun setLatestWindow(latestWindow: Timeline.Window?) {
        this.latestWindow = latestWindow
    }

    internal fun handleExoPlayerError(exception: PlaybackException) {
        // Only WIDEVINE counts as having a DRM session manager when the exception is converted
        // into an Error.
        val hasDrmSessionManager = drmScheme == DRMScheme.WIDEVINE
        val error = exception.toError(appContext, hasDrmSessionManager)

        // The recovery path records a new attempt under the current count, stamps the end of the
        // previous attempt, increments the count and restarts the player. Example: on the second
        // error, attempt 1 is created, attempt 0 gets its end time and the count becomes 2.
        if (continueRecovery(exception, error)) {

            //Starting a new recovery attempt
            playerRecoveryAttempts[playerRecoveryErrorCount] = PlaybackRecoveryAttempt()

            // End previously started attempt to calculate its duration
            if (playerRecoveryErrorCount > 0) {
                playerRecoveryAttempts[playerRecoveryErrorCount - 1]?.endTimeMs = SystemClock.elapsedRealtime()
            }
            playerRecoveryErrorCount++
            playerRecoveryError = error
            playbackRecoveryStarted()
        } else {
            // Out of retries or not recoverable: maybeThrowError ends any running recovery as
            // failed, then reports the error.
            maybeThrowError(error)
        }
    }

    private fun buildThumbnailPlayer() {
        val builder = ExoPlayer.Builder(appContext)
        val trackSelector = DefaultTrackSelector(appContext)
        // The separate selector prefers image tracks over video, so seeking this player produces
        // thumbnail images. It gets none of the adapter's renderers, load control or DRM setup.
        trackSelector.setParameters(trackSelector.buildUponParameters().setPrioritizeImageOverVideoEnabled(true).build())
        thumbnailPlayer = builder.setTrackSelector(trackSelector).build()
    }

    /**
     * check to see it is safe to even do a live stream monitoring
     */
    private fun checkLiveStreamMonitoringPreconditions(): Boolean =
        playbackProperties.monitorLiveStream && isLive && exoPlayer?.isCurrentMediaItemDynamic == true

    /**
     * After doing basic sanity check and we are still in recovery mode .. its better to
     * check as to if we have a playing state and have a different position ... which should
     * count as a legit recovery state
     */
    private fun checkPlaybackRecovery(playerCurrentPosition: Long) {
        // Recovery counts as successful once a tick sees a position different from the last
        // reported one while the player is READY. contentPosition still holds the previous tick's
        // value here, because notifyCurrentPlaybackProgress updates it only after this call.
        val isContentPositionChanged = contentPosition != playerCurrentPosition

        if (isPlayerInErrorRecoveryFlow && isContentPositionChanged) {
            exoPlayer?.let { exoPlayer ->
                if (exoPlayer.playbackState == Player.STATE_READY) {
                    playbackRecoveryEnded(true)
                }
            }
        }
    }

    private fun clearTrackSelectionOverrides(type: TrackVariantInfo.Type) {
        exoPlayer?.let {
            // Removes manual overrides for this track type so that the preferences choose again.
            // It also turns off selection of undetermined text languages.
            it.setTrackSelectionParameters(
                it.trackSelectionParameters
                    .buildUpon()
                    .setSelectUndeterminedTextLanguage(false)
                    .clearOverridesOfType(type.toExoTrackType())
                    .build()
            )
        }
    }

    private fun createMediaSession(exoPlayer: ExoPlayer) {
        // excludeMediaSession skips session creation completely, including the update of the
        // playback-action flag below.
        if (excludeMediaSession) {
            val message = "MediaSession instance is not created based on player's configuration"
            adapterLogger.trace { message }
            return
        }
        // Runs on the main scope and builds a session only when none exists, so a session injected
        // through setMediaSession is kept.
        adaptedPlayerScope.launch {
            if (mediaSession == null) {
                // The id carries a time-based suffix taken when the session is built.
                val mediaSessionId = "EXO_ADAPTER_MEDIA_SESSION:${System.currentTimeMillis()}"
                mediaSession = MediaSession
                    .Builder(appContext, exoPlayer)
                    .setId(mediaSessionId)
                    .setCallback(MediaSessionCallback(this@ExoPlayerAdapter))
                    .build()
                // Tells the player listener whether any media session playback actions are
                // configured.
                exoPlayerListener.supportMediaSessionPlaybackActions =
                    playbackProperties.mediaSessionPlaybackActions.isNotEmpty()
            }
        }
    }

    private fun disposeRenderingView() {
        // Posted to the main looper because it detaches views from the hierarchy.
        exoUIHandler.post {
            exoRenderingFrame?.removeView(exoRenderingView)
            // Unhooks the listener from the view's surface callbacks so that a disposed adapter
            // receives no further surface events.
            exoRenderingView?.let { rendering ->
                if (rendering is SurfaceView) {
                    rendering.holder.removeCallback(exoPlayerComponentListener)
                } else if (rendering is TextureView) {
                    rendering.surfaceTextureListener = null
                }
                exoRenderingView = null
            }
            exoRenderingSurface?.let { surface ->
                exoPlayer?.clearVideoSurface(surface)
                exoRenderingSurface = null
            }
            exoRenderingFrame = null
        }
    }

    // -9223372036854775807L marks an unset time
    private fun getCurrentTimeInEpoch(): Long = exoPlayer?.run {
        // Returns the wall-clock time of the current position for live-or-restart items: the
        // window's Unix time minus the live offset when the offset is known, and the window time
        // alone otherwise. Example: window time T with a 20 000 ms offset gives T − 20 000. VOD
        // items and a missing player give the unset marker.
        val currentWindow = Timeline.Window()
        val mediaItemIndex = currentMediaItemIndex
        val timeline = currentTimeline.getWindow(mediaItemIndex, currentWindow)
        val localTime = if (isInLiveOrRestartMode()) {
            val liveOffsetMs = currentLiveOffset
            if (liveOffsetMs != -9223372036854775807L) {
                timeline.currentUnixTimeMs - liveOffsetMs
            } else {
                timeline.currentUnixTimeMs
            }
        } else -9223372036854775807L
        localTime
    } ?: -9223372036854775807L

    /**
     * Restores the live position when a paused live playback resumes.
     */
    private fun handleLiveResume(exoPlayer: ExoPlayer) {
        // With a known window and a pause pending, it restores the live edge only if the player is
        // in live mode and has drifted past the window. It then refreshes the window and clears
        // the pause flag. Without a window, it only records the current one and leaves
        // isPlaybackPaused set.
        latestWindow?.let { timelineWindow ->
            if (isPlaybackPaused) {
                val playerInLivePlaybackMode = isPlayerInLivePlaybackMode(exoPlayer, timelineWindow)
                if (playerInLivePlaybackMode) {
                    restoreLivePositionIfRequired(timelineWindow)
                }
                latestWindow = getLatestWindow(exoPlayer)
                isPlaybackPaused = false
            }
        } ?: run {
            latestWindow = getLatestWindow(exoPlayer)
        }
    }

    private fun handleSeekPreference(seekPreference: SeekPreference?, exoPlayer: ExoPlayer) {
        // A null preference stores and applies SeekParameters.EXACT. The stored value is kept for
        // later use.
        seekPreference?.let { preference ->
            preferredSeekParameters = preference.toExoSeekParameters()
            // The player-wide parameters are set on both creation paths right after the player is
            // built.
            exoPlayer.setSeekParameters(preferredSeekParameters)
            adapterLogger.trace { "Using provided SeekPreference" }
        } ?: run {
            preferredSeekParameters = SeekParameters.EXACT
            exoPlayer.setSeekParameters(preferredSeekParameters)
            adapterLogger.trace { "Using Default SeekPreference i.e. seek to exact position" }
        }
    }

    /**
     * Live-or-restart means the current item is both live and dynamic, and it is false without a
     * player.
     */
    private fun isInLiveOrRestartMode() = exoPlayer?.let { it.isCurrentMediaItemLive && it.isCurrentMediaItemDynamic } ?: false

    private fun logAdTypeInfo() {
        // Logs only. The ad type is not stored or sent anywhere, and nothing is logged while
        // duration is unset.
        exoPlayer?.let { player ->
            if (player.duration != -9223372036854775807L) {
                val adGroupIndex = player.currentAdGroupIndex
                val adGroupTimeUs = player.currentTimeline.getPeriod(player.currentPeriodIndex, Timeline.Period()).getAdGroupTimeUs(adGroupIndex)
                val adType = when (adGroupTimeUs) {
                    // Long.MIN_VALUE marks the end of the source
                    Long.MIN_VALUE -> "POST-ROLL"
                    0L -> "PRE-ROLL"
                    else -> "MID-ROLL"
                }
                val adBreakIndex = player.currentAdIndexInAdGroup
                val adDuration = player.duration
                adapterLogger.trace { "Currently playing $adType ad at ad break index $adBreakIndex in ad break with index $adGroupIndex with duration $adDuration" }
            }
        }
    }
    /**
     * Check thumbnail is supported by the current playback session
     */
    private fun maybeBuildAndPrepareThumbnailPlayer() {
        // Builds the thumbnail player at most once, and only for static DASH manifests whose first
        // period has an image adaptation set. It loads contentURL as a plain MediaItem.
        exoPlayer?.let { player ->
            player.currentManifest?.let { tracks ->
                if (tracks is DashManifest && !tracks.dynamic) {
                    tracks.getPeriod(0).let { group ->
                        for (adaptationSet in group.adaptationSets) {
                            // 4 is the image track type
                            if (adaptationSet.type == C.TRACK_TYPE_IMAGE && thumbnailPlayer == null) {
                                buildThumbnailPlayer()
                                val mediaItem = MediaItem.fromUri(contentURL)
                                thumbnailPlayer?.setMediaItem(mediaItem)
                                thumbnailPlayer?.setImageOutput(imageOutput)
                                thumbnailPlayer?.prepare()
                            }
                        }
                    }
                }
            }
        }
    }

    private fun maybeCreatePlayer() {
        // The player is created only once. On later calls only onRawPlayerReady is repeated.
        if (exoPlayer == null) {
            // Any app-supplied view or surface selects CustomRenderersFactory; otherwise the
            // default factory is used.
            val renderer = when (renderingSurface != null || renderingView != null) {
                true -> CustomRenderersFactory(appContext)
                else -> DefaultRenderersFactory(appContext)
            }

            adapterLogger.trace { "Rendered = $renderer" }

            // Turns extension renderers on. The unary plus leaves the Int constant unchanged.
            renderer.setExtensionRendererMode(+DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)

            renderer.setEnableDecoderFallback(decoderConfiguration.enableDecoderFallback)

            // Only an explicit true or false forces MediaCodec asynchronous queueing on or off.
            // Null leaves the library's default.
            playbackProperties.asyncCodecProcessing?.let {
                adapterLogger.info { "ASYNC MEDIACODEC PROCESSING $it" }
                if (it)
                    renderer.forceEnableMediaCodecAsynchronousQueueing()
                else
                    renderer.forceDisableMediaCodecAsynchronousQueueing()
            }

            adapterLogger.trace { "Starting playback with an initial bandwidth estimate: ${bandwidthMeter.bitrateEstimate}" }

            exoAnalyticsCollector.apply {
                addListener(exoAnalyticsListener)
                addListener(EventLogger(exoTrackSelector))
            }

            // Without a preload configuration the adapter builds the player itself. Otherwise the
            // playlist adapter builds it from the same meter, load control, factories and
            // selector.
            if (!isPlaylistPreloadRequired) {
                val player = ExoPlayer.Builder(appContext).apply {
                    setMediaSourceFactory(exoMediaSourceFactory)
                    setRenderersFactory(renderer)
                    setTrackSelector(exoTrackSelector)
                    setLoadControl(exoLoadControl)
                    setBandwidthMeter(bandwidthMeter)
                    setLivePlaybackSpeedControl(livePlaybackSpeedControl)
                    setAnalyticsCollector(exoAnalyticsCollector)
                    // A custom playback looper is used only when one is given; otherwise the
                    // builder's default applies.
                    if (playbackLooper != null)
                        setLooper(playbackLooper)
                    val audioAttributes: AudioAttributes = AudioAttributes.Builder()
                        .setUsage(C.USAGE_MEDIA)
                        .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                        .build()
                    // Media usage with movie content type. Whether the player manages audio focus
                    // comes from handleAudioFocus.
                    setAudioAttributes(audioAttributes, playbackProperties.handleAudioFocus)
                    this.setDeviceVolumeControlEnabled(true)
                    // A null increment returns from the let, so the builder keeps its default seek
                    // increment.
                    playbackProperties.preferredSeekForwardIncrementMs.let(
                        { incrementalSeekForward ->
                            this.setSeekForwardIncrementMs(
                                incrementalSeekForward?.toLong() ?: return@let
                            )
                        })
                    playbackProperties.preferredSeekBackIncrementMs.let({ incrementalSeekBack ->
                        this.setSeekBackIncrementMs(
                            incrementalSeekBack?.toLong() ?: return@let
                        )
                    })
                }.build()
                adapterLogger.warn { "Exoplayer created" }
                // Post-build setup. The playlist branch below repeats the same steps on the player
                // it receives.
                player.run {
                    handleSeekPreference(seekPreference, this)
                    playbackParameters = PlaybackParameters.DEFAULT
                    addListener(exoPlayerComponentListener)
                    addAnalyticsListener(exoPlayerComponentListener)
                    // autoPlayOnLoad can only switch playWhenReady on here. On the non-playlist
                    // path, preparePlayer later assigns the same flag.
                    if (playbackProperties.autoPlayOnLoad) {
                        playWhenReady = true
                    }
                    // Preferred MIME types narrow the first track choice. setPreferredMimeTypes
                    // changes them later.
                    trackSelectionParameters = trackSelectionParameters.buildUpon().apply {
                        preferredAudioMimeTypes?.let {
                            setPreferredAudioMimeTypes(*it)
                            adapterLogger.trace { "Preferred audio MIME types: $it" }
                        }
                        preferredVideoMimeTypes?.let {
                            setPreferredVideoMimeTypes(*it)
                            adapterLogger.trace { "Preferred video MIME types: $it" }
                        }
                    }.build()

                }
                exoPlayer = player

            } else {
                // The playlist adapter receives the shared meter, load control, source factory,
                // renderers and selector, together with a builder already set up for speed,
                // analytics, looper, audio and seek increments.
                exoPlayer = exoPlayerMediaPlaylistAdapter.buildExoPlayer(
                    bandwidthMeter,
                    exoLoadControl,
                    exoMediaSourceFactory,
                    renderer,
                    exoTrackSelector,
                    ExoPlayer.Builder(appContext).apply {
                        setLivePlaybackSpeedControl(livePlaybackSpeedControl)
                        setAnalyticsCollector(exoAnalyticsCollector)
                        if (playbackLooper != null)
                            setLooper(playbackLooper)
                        val audioAttributes: AudioAttributes = AudioAttributes.Builder()
                            .setUsage(C.USAGE_MEDIA)
                            .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                            .build()
                        setAudioAttributes(audioAttributes, playbackProperties.handleAudioFocus)
                        this.setDeviceVolumeControlEnabled(true)
                        playbackProperties.preferredSeekForwardIncrementMs.let(
                            { incrementalSeekForward ->
                                this.setSeekForwardIncrementMs(
                                    incrementalSeekForward?.toLong() ?: return@let
                                )
                            })
                        playbackProperties.preferredSeekBackIncrementMs.let({ incrementalSeekBack ->
                            this.setSeekBackIncrementMs(
                                incrementalSeekBack?.toLong() ?: return@let
                            )
                        })
                    })
                exoPlayer?.run {
                    adapterLogger.warn { "Exoplayer created" }
                    handleSeekPreference(seekPreference, this)
                    playbackParameters = PlaybackParameters.DEFAULT
                    addListener(exoPlayerComponentListener)
                    addAnalyticsListener(exoPlayerComponentListener)
                    if (playbackProperties.autoPlayOnLoad) {
                        playWhenReady = true
                    }
                    trackSelectionParameters = trackSelectionParameters.buildUpon().apply {
                        preferredAudioMimeTypes?.let {
                            setPreferredAudioMimeTypes(*it)
                            adapterLogger.trace { "Preferred audio MIME types: $it" }
                        }
                        preferredVideoMimeTypes?.let {
                            setPreferredVideoMimeTypes(*it)
                            adapterLogger.trace { "Preferred video MIME types: $it" }
                        }
                    }.build()

                }
            }
            // Preferred languages go through the public setters after creation, so they land in
            // trackSelectionParameters on both paths. The audio setter also clears audio
            // overrides.
            preferredSubtitleLanguage?.let({ setPreferredSubtitleLanguage(it) })
            preferredAudioLanguage?.let({ setPreferredAudioLanguage(AudioLanguageInfo(it)) })
        }

        // Sent even when the player already existed before this call.
        listener.onRawPlayerReady()
    }

    private fun maybeIncrementalSeek() {
        // Does nothing for non-seekable items and leaves the flags set. Forward uses seekForward
        // when more than one increment remains, and otherwise jumps to the end. Example: duration
        // 600 000 ms, position 590 000 ms, increment 15 000 ms leave 10 000 ms, so it calls
        // seekTo(600 000). Back seeks to 0 when the position is within one increment.
        exoPlayer?.takeIf { it.isCurrentMediaItemSeekable }?.let {
            isSeekPending = true
            if (isIncrementalSeekForward) {
                isIncrementalSeekForward = false
                playbackProperties.preferredSeekForwardIncrementMs?.let { incrementalSeekForward ->
                    when (it.duration - it.currentPosition > incrementalSeekForward.toLong()) {
                        true -> it.seekForward()
                        else -> it.seekTo(it.duration)
                    }
                }
            } else if (isIncrementalSeekBack) {
                isIncrementalSeekBack = false
                playbackProperties.preferredSeekBackIncrementMs?.let { incrementalSeekBack ->
                    when (it.currentPosition > incrementalSeekBack.toLong()) {
                        true -> it.seekBack()
                        else -> it.seekTo(0L)
                    }
                }
            }

            // seek started
            listener.onEvent(108)
            adapterLogger.trace { "Start seeking" }
        }
    }

    // Disables or re-enables the video and audio renderers
    private fun maybeReleaseDecoder(releaseDecoder: Boolean) {
        // Disables (true) or re-enables (false) every audio and video renderer through the
        // selector parameters. Nothing happens before tracks are mapped.
        exoTrackSelector.currentMappedTrackInfo?.apply {
            for (rendererIndex in 0 until rendererCount) {
                val isVideoRenderer: Boolean = exoPlayer?.getRendererType(rendererIndex) == C.TRACK_TYPE_VIDEO
                val isAudioRenderer: Boolean = exoPlayer?.getRendererType(rendererIndex) == C.TRACK_TYPE_AUDIO
                if (isVideoRenderer || isAudioRenderer) {
                    exoTrackSelector.setParameters(
                        exoTrackSelector.buildUponParameters()
                            .setRendererDisabled(rendererIndex, releaseDecoder)
                    )
                }
            }
        }
    }

    private fun maybeSeek(seekPositionMs: Long) {
        // A plain seek, unless an incremental flag is still pending. In that case one step of the
        // player's configured increment replaces the target position.
        exoPlayer?.takeIf { it.isCurrentMediaItemSeekable }?.let {
            isSeekPending = true
            if (isIncrementalSeekForward) {
                isIncrementalSeekForward = false
                it.seekForward()
            } else if (isIncrementalSeekBack) {
                isIncrementalSeekBack = false
                it.seekBack()
            } else {
                it.seekTo(seekPositionMs)
            }

            // seek started
            listener.onEvent(108)
            adapterLogger.trace { "Start seeking" }
        }
    }

    private fun maybeSeekAfterPlaybackRecovered() {
        // Called before prepare() in playbackRecoveryStarted. Live streams go to the live edge and
        // VOD returns to the last reported position. Both calls launch, so they run after
        // prepare().
        when(isLive) {
            true -> seekToLiveEdge()
            else -> seek(contentPosition)
        }
    }

    private fun maybeSeekWithSeekPreference(seekPositionMs: Long, seekPreference: SeekPreference) {
        exoPlayer?.let {
            val exoSeekParameters = seekPreference.toExoSeekParameters()
            // The other seek parameters apply only to this seek, and the preferred ones are
            // restored right after the seek call. When they already match, it seeks directly.
            if (preferredSeekParameters != exoSeekParameters) {
                it.setSeekParameters(exoSeekParameters)
                adapterLogger.trace { "Seek Preference: $exoSeekParameters" }
                maybeSeek(seekPositionMs)
                it.setSeekParameters(preferredSeekParameters)
            } else {
                maybeSeek(seekPositionMs)
            }
        }
    }

    private fun maybeSelectDolbyAudioTrackOnStart() {
        adapterLogger.trace { "preferredAudioMimeTypes: $preferredAudioMimeTypes" }
        // Uses the E-AC3 JOC and E-AC3 list when no preference is given. Only the first entry
        // decides whether to override.
        val preferredAudioMimeTypes = preferredAudioMimeTypes ?: defaultPreferredAudioMimeTypes
        val preferredAudioMimeType = preferredAudioMimeTypes.firstOrNull()
        preferredAudioMimeType?.let {
            if (shouldOverrideTrackVariant(it)) {
                adapterLogger.trace { "setting dolby audio track variant with ${preferredAudioMimeTypes.toList()}" }
                setDolbyAudioTrackVariant(preferredAudioMimeTypes)
            }
        }
    }

    /**
     * Ends a running recovery first, so the listener receives the failed recovery status before
     * the error itself.
     */
    private fun maybeThrowError(error: Error) {
        if (isPlayerInErrorRecoveryFlow) {
            playbackRecoveryEnded(false)
        }
        listener.onError(error)
    }

    private fun notifyCurrentPlaybackProgress() {
        exoPlayer?.run {
            // An empty timeline skips the whole tick, so there is no progress event, recovery
            // check or live monitoring until content is known.
            if (currentTimeline.isEmpty) {
                adapterLogger.trace { "Timeline is empty" }
                return

            }

            checkPlaybackRecovery(currentPosition)
            // Copies the player's ad flag into the adapter's volatile property before it is used
            // below.
            this@ExoPlayerAdapter.isPlayingAd = isPlayingAd
            if (this@ExoPlayerAdapter.isPlayingAd) exoPlayerIMAAdapter?.notifyCurrentAdPlaybackProgress()
            this@ExoPlayerAdapter.contentPosition = currentPosition
            // playback progress
            listener.onEvent(104, this@ExoPlayerAdapter.contentPosition, duration, getCurrentTimeInEpoch())
            // Live-window monitoring rides on the progress tick and limits itself to its
            // configured interval.
            startMonitoringBehindLiveWindowPlayerPosition()
        }
    }

    private fun notifyCurrentPlaybackType() {
        exoPlayer?.run {
            when {
                this.isPlayingAd -> {
                    adapterLogger.trace { "Playing Ads" }
                    logAdTypeInfo()
                }
                else -> {
                    // On each content tick, a deferred seek queued during an ad runs once and is
                    // cleared. Otherwise a pending incremental seek runs. This is how seek,
                    // seekBack and seekForward issued during an ad take effect.
                    val deferredSeekPosition = deferredSeekPositionMs
                    when {
                        deferredSeekPosition > 0 -> {
                            deferredSeekPositionMs = 0L
                            maybeSeek(deferredSeekPosition)
                        }
                        isIncrementalSeekForward ||
                                isIncrementalSeekBack -> maybeIncrementalSeek()
                    }
                    adapterLogger.trace { "Playing Content" }
                }
            }
            // playback type (ad or content) notification
            listener.onAuxiliaryEvent(111)
        }
    }

    private fun notifyCurrentStreamInformation() {
        // Refreshes the cumulative time totals from the combined stats each tick and republishes
        // streamInformation. Then it merges in what PlaybackSessionStats returns, when that is
        // non-null.
        val totalPlayTimeMs = exoAnalyticsListener.combinedPlaybackStats.totalPlayTimeMs
        val totalPausedTimeMs = exoAnalyticsListener.combinedPlaybackStats.totalPausedTimeMs
        val totalWaitTimeMs = exoAnalyticsListener.combinedPlaybackStats.totalWaitTimeMs
        val totalSeekTimeMs = exoAnalyticsListener.combinedPlaybackStats.totalSeekTimeMs
        this.streamInformation = this.streamInformation.copy(
            totalPlayTimeMs = totalPlayTimeMs,
            totalPausedTimeMs = totalPausedTimeMs,
            totalStallTimeMs = exoAnalyticsListener.combinedPlaybackStats.totalRebufferTimeMs,
            totalWaitTimeMs = totalWaitTimeMs,
            totalSeekTimeMs = totalSeekTimeMs
        )
        // stream information update
        listener.onAuxiliaryEvent(206, this.streamInformation)

        val updatedStreamInformation = PlaybackSessionStats().getUpdatedStreamInfo(streamInformation)
        if (updatedStreamInformation != null) {
            this.streamInformation = updatedStreamInformation
        }
    }

    private fun notifyRendererStarted() {
        val player = this.exoPlayer
        // Called from the READY handler and from play(). It does nothing unless the player reports
        // isPlaying.
        if (player != null && player.isPlaying) {
            isLiveStream = player.isCurrentMediaItemLive
            val elapsedRealtime = SystemClock.elapsedRealtime()
            // Startup time is only measured once, on the first render of the session
            if (sessionStartupMs == -1L) {
                sessionStartupMs = elapsedRealtime - sessionLoadStartTimestampMs
                streamInformation = streamInformation.copy(startupTimeMs = sessionStartupMs)
                notifyCurrentStreamInformation()
            }
            // Opens a new bitrate interval on each render start, which handleVideoBitrateChanged
            // or handlePlaybackStatsReady later close.
            currentBitrate = bandwidthMeter.bitrateEstimate
            currentBitrateStartTimestampMs = elapsedRealtime
            // The monitor is created at most once per adapter, and only when live monitoring is
            // configured and the item is live and dynamic.
            if (checkLiveStreamMonitoringPreconditions() && behindLiveWindowPositionMonitor == null) {
                behindLiveWindowPositionMonitor = BehindLiveWindowPositionMonitor(
                    playbackProperties.liveStreamMonitorConfiguration,
                    WeakReference(player)
                )
            } else {
                adapterLogger.trace { "Live monitor not applicable" }
            }
            listener.onEvent(103)
            // Restarts the one-second loop, then sends a progress update at once instead of
            // waiting for the first tick.
            startPlaybackProgressNotifier()
            notifyCurrentPlaybackProgress()
        }
    }

    /**
     * Invoked when ongoing recovery attempt is completed (either successful or failed)
     */
    private fun playbackRecoveryEnded(
        isRecovered: Boolean
    ) {
        adapterLogger.trace { "Player recovery ended" }
        isPlayerInErrorRecoveryFlow = false

        // Stamps the end of the latest attempt. For a successful recovery, this is the moment the
        // position was seen to move.
        if (playerRecoveryErrorCount > 0) {
            playerRecoveryAttempts[playerRecoveryErrorCount - 1]?.apply {
                endTimeMs = SystemClock.elapsedRealtime()
            }
        }

        val recoveryError = playerRecoveryError
        if (recoveryError != null) {
            val result: Result<Error, Error> = if (isRecovered) Result.Success(recoveryError) else Result.Failure(recoveryError)
            // Attempt durations in attempt order, where an attempt without an end time counts as
            // 0. Example: attempts running 0–800 ms and 1000–2500 ms give [800, 1500].
            val recoveryTimeList = playerRecoveryAttempts.toSortedMap().values.map { it.endTimeMs?.minus(it.startTimeMs) ?: 0L }
            val playbackRecoveryStatus = PlaybackRecoveryStatus(
                result,
                playerRecoveryErrorCount,
                playbackProperties.preferredMaxPlaybackRecoveryRetryCount,
                recoveryTimeList,
            )
            // State is reset before the listener is notified, so an error raised from that
            // callback starts a new cycle at attempt 0.
            resetPlayerRecoveryState()
            listener.onPlaybackRecoveryStatus(playbackRecoveryStatus)
        }
    }

    /**
     * Handles playback recovery process
     */
    private fun playbackRecoveryStarted() {
        // Does nothing without a player, and then isPlayerInErrorRecoveryFlow stays false.
        exoPlayer?.apply {
            adapterLogger.trace { "Player recovery started" }
            isPlayerInErrorRecoveryFlow = true

            // Live streams get the stored source set again before prepare(), which reloads them.
            // VOD keeps its current source.
            if (isLive) {
                mediaSource?.also { source ->
                    setMediaSource(source)
                }
            }

            maybeSeekAfterPlaybackRecovered()

            prepare()
        }
    }

    private fun prepareDrmSession() {
        // Preparation is posted to the player's playback looper when there is one, so it happens
        // after this returns. Otherwise it runs on the calling thread.
        exoPlayer?.playbackLooper?.also { playbackLooper ->
            Handler(playbackLooper).post {
                drmSessionManager?.prepare()
                adapterLogger.trace { "DRM session prepared in playback looper" }
            }
        } ?: run {
            drmSessionManager?.prepare()
            adapterLogger.trace { "DRM session prepared in current looper" }
        }
    }

    private fun preparePlayer() {
        sessionLoadStartTimestampMs = SystemClock.elapsedRealtime()
        try {
            maybeCreatePlayer()
        } catch (e: Exception) {
            // A creation failure is reported and ends the load, so no source is built and no view
            // is prepared.
            listener.onError(playbackError(521, "Failed to create underlying exoplayer instance: $e"))
            return
        }

        // [ExoPlayerMediaPlaylistAdapter] to bypass creating media source
        if (!isHandlingPlaylist) {
            // Built on the calling thread before the launch. The launched block may wrap it with
            // ads.
            mediaSource = buildMediaSource()
            adaptedPlayerScope.launch {
                // The playlist adapter gets the player here too, so that items queued after the
                // stream reach its playlist.
                exoPlayerMediaPlaylistAdapter.setPlayerContext(this@ExoPlayerAdapter)
                // Ads wrap the content source only when an IMA adapter with a client-side loader
                // exists, so setAdsContext must have run by the time this block executes.
                exoPlayerIMAAdapter?.let { imaAdapter ->
                    imaAdapter.clientSideAdsLoader?.also { clientSideAdsLoader ->
                        mediaSource = mediaSource?.let {
                            exoPlayerIMAAdapter?.composeAdsMediaSource(
                                clientSideAdsLoader,
                                it,
                                adsViewProvider
                            )
                        }
                    }
                }
                exoPlayer?.apply {
                    mediaSource?.also {
                        // An initialStartTimeMs of -1 starts at the default position. Any other
                        // value is used as the start position in ms.
                        val initialStartTimeMs = playbackProperties.initialStartTimeMs
                        when {
                            initialStartTimeMs != -1L -> {
                                setMediaSource(it, initialStartTimeMs)
                                adapterLogger.trace {
                                    "Starting load from $initialStartTimeMs"
                                }
                            }
                            else -> setMediaSource(it)
                        }
                    }
                    // The player listener is attached only now, after the source is set, so its
                    // callbacks begin with this load.
                    addListener(exoPlayerListener)
                    prepare()
                    playWhenReady = playbackProperties.autoPlayOnLoad
                    // View setup is posted to the main looper, so it completes after prepare() and
                    // after playWhenReady is set.
                    prepareRenderingView()
                    createMediaSession(this)
                }
            }
        } else {
            // Playlist path: the playlist adapter owns the sources, so the player is only bound to
            // it, listened to and prepared.
            exoPlayer?.apply {
                adaptedPlayerScope.launch {
                    exoPlayerMediaPlaylistAdapter.setPlayerContext(this@ExoPlayerAdapter)
                    addListener(exoPlayerListener)
                    prepare()
                    prepareRenderingView()
                    createMediaSession(this@apply)
                }
            }
        }
    }

    private fun prepareRenderingView() {
        // All view work is posted to the main looper. Video goes into the aspect-ratio frame at
        // index 0, the subtitle view goes into the outer frame at index 1, and the outer frame is
        // then handed to the listener.
        exoUIHandler.post {
            exoRenderingFrame = LayoutInflater.from(appContext).inflate(
                R.layout.exo_rendering_view, exoRenderingFrameParent, false
            ) as FrameLayout?
            aspectRatioFrameLayout = exoRenderingFrame?.findViewById<AspectRatioFrameLayout>(R.id.exo_rendering_frame)!!
            aspectRatioFrameLayout?.also { contentFrameLayout ->

                val subtitleView = SubtitleView(appContext)
                exoSubtitleView = subtitleView
                exoCaptionSettingsSelector.setSubtitleView(subtitleView)

                exoRenderingFrameLayoutParams?.also { params ->
                    contentFrameLayout.layoutParams = params
                }
                contentFrameLayout.setBackgroundColor(Color.BLACK)
                // Priority: the app's view, then the app's surface, then an own SurfaceView. A
                // supplied view is first removed from any current parent so that it can be
                // re-parented here.
                if (renderingView != null || renderingSurface != null) {
                    renderingView?.also {
                        adapterLogger.trace {
                            "Using the view that the application supplied for rendering video"
                        }
                        exoRenderingView = renderingView
                        if (renderingView.parent != null) {
                            (exoRenderingView?.parent as ViewGroup).removeView(renderingView)
                        }
                        setVideoRenderingView(renderingView)
                    } ?: renderingSurface?.also {
                        adapterLogger.trace {
                            "Using the surface that the application supplied for rendering video"
                        }
                        // The surface path adds no view; the surface goes straight to the player.
                        exoRenderingSurface = renderingSurface
                        setVideoSurface()
                    }
                } else {
                    adapterLogger.trace { "Creating own surface for rendering video" }
                    // The own SurfaceView reports its surface lifecycle to
                    // exoPlayerComponentListener through the holder callback.
                    exoRenderingView = SurfaceView(appContext)
                    (exoRenderingView as SurfaceView).holder
                        .addCallback(exoPlayerComponentListener)
                    exoRenderingView?.tag = "QPVideoRenderingSurface"
                    contentFrameLayout.addView(exoRenderingView, 0)
                }
                exoRenderingFrame?.addView(exoSubtitleView, 1)
                listener.onPlayerViewAvailable(exoRenderingFrame!!)
                adapterLogger.trace { "Playback properties: $playbackProperties" }
            }
        }
    }

    private fun releaseDrmSession() {
        // Clearing the flag first lets a later READY prepare the new session that the next
        // buildMediaSource creates.
        drmPrepared = false
        // Release and nulling run on the playback looper when there is one, matching where
        // prepareDrmSession ran.
        exoPlayer?.playbackLooper?.also { playbackLooper ->
            Handler(playbackLooper).post {
                drmSessionManager?.release()
                drmSessionManager = null
                adapterLogger.trace { "DRM Session released in playback looper" }
            }
        } ?: run {
            drmSessionManager?.release()
            drmSessionManager = null
            adapterLogger.trace { "DRM Session released in current looper" }
        }
    }

    private fun releasePlayer() {
        adaptedPlayerScope.apply {
            // Launched on the main scope, so dispose() returns before anything is released. Order:
            // stop the ticks, release DRM, release the player, then detach views and dependent
            // objects. The final listener event is sent only if a player existed.
            launch {
                exoPlayer?.let {
                    stopPlaybackProgressNotifier()
                    releaseDrmSession()
                    it.release()
                    adapterLogger.trace { "Exoplayer released" }
                    it.removeListener(exoPlayerListener)
                    exoAnalyticsCollector.release()
                    unsetVideoSurface()
                    disposeRenderingView()
                    exoPlayer = null
                    thumbnailPlayer?.release()
                    thumbnailPlayer = null
                    mediaSession?.release()
                    exoPlayerIMAAdapter?.disposeAdsContext()
                    exoPlayerMediaPlaylistAdapter.dispose()
                    listener.onEvent(110)
                }
            }
        }
    }

    private fun resetPlayerRecoveryState() {
        // Clears attempts, count and error together so the next error starts a new cycle at
        // attempt 0.
        playerRecoveryAttempts.clear()
        playerRecoveryErrorCount = 0
        playerRecoveryError = null
    }

    private fun maxOffsetReachedMessage(): String {
        return "Maximum offset reached. Seeking to default position."
    }

    /**
     * Selects the audio variant of the first preferred MIME type that is available,
     * in the given order of preference.
     */
    private fun setDolbyAudioTrackVariant(preferredDolbyMimeTypes: Array<String>) {
        // For each preferred MIME type in order, it searches the audio variants from last to first
        // and applies the first match as an override. Example: preferences [eac3-joc, eac3] with
        // variants [aac, eac3, eac3] pick the last eac3 variant.
        val availableAudioVariants = this.availableTrackVariants(TrackVariantInfo.Type.AUDIO)
        for (preferredDolbyMimeType in preferredDolbyMimeTypes) {
            var preferredDolbyTrack: TrackVariantInfo? = null
            for (track in availableAudioVariants.indices.reversed()) {
                val item = availableAudioVariants[track]
                if (item.mimeType == preferredDolbyMimeType) {
                    preferredDolbyTrack = item
                    break
                }
            }
            if (preferredDolbyTrack!=null) {
                // Goes through setPreferredTrackVariant, so the AUDIO branch ends in
                // setTrackSelectionOverride.
                setPreferredTrackVariant(TrackVariantInfo.Type.AUDIO, preferredDolbyTrack)
                return
            }
        }

        adapterLogger.warn { "No preferred Dolby track found among available variants." }
    }

    private fun setPreferredAudioLanguageMessage(audioLanguageInfo: AudioLanguageInfo): String {
        return "Setting preferred audio language: $audioLanguageInfo"
    }

    private fun setPreferredAudioLanguageRoleMessage(
            audioLanguageInfo: AudioLanguageInfo,
            roleFlag: Int
    ): String {
        return "Set preferred audio language: ${audioLanguageInfo.languageCode} with role flags: $roleFlag"
    }

    private fun setPreferredVideoMimeTypesMessage(mimeTypes: Array<String>): String {
        return "Preferred Video MIME types set to ${mimeTypes.contentToString()}"
    }


    private fun setPreferredAudioMimeTypesMessage(mimeTypes: Array<String>): String {
        return "Preferred Audio MIME types set to ${mimeTypes.contentToString()}"
    }

    private fun unsupportedPeakBitrateTypeMessage(type: TrackVariantInfo.Type): String {
        return "unsupported track type : $type for bitrate-threshold configuration."
    }

    private fun setTrackMessage(trackVariant: TrackVariantInfo): String {
        return "setting track $trackVariant"
    }

    private fun unsupportedTrackSelectionMessage(): String {
        return "Track selection not supported for this type of track"
    }

    private fun setResizeModeOnFrameLayout(
            exoPlayerAdapter: ExoPlayerAdapter,
            resizeMode: ResizeMode
    ) {
        exoPlayerAdapter.run {
            // Nothing happens before the aspect-ratio frame exists; the mode is converted to the
            // library constant.
            aspectRatioFrameLayout?.also {
                it.setResizeMode(exoPlayerAdapter.toExoResizeMode(resizeMode))
            }
        }
    }

    private fun setTrackSelectionOverride(
            trackType: TrackVariantInfo.Type,
            preferredTrackVariant: TrackVariantInfo
    ) {
        // Looks for an available format that the renderer fully handles and that matches the id
        // plus either the MIME type or, as a fallback, the codecs. It then overrides that single
        // track and records it as playing. Nothing changes when no format matches.
        exoPlayer?.apply {

            // Decide which fields of the requested variant can be matched against the available formats.
            val hasCodecs = !preferredTrackVariant.codecs.isBlank() && preferredTrackVariant.codecs != TrackVariantInfo.UNKNOWN.codecs
            val hasMimeType = preferredTrackVariant.mimeType != TrackVariantInfo.UNKNOWN.mimeType

            exoTrackSelector.currentMappedTrackInfo?.also { trackSelectorMappedTrackInfo  ->
                val preferredExoTrackType = trackType.toExoTrackType()
                for (rendererIndex in 0 until trackSelectorMappedTrackInfo.rendererCount) {
                    val exoTrackType = trackSelectorMappedTrackInfo.getRendererType(rendererIndex)
                    // Only renderers of the requested type are searched. The search stops at the
                    // first match within a renderer but continues in later renderers of the same
                    // type.
                    if (preferredExoTrackType == exoTrackType) {
                        var hasMatchedTrackFormat = false
                        val trackGroups = trackSelectorMappedTrackInfo.getTrackGroups(rendererIndex)
                        for (index in 0 until trackGroups.length) {
                            val trackGroup = trackGroups.get(index)
                            for (trackIdx in 0 until trackGroup.length) {
                                val currFormat = trackGroup.getFormat(trackIdx)
                                val rendererSupportResult = trackSelectorMappedTrackInfo.getTrackSupport(rendererIndex , index, trackIdx)

                                // Check whether (1) renderer support is FORMAT_HANDLED (2) id and (3) mimeType or codecs are satisfied
                                if (rendererSupportResult == 4 &&
                                        preferredTrackVariant.id == currFormat.id &&
                                        (
                                                // Comparing mimeType below
                                                (hasMimeType && preferredTrackVariant.mimeType == currFormat.sampleMimeType) ||
                                                        // Comparing codecs below as fallback
                                                        (hasCodecs && preferredTrackVariant.codecs == currFormat.codecs)
                                                )
                                ) {

                                    adapterLogger.info { "Setting Track Selection Override : ${currFormat.id} and mimeType : ${currFormat.sampleMimeType}" }
                                    hasMatchedTrackFormat = true

                                    trackGroups.get(index).let {
                                        // indexOf finds the format's position in its group, so the
                                        // override selects exactly that one track.
                                        val trackIndex = it.indexOf(currFormat)
                                        setTrackSelectionParameters(
                                                trackSelectionParameters
                                                        .buildUpon()
                                                        .setOverrideForType(TrackSelectionOverride(it, trackIndex))
                                                        .build()
                                        )
                                        // Recorded here so that activeTrackVariant reports the
                                        // choice without waiting for a track-change callback.
                                        currentPlayingTracks[trackType] =
                                                buildTrackVariantInfo(trackType, it.getFormat(trackIndex))
                                    }
                                    break
                                }
                            }
                            if (hasMatchedTrackFormat) {
                                break
                            }
                        }
                    }
                }
            }
        }
    }

    private fun setVideoRenderingView(aView: View) {
        // A SurfaceView attaches at once only if its surface is already valid, and a TextureView
        // only if it is available. In both cases the listener is registered to catch later surface
        // creation. Other view types are reported as an error.
        when (aView) {
            is SurfaceHolder -> {
                setVideoSurfaceHolder()
            }

            is SurfaceView -> {
                if (aView.holder.surface.isValid) {
                    setVideoSurfaceView()
                }
                aView.holder.addCallback(exoPlayerComponentListener)
            }
            is TextureView -> {
                if (aView.isAvailable) {
                    setVideoTextureView()
                }
                aView.surfaceTextureListener = exoPlayerComponentListener
            }
            else -> {
                listener.onError(
                        playbackError(
                                520,
                                "Invalid surface provided for rendering. Only SurfaceView, SurfaceHolder and TextureView are supported for playback."
                        )
                )
            }
        }
        // exoRenderingView goes into the aspect-ratio frame at index 0, behind anything already
        // there.
        aspectRatioFrameLayout?.addView(exoRenderingView, 0)
    }

    private fun setVideoSurface() {
        exoRenderingSurface?.let {
            adapterLogger.info { "surface = $it" }
            exoPlayer?.run {
                // Each surface call first checks COMMAND_SET_VIDEO_SURFACE, and only logs when it
                // is unavailable.
                if (isCommandAvailable(Player.COMMAND_SET_VIDEO_SURFACE)) {
                    setVideoSurface(it)
                    adapterLogger.info { "successfully set surface" }
                } else {
                    adapterLogger.error { "set surface command not available" }
                }
            }
        }
    }


    private fun setVideoSurfaceHolder() {
        exoRenderingView?.let {
            adapterLogger.info { setVideoSurfaceViewMessage(it) }
            exoPlayer?.run {
                if (isCommandAvailable(Player.COMMAND_SET_VIDEO_SURFACE)) {
                    // Casts the rendering view to SurfaceHolder, matching the SurfaceHolder branch
                    // in setVideoRenderingView.
                    setVideoSurfaceHolder(it as SurfaceHolder)
                    adapterLogger.info { "successfully set surface holder" }
                } else {
                    adapterLogger.error { "unset surface holder command not available" }
                }
            }
        }
    }

    private fun setVideoSurfaceViewMessage(surfaceView: View): String {
        return "surface = $surfaceView"
    }

    private fun successfullySetSurfaceViewMessage(): String {
        return "successfully set surface view"
    }

    private fun setSurfaceViewUnavailableMessage(): String {
        return "set surface view command not available"
    }

    private fun setVideoTextureViewMessage(videoTextureView: View): String {
        return "surface = $videoTextureView"
    }

    private fun successfullySetTextureViewMessage(): String {
        return "successfully set texture view"
    }

    private fun setTextureViewUnavailableMessage(): String {
        return "set texture view command not available"
    }

    private fun shouldOverrideCues(cues: List<Cue>): Boolean {
        // VTT is recognised from the active text variant's MIME type.
        val isVTTSubtitle = activeTrackVariant(TrackVariantInfo.Type.TEXT).mimeType == "text/vtt"
        // Example: with margin -1, VTT cues whose first cue has line -1 return true. If the first
        // cue has a set line, the result is false even when later cues are unset, because
        // takeWhile stops there. With a margin of 0 or more the result is true for any format.
        return if (subtitleBottomMarginPosition < 0) {
            // With a negative margin, only VTT cues whose leading cues have an unset line (-1) are overridden
            if (isVTTSubtitle && cues.takeWhile { cue -> cue.line == -1f }.isNotEmpty()) {
                return true
            }
            false
        } else {
            true
        }
    }

    // E-AC3 and E-AC3 JOC audio variants are overridden on every device type except Android TV.
    private fun shouldOverrideTrackVariant(audioTrackVariantMimeType: String): Boolean {
        return (audioTrackVariantMimeType == "audio/eac3-joc" || audioTrackVariantMimeType== "audio/eac3" )&& getDeviceType() != "androidtv"
    }

    // Checks the live window position at most once per configured monitoring interval.
    private fun startMonitoringBehindLiveWindowPlayerPosition() {
        behindLiveWindowPositionMonitor?.let {
            // Example: with a 30 000 ms interval and one-second ticks, the check runs about every
            // thirtieth tick, counted from monitoringStartTimeStampMs.
            val nowinMillis = SystemClock.elapsedRealtime()
            val millisToWait =
                    playbackProperties.liveStreamMonitorConfiguration.monitoringTimeIntervalMs
            if ((nowinMillis - it.monitoringStartTimeStampMs) >= millisToWait) {
                it.monitoringStartTimeStampMs = nowinMillis
                it.checkMonitoringConditionsAndRestoreLiveWindowPositionIfRequired()
            }
        }
    }


    @Synchronized
    private fun startPlaybackProgressNotifier() {
        // Removes any queued tick before posting, so repeated starts keep a single loop.
        // @Synchronized keeps start and stop on this adapter from interleaving.
        stopPlaybackProgressNotifier()
        exoUIHandler.post(playbackProgressNotifier)
    }

    /**
     * @param timerMs bufferTimeout
     */
    private fun startWatchingBufferTimeout(timerMs: Long) {
        // Counts down timerMs with 1000 ms ticks that do nothing, then retries playout from the
        // current position. CountDownTimer delivers its callbacks on the creating thread's looper.
        bufferTimeoutWatch = object : CountDownTimer(timerMs, 1000) {

            private val startTimeStamp: Long = System.currentTimeMillis()

            override fun onTick(millisUntilFinished: Long) {
                // no op
            }

            override fun onFinish() {
                val curTimeStamp = System.currentTimeMillis()
                adapterLogger.trace {
                    "onTimerFinish and timer set with ${(curTimeStamp - startTimeStamp)} ms"
                }
                // Retry playout once the buffering timeout expires.
                retryPlayout()
            }
        }.start()
    }

    @Synchronized
    private fun stopPlaybackProgressNotifier() {
        // Stops the loop by removing the queued tick. stop() and releasePlayer call it, and it
        // runs before each restart.
        exoUIHandler.removeCallbacks(playbackProgressNotifier)
    }

    /**
     * Cancels the buffer timeout watch when a preferred buffer timeout is configured.
     */
    private fun stopWatchingBufferTimeout() {
        // Cancels the timer only when a buffer timeout is configured, which is the same condition
        // under which one is started.
        playbackProperties.preferredBufferTimeoutMs?.also {
            val timerInMs = it.toLong()
            adapterLogger.trace {
                "Cancel TimerBuffering on Buffering State"
            }
            bufferTimeoutWatch?.cancel()
        }
    }

    private fun toExoResizeMode(resizeMode: ResizeMode): Int {
        // FILL and ZOOM map directly, and any other mode becomes FIT.
        return when (resizeMode) {
            ResizeMode.FILL -> AspectRatioFrameLayout.RESIZE_MODE_FILL
            ResizeMode.ZOOM -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            else -> AspectRatioFrameLayout.RESIZE_MODE_FIT
        }
    }

    private fun toPlayerResizeMode(exoResizeMode: Int): ResizeMode {
        // The inverse mapping. Unknown library modes read back as FIT.
        return when (exoResizeMode) {
            AspectRatioFrameLayout.RESIZE_MODE_FIT -> ResizeMode.FIT
            AspectRatioFrameLayout.RESIZE_MODE_FILL -> ResizeMode.FILL
            AspectRatioFrameLayout.RESIZE_MODE_ZOOM -> ResizeMode.ZOOM
            else -> ResizeMode.FIT
        }
    }


    private fun unsetVideoSurface() {
        // Clears the player's surface and forgets it. It does nothing when rendering goes to a
        // view.
        exoRenderingSurface?.let {
            adapterLogger.info { "surface = $it" }
            exoPlayer?.also { player ->
                if (player.isCommandAvailable(Player.COMMAND_SET_VIDEO_SURFACE)) {
                    player.setVideoSurface(null)
                    adapterLogger.info { "successfully unset surface" }
                } else {
                    adapterLogger.error { "unset surface command not available" }
                }
            }
            exoRenderingSurface = null
        }
    }

    private fun unsetVideoSurfaceViewMessage(surfaceView: View): String {
        return "surface = $surfaceView"
    }

    private fun successfullyUnsetSurfaceViewMessage(): String {
        return "successfully unset surface view"
    }

    private fun unsetSurfaceViewUnavailableMessage(): String {
        return "unset surface view command not available"
    }


    private fun unsetVideoTextureViewMessage(videoTextureView: View): String {
        return "surface = $videoTextureView"
    }

    private fun successfullyUnsetTextureViewMessage(): String {
        return "successfully unset texture view"
    }

    private fun unsetTextureViewUnavailableMessage(): String {
        return "unset texture view command not available"
    }



    /**
     * Returns the view where video/subtitle are placed.
     */
    override fun getPlayerView(): FrameLayout? {
        return exoRenderingFrame
    }

    /**
     * Returns the view where subtitle are placed.
     */
    override fun getSubtitleView(): FrameLayout? {
        return exoSubtitleView
    }

    override fun getAdPlayerViews(): MutableList<FrameLayout>? {
        return adPlayerViews?.toMutableList()
    }
    override fun getMediaSession(): MediaSession? {
        return mediaSession
    }

    /**
     * Exposes the ExoPlayer as Any, so callers can reach library APIs. It is null before load and
     * after release.
     */
    override val rawPlayer: Any?
        get() {
        return exoPlayer
    }

    override fun getCaptionSettingSelector(): CaptionSettingsSelector = exoCaptionSettingsSelector


    override fun addMediaPlaylistItem(mediaPlaylistItem: MediaPlaylistItem) {
        exoPlayerMediaPlaylistAdapter.addMediaPlaylistItem(mediaPlaylistItem)

    }

    override fun addMediaPlaylistItems(mediaPlaylistItems: List<MediaPlaylistItem>) {
        exoPlayerMediaPlaylistAdapter.addMediaPlaylistItems(mediaPlaylistItems)

    }

    override fun addMediaPlaylistItemAt(index: Int, mediaPlaylistItem: MediaPlaylistItem) {
        exoPlayerMediaPlaylistAdapter.addMediaPlaylistItemAt(index, mediaPlaylistItem)

    }

    override fun addMediaPlaylistItemsAt(index: Int, mediaPlaylistItems: List<MediaPlaylistItem>) {
        exoPlayerMediaPlaylistAdapter.addMediaPlaylistItemsAt(index, mediaPlaylistItems)

    }

    override fun clearMediaPlaylist() {
        exoPlayerMediaPlaylistAdapter.clearMediaPlaylist()
    }

    override fun getAllMediaPlaylistItems(): List<MediaPlaylistItem>? {
        return exoPlayerMediaPlaylistAdapter.getAllMediaPlaylistItems()
    }

    override fun getCurrentMediaPlaylistItem(): MediaPlaylistItem? {
        return exoPlayerMediaPlaylistAdapter.getCurrentMediaPlaylistItem()
    }

    override fun getCurrentMediaPlaylistItemIndex(): Int {
        return exoPlayerMediaPlaylistAdapter.getCurrentMediaPlaylistItemIndex()

    }

    override fun getMediaPlaylistItemAt(index: Int): MediaPlaylistItem? {
        return exoPlayerMediaPlaylistAdapter.getMediaPlaylistItemAt(index)
    }

    override fun getMediaPlaylistItemCount(): Int {
        return exoPlayerMediaPlaylistAdapter.getMediaPlaylistItemCount()
    }

    override fun getPreviousMediaPlaylistItemIndex(): Int {
        return exoPlayerMediaPlaylistAdapter.getPreviousMediaPlaylistItemIndex()

    }

    override fun getNextMediaPlaylistItemIndex(): Int {
        return exoPlayerMediaPlaylistAdapter.getNextMediaPlaylistItemIndex()
    }

    override fun activeTrackVariant(type: TrackVariantInfo.Type): TrackVariantInfo {
        // Text is read from the player's current tracks, while other types come from
        // currentPlayingTracks.
        if (type == TrackVariantInfo.Type.TEXT) {
            var captionsVariant: TrackVariantInfo = TrackVariantInfo.NONE;

            exoPlayer?.currentTracks?.let { tracks ->
                val exoTrackType = type.toExoTrackType()

                try {
                    val exoTracks = tracks.groups
                    // first throws when no group is selected, supported and of text type, and the
                    // catch below then leaves NONE. Inside the group, the first supported and
                    // selected track wins.
                    exoTracks.first { exoTracks ->
                        exoTracks.isSelected && exoTracks.isSupported && exoTracks.type == exoTrackType
                    }.apply {
                        for (index in 0 until length) {
                            if (isTrackSupported(index) && isTrackSelected(index)) {
                                val format = getTrackFormat(index)
                                captionsVariant = buildTrackVariantInfo(type, format)
                                break
                            }
                        }
                    }
                } catch (ex: NoSuchElementException) {
                    // No selected text track group: captions stay NONE
                }
            }

            return captionsVariant
        }

        // For all other track types return content variants currently selected for playback.
        return currentPlayingTracks.getOrElse(type) { TrackVariantInfo.UNKNOWN }
    }

    override fun availableTrackVariants(type: TrackVariantInfo.Type): Array<TrackVariantInfo> {
        // Adds every format of every renderer of the requested type to a set, so equal variants
        // appear once. Formats the renderer cannot handle are included too. Before tracks are
        // mapped it returns an empty array.
        exoTrackSelector.currentMappedTrackInfo?.let { mappedTrackInfo ->
            val variantsSet = mutableSetOf<TrackVariantInfo>()
            val exoTrackType = type.toExoTrackType()
            for (i in 0 until mappedTrackInfo.rendererCount) {
                if (exoTrackType == mappedTrackInfo.getRendererType(i)) {
                    val rendererTrackGroups = mappedTrackInfo.getTrackGroups(i)
                    for (j in 0 until rendererTrackGroups.length) {
                        val trackGroup = rendererTrackGroups[j]
                        for (k in 0 until trackGroup.length) {
                            val format = trackGroup.getFormat(k)
                            val variant = buildTrackVariantInfo(type, format)
                            variantsSet.add(variant)
                        }
                    }
                }
            }

            return variantsSet.toTypedArray<TrackVariantInfo>().also { resultVariants ->
                adapterLogger.trace { "availableTrackVariants: $variantsSet" }
            }
        } ?: return emptyArray()
    }

    override fun availableMimeType(type: TrackVariantInfo.Type): Array<String> {
        // The same walk as availableTrackVariants, keeping only non-null sample MIME types without
        // duplicates.
        val mimeTypes = mutableSetOf<String>()
        exoTrackSelector.currentMappedTrackInfo?.let { mappedTrackInfo ->
            val exoTrackType = type.toExoTrackType()
            for (i in 0 until mappedTrackInfo.rendererCount) {
                if (exoTrackType == mappedTrackInfo.getRendererType(i)) {
                    val rendererTrackGroups = mappedTrackInfo.getTrackGroups(i)
                    for (j in 0 until rendererTrackGroups.length) {
                        val trackGroup = rendererTrackGroups[j]
                        for (k in 0 until trackGroup.length) {
                            val format = trackGroup.getFormat(k)
                            format.sampleMimeType?.let {
                                mimeTypes.add(it)
                            }
                        }
                    }
                }
            }
        }
        return mimeTypes.toTypedArray()
    }

    override val availableAudioLanguages: List<AudioLanguageInfo>
        get() {
        // Extract available audio languages
        val mediaPlayLanguageList: List<AudioLanguageInfo> =
            availableTrackVariants(TrackVariantInfo.Type.AUDIO).mapNotNull { variant ->
                variant.languageCode
                    .takeIf { it.isNotBlank() && it != TrackVariantInfo.UNKNOWN.languageCode }
                    ?.let { AudioLanguageInfo(languageCode = it, roles = variant.roles) }
            }

        // Filter out duplicated languages with the same roles
        return mediaPlayLanguageList.distinctBy { s ->
            val roles = s.roles?.toSet() ?: emptySet()
            // Example: en [main], en [main] and en [commentary] give two entries. Roles compare as
            // sets, so their order does not matter.
            s.languageCode to roles
        }

    }

    override val availableSubtitleLanguages: List<String>
        get() {
        // Reads the current tracks, so it lists the languages of all text groups, selected or not.
        // Formats without a language are skipped.
        val subtitleLanguageSet = mutableSetOf<String>()
        exoPlayer?.let { exoPlayer ->
            exoPlayer.currentTracks.groups.forEach { group ->
                if (group.type == C.TRACK_TYPE_TEXT) {
                    val trackGroup = group.mediaTrackGroup
                    for (i in 0 until trackGroup.length) {
                        val trackFormat = trackGroup.getFormat(i)
                        trackFormat.language?.let {
                            subtitleLanguageSet.add(it)
                        }
                    }
                }
            }
        }

        return subtitleLanguageSet.toList()
    }

    override fun getPreferredMimeTypes(type: TrackVariantInfo.Type): Array<String>? {
        // Returns the player's current preferred MIME lists for AUDIO and VIDEO. Other types, or a
        // missing player, give null.
        exoPlayer?.let { exoPlayer ->
            val trackSelectionParameters = exoPlayer.trackSelectionParameters
            return when (type) {
                TrackVariantInfo.Type.AUDIO -> trackSelectionParameters.preferredAudioMimeTypes.toTypedArray()
                TrackVariantInfo.Type.VIDEO -> trackSelectionParameters.preferredVideoMimeTypes.toTypedArray()
                else -> null
            }
        }
        return null
    }

    override val streamInfo: StreamInformation?
        get() {

        return streamInformation

    }

    override fun getResizeMode(): ResizeMode {

        return aspectRatioFrameLayout?.resizeMode?.let { toPlayerResizeMode(it) } ?: ResizeMode.FIT
    }

    @Throws(InterruptedException::class)
    override fun getPlaybackRate(): Float {
        var playbackSpeed = 1.0f
        // Off the application thread, the read is launched on the main scope and the caller blocks
        // for up to 5 s on the latch. On timeout, the default 1.0 is returned.
        exoPlayer?.let { exoPlayer ->
            if (Thread.currentThread() != exoPlayer.applicationLooper.thread) {
                val latch = CountDownLatch(1)
                adaptedPlayerScope.launch {
                    try {
                        val playerPlaybackParameters = exoPlayer.playbackParameters
                        playbackSpeed = playerPlaybackParameters.speed
                    } finally {
                        latch.countDown()
                    }
                }
                latch.await(5, TimeUnit.SECONDS)
            } else {
                playbackSpeed = exoPlayer.playbackParameters.speed
            }
        }
        return playbackSpeed
    }

    override fun getDeviceAudioVolume(): Int {

        // Stays 0 when there is no player, the command is unavailable or the 5 s wait times out.
        var currentVolume = 0

        exoPlayer?.let { exoPlayer ->
            if (exoPlayer.isCommandAvailable(Player.COMMAND_GET_DEVICE_VOLUME)) {
                if (Thread.currentThread() != exoPlayer.applicationLooper.thread) {
                    val latch = CountDownLatch(1)
                    adaptedPlayerScope.launch {
                        try {
                            currentVolume = exoPlayer.deviceVolume
                        } finally {
                            latch.countDown()
                        }
                    }
                    latch.await(5, TimeUnit.SECONDS)
                } else {
                    currentVolume = exoPlayer.deviceVolume
                }
            }
        }

        return currentVolume
    }

    @Throws(InterruptedException::class)
    override fun getDeviceAudioMaxVolume(): Int {

        // Same cross-thread latch pattern as getDeviceAudioVolume, reading deviceInfo.maxVolume.
        // The default is 0.
        var maxVolume = 0

        exoPlayer?.let { exoPlayer ->
            if (exoPlayer.isCommandAvailable(Player.COMMAND_GET_DEVICE_VOLUME)) {
                if (Thread.currentThread() != exoPlayer.applicationLooper.thread) {
                    val latch = CountDownLatch(1)
                    adaptedPlayerScope.launch {
                        try {
                            val deviceInfo = exoPlayer.deviceInfo
                            maxVolume = deviceInfo.maxVolume
                        } finally {
                            latch.countDown()
                        }
                    }
                    latch.await(5, TimeUnit.SECONDS)
                } else {
                    val deviceInfo = exoPlayer.deviceInfo
                    maxVolume = deviceInfo.maxVolume
                }
            }
        }
        return maxVolume
    }

    override var audioVolume: Float
        get() {
        // The player volume, which the library keeps between 0.0 and 1.0, read with the same latch
        // pattern. It stays 0 when unavailable.
        var currentVolume = 0f

        exoPlayer?.let { exoPlayer ->
            if (exoPlayer.isCommandAvailable(Player.COMMAND_GET_VOLUME)) {
                if (Thread.currentThread() != exoPlayer.applicationLooper.thread) {
                    val latch = CountDownLatch(1)
                    adaptedPlayerScope.launch {
                        try {
                            currentVolume = exoPlayer.getVolume()
                        } finally {
                            latch.countDown()
                        }
                    }
                    latch.await(5, TimeUnit.SECONDS)
                } else {
                    currentVolume = exoPlayer.getVolume()
                }
            }
        }
        return currentVolume
    }
        set(volume) {
		exoPlayer?.let { exoPlayer ->
			if (exoPlayer.isCommandAvailable(Player.COMMAND_SET_VOLUME)) {
				// The volume is set inline only when the current thread matches applicationLooper.thread.
				// Otherwise the call is launched in adaptedPlayerScope and applies after this
				// returns.
				if (Thread.currentThread() != exoPlayer.applicationLooper.thread) {
					adaptedPlayerScope.launch { exoPlayer.setVolume(volume) }
				} else {
					exoPlayer.setVolume(volume)
				}
			}
		}
	}

    internal fun getCurrentPlayerPosition(): Long {

        return exoPlayer?.currentPosition ?: 0L
    }

    override fun dispose() {

        // Release is launched on the main scope, so the player may still exist right after this
        // returns.
        releasePlayer()
    }

    internal fun getContentDuration(): Long {

        // Without a player, duration and buffer queries return 0.
        return exoPlayer?.contentDuration ?: 0
    }

    internal fun getBufferedPercentage(): Int {

        return exoPlayer?.bufferedPercentage ?: 0
    }

    internal fun getBufferedPosition(): Long {

        return exoPlayer?.bufferedPosition ?: 0
    }

    internal fun getDroppedToKeyframeCount(): Int {

        // Both frame metrics return -1 when there is no player.
        return exoPlayer?.let { it.droppedToKeyframeCount } ?: -1
    }

    internal fun getVideoFrameProcessingOffsetAverage(): Long {

        return exoPlayer?.let { it.videoFrameProcessingOffsetAverage } ?: -1

    }

    /**
     * Records the newly active variant under its own type, replacing whatever
     * setTrackSelectionOverride recorded.
     */
    internal fun handleActiveTrackChanged(newlySelectedTrackVariantInfo: TrackVariantInfo) {
        // Update active track.
        currentPlayingTracks[newlySelectedTrackVariantInfo.type] = newlySelectedTrackVariantInfo
    }



    internal fun handleCuePoints(adCuePoints: List<Long>) {
        // Forward the ad cue points to the listener as an auxiliary event
        listener.onAuxiliaryEvent(209, adCuePoints)
    }

    internal fun handleExoPlaybackStateChanged(playbackState: Int) {
        adapterLogger.trace { "handleExoPlaybackStateChanged() called with: playbackState = $playbackState" }
        when (playbackState) {
            Player.STATE_READY -> {
                // DRM is prepared on the first READY only, and releaseDrmSession clears the flag.
                if (!drmPrepared) {
                    drmPrepared = true
                    prepareDrmSession()
                }
                // Resolution is refreshed on each READY from the player's current video size.
                exoPlayer?.videoSize?.let { videoSize ->
                    streamInformation = streamInformation.copy(
                        videoResolution = VideoResolution(videoSize.width, videoSize.height)
                    )
                }
                // Thumbnail support is checked on each READY, but the thumbnail player is built
                // only once.
                maybeBuildAndPrepareThumbnailPlayer()
                listener.onEvent(102)      // Stream is ready for playback
                //If a seek is pending and we end up in STATE_READY, then that means the first frame has been
                //rendered and hence we notify seek_to_next_frame_ready
                if (isSeekPending) {
                    isSeekPending = false
                    listener.onEvent(109)
                }
                // Render-start handling (startup time, bitrate interval, progress loop) follows
                // the ready and seek notifications.
                notifyRendererStarted()
            }

            Player.STATE_BUFFERING -> {
                listener.onEvent(106)      // Buffering started
                // Each buffering state starts a timer when preferredBufferTimeoutMs is set. If
                // buffering outlasts it, playout is retried from the current position.
                playbackProperties.preferredBufferTimeoutMs?.let {
                    startWatchingBufferTimeout(it.toLong())
                }
            }

            Player.STATE_ENDED -> {
                listener.onEvent(105)      // Playback ended
            }

            Player.STATE_IDLE -> {
                if (isPlayerInErrorRecoveryFlow) {
                    //not notifying idle since we are in the middle of recovering from the error
                    adapterLogger.trace { "Player in error recovery flow, returning silently" }
                } else {
                    listener.onEvent(101)  // Player is idle
                }
            }
        }

        //Note: Use buffer timeout to generate an error only if
        //STATE_BUFFERING is being continued to be reported by the player or ready_to_seek state
        //is reported by the player within a timeout duration
        if (playbackState != Player.STATE_BUFFERING) {
            // Every non-buffering state, including IDLE during recovery, reports buffering
            // finished and cancels the timer.
            listener.onEvent(107)          // Buffering finished
            stopWatchingBufferTimeout()
        }
    }

    internal fun handleSeekProcessed() {
        adapterLogger.trace { "handleSeekProcessed() called" }
    }

    internal fun handleSuppressionReasonChanged(@Player.PlaybackSuppressionReason reason: Int) {
        when (reason) {
            Player.PLAYBACK_SUPPRESSION_REASON_NONE -> {
                // When suppression lifts while the player is READY and playing, the playing event
                // is sent again.
                exoPlayer?.let { exoPlayer ->
                    if (exoPlayer.getPlaybackState() == Player.STATE_READY && exoPlayer.isPlaying()) {
                        listener.onEvent(103)  // Playing
                    }
                }
            }

            Player.PLAYBACK_SUPPRESSION_REASON_TRANSIENT_AUDIO_FOCUS_LOSS -> {
                adapterLogger.info { "Playback suppressed due to transient audio loss, not notifying player event as playback state is ready" }
            }
        }
    }

    internal fun handleVideoBitrateChanged(bitrate: Long) {
        // Ignored until notifyRendererStarted has sampled a bitrate. Example: 3 000 000 bps from 5
        // 000 ms, changed at 65 000 ms, stores (3 000 000, 60 000) and starts the new bitrate at
        // 65 000 ms.
        if (currentBitrate == 0L) {
            return
        }
        val currentTimestamp = SystemClock.elapsedRealtime()
        val durationMs = currentTimestamp - currentBitrateStartTimestampMs
        val bitrateSwitch = Pair(currentBitrate, durationMs)
        bitrateSwitches.add(bitrateSwitch)
        currentBitrate = bitrate
        currentBitrateStartTimestampMs = currentTimestamp
    }

    override fun hasNextMediaPlaylistItem() = exoPlayerMediaPlaylistAdapter.hasNextMediaPlaylistItem()

    override fun hasPreviousMediaPlaylistItem() = exoPlayerMediaPlaylistAdapter.hasPreviousMediaPlaylistItem()

    /**
     * Backed by isLiveStream, which changes only on render start.
     */
    override val isLive get() = isLiveStream

    override val isPlaying: Boolean
        get() {
        return exoPlayer?.isPlaying ?: false
    }

    override val isPlayingAudioStream: Boolean
        get() {
        // Audio-only means there is no video track type in the current tracks and at least one
        // selected, supported audio group. Without the tracks command the answer is false.
        exoPlayer?.let { player ->
            if (player.isCommandAvailable(Player.COMMAND_GET_TRACKS)) {
                val currentTracks = player.currentTracks
                if (currentTracks.containsType(C.TRACK_TYPE_VIDEO)) return false
                for (trackGroup in currentTracks.groups) {
                    val trackType = trackGroup.type
                    if (C.TRACK_TYPE_AUDIO == trackType) {
                        val isTrackSupported = trackGroup.isSupported
                        if (trackGroup.isSelected && isTrackSupported) return true
                    }
                }
            }
        }
        return false
    }

    override fun load() {
        // Each call runs preparePlayer again, but the player itself is created only once.
        preparePlayer()
    }

    override fun moveMediaPlaylistItem(currentIndex: Int, newIndex: Int) {
        exoPlayerMediaPlaylistAdapter.moveMediaPlaylistItem(currentIndex, newIndex)
    }

    internal fun onCues(cues: List<Cue>) {
        adapterLogger.trace { "onCues() called with: adapter=$this" }
        if (shouldOverrideCues(cues)) {
            //Rebuild the cues with line and position unset so the subtitle view applies its default placement
            val newCues = mutableListOf<Cue>()
            // Copies the remaining layout fields and the text or bitmap, so fields not copied here
            // take Cue.Builder defaults.
            cues.forEach { cue ->
                val newCueBuilder = Cue.Builder().setLine(-Float.MAX_VALUE, cue.verticalType)
                    .setPosition(-Float.MAX_VALUE)
                    .setBitmapHeight(cue.bitmapHeight)
                    .setLineAnchor(cue.lineAnchor)
                    .setMultiRowAlignment(cue.multiRowAlignment)
                    .setTextSize(cue.textSize, cue.textSizeType)
                    .setPositionAnchor(cue.positionAnchor)
                    .setShearDegrees(cue.shearDegrees)
                    .setSize(cue.size)
                    .setTextAlignment(cue.textAlignment)
                    .setVerticalType(cue.verticalType)
                cue.bitmap?.let { newCueBuilder.setBitmap(it) }
                cue.text?.let { newCueBuilder.setText(it) }
                newCues.add(newCueBuilder.build())
            }
            exoSubtitleView?.setCues(newCues)
        } else {
            exoSubtitleView?.setCues(cues)
        }
    }

    internal fun onTracksChanged() {
        adapterLogger.trace { "onTracksChanged() called" }
        //Play Dolby audio stream when track information is available on playback start only
        if (!isPreferredMimeTypeSetOnPlaybackStart) {
            adapterLogger.trace { "Preferred track should be selected on playback start and available" }
            // Runs on the first track change only, which is when track information first exists.
            maybeSelectDolbyAudioTrackOnStart()
            isPreferredMimeTypeSetOnPlaybackStart = true
        }
    }

    override fun pause() {
        // Runs on the main scope. Decoders are released only if the app is reported in the
        // background when the block runs.
        adaptedPlayerScope.launch {
            exoPlayer?.pause()
            isPlaybackPaused = true
            if (!isAppInForeground && decoderConfiguration.releaseDecoderOnBackground) {
                maybeReleaseDecoder(releaseDecoder = true)
            }
        }
    }

    override fun play() {
        adaptedPlayerScope.launch {
            exoPlayer?.let {
                // Renderers are re-enabled before resuming whenever background release is
                // configured, whether or not they had been disabled.
                if (decoderConfiguration.releaseDecoderOnBackground) {
                    maybeReleaseDecoder(releaseDecoder = false)
                }

                // Live resume handling comes before play(), so a stale live position is corrected
                // first.
                handleLiveResume(it)

                it.play()
                // Render-start handling is tried right after play(), and it only acts if the
                // player already reports playing.
                notifyRendererStarted()
            }
        }
    }

    override fun removeMediaPlaylistItem(index: Int) {
        exoPlayerMediaPlaylistAdapter.removeMediaPlaylistItem(index)
    }

    override fun removeMediaPlaylistItems(fromIndex: Int, toIndex: Int) {
        exoPlayerMediaPlaylistAdapter.removeMediaPlaylistItems(fromIndex, toIndex)
    }

    override fun replaceAdTagParameters(adTagParameters: Map<String, String>) {
        exoPlayerIMAAdapter?.replaceAdTagParameters(adTagParameters.toMutableMap())
    }

    override fun replaceMediaPlaylistItem(index: Int, mediaPlaylistItem: MediaPlaylistItem) {
        exoPlayerMediaPlaylistAdapter.replaceMediaPlaylistItem(index, mediaPlaylistItem)
    }

    override fun seek(positionMs: Long, seekPreference: SeekPreference?) {
        adaptedPlayerScope.launch {
            exoPlayer?.let { player ->
                if (player.isPlayingAd()) {
                    deferredSeekPositionMs = positionMs
                }
                else if (seekPreference != null) {
                    maybeSeekWithSeekPreference(positionMs, seekPreference)
                }
                else {
                    maybeSeek(positionMs)
                }
            }
        }
    }

    override fun seekBack() {
        // The flag is set before the launch, so even during an ad the step is remembered and runs
        // when content resumes.
        isIncrementalSeekBack = true
        adaptedPlayerScope.launch {
            exoPlayer?.let { player ->
                if (!player.isPlayingAd()) {
                    maybeIncrementalSeek()
                }
            }
        }
    }

    override fun seekForward() {
        isIncrementalSeekForward = true
        adaptedPlayerScope.launch {
            exoPlayer?.let { player ->
                if (!player.isPlayingAd()) {
                    maybeIncrementalSeek()
                }
            }
        }
    }

    override fun seekTo(mediaItemIndex: Int, positionMs: Long) {
        exoPlayerMediaPlaylistAdapter.seekTo(mediaItemIndex, positionMs)
    }

    override fun seekToLiveEdge() {
        adaptedPlayerScope.launch {
            // Nothing happens without a player, and VOD only logs a warning. isLive is true only
            // after a render has started.
            if (exoPlayer != null) {
                if (isLive) {
                    exoPlayer?.seekToDefaultPosition()
                } else {
                    adapterLogger.warn { "seekToLiveEdge is not supported for VOD content " }
                }
            }
        }
    }

    override fun seekToNextMediaPlaylistItem() {
        exoPlayerMediaPlaylistAdapter.seekToNextMediaPlaylistItem()
    }

    override fun seekToPreviousMediaPlaylistItem() {
        exoPlayerMediaPlaylistAdapter.seekToPreviousMediaPlaylistItem()
    }

	override fun setAdsContext(
		adRequest: AdRequest,
		adEventListener: AdEventListener,
		adUIVisibilityPreference: IMAAdUIVisibilityPreference?
	) {
		// A missing tag URL is rejected synchronously, before any adapter is created. A new IMA
		// adapter replaces any earlier one.
		if(adRequest.adTagUrl == null) {
			throw IllegalStateException("Ad request's tag URL cannot be null")
		}
		val adapter = ExoPlayerIMAAdapter(this)
		adapter.setAdsContext(adRequest, adEventListener, adUIVisibilityPreference)
		exoPlayerIMAAdapter = adapter
	}

	override fun setCurrentPlayingIndex(index: Int) {
		exoPlayerMediaPlaylistAdapter.setCurrentPlayingIndex(index)
	}

	override fun setDeviceAudioVolume(volume: Int) {
		exoPlayer?.let { exoPlayer ->
			if(exoPlayer.isCommandAvailable(Player.COMMAND_SET_DEVICE_VOLUME_WITH_FLAGS)) {
				// Sets the device volume with no flags. Off the application thread, the call is
				// launched and applies later.
				if (Thread.currentThread() != exoPlayer.applicationLooper.thread) {
					adaptedPlayerScope.launch { exoPlayer.setDeviceVolume(volume, 0) }
				} else {
					exoPlayer.setDeviceVolume(volume, 0)
				}
			}
		}
	}

	override fun setMediaPlaylistItem(mediaPlaylistItem: MediaPlaylistItem) {
		exoPlayerMediaPlaylistAdapter.setMediaPlaylistItem(mediaPlaylistItem)
	}

	override fun setMediaSession(mediaSession: MediaSession?) {
		this.mediaSession = mediaSession
	}

	override fun setPlaybackRate(rateFactor: Float) {
		// Rates of 0 or below are ignored. Example: 1.5 sets speed 1.5 with the default pitch.
		if(rateFactor > 0) {
			exoPlayer?.let { exoPlayer ->
				val playbackParameters = PlaybackParameters(rateFactor)
				if (Thread.currentThread() != exoPlayer.applicationLooper.thread) {
					adaptedPlayerScope.launch { exoPlayer.setPlaybackParameters(playbackParameters) }
				} else {
					exoPlayer.setPlaybackParameters(playbackParameters)
				}
			}
		}
	}

	override fun setPreferredAudioLanguage(audioLanguageInfo: AudioLanguageInfo) {
		exoPlayer?.let { exoPlayer ->
			adapterLogger.info { "Setting preferred audio language: $audioLanguageInfo" }
			// Manual audio overrides are cleared first so the language preference can take effect,
			// and the audio track type is enabled again.
			clearTrackSelectionOverrides(TrackVariantInfo.Type.AUDIO)
			// The role flags of all roles are OR-ed together. Example: roles with flags 1 and 4
			// give 5, and null roles give 0.
			val audioRoleFlags = audioLanguageInfo.roles?.fold(0) { accuFlags, role ->
				accuFlags or role.roleFlag
			} ?: 0
			val trackSelectionParameters = exoPlayer.trackSelectionParameters
				.buildUpon()
				.setPreferredAudioLanguage(audioLanguageInfo.languageCode)
				.setPreferredAudioRoleFlags(audioRoleFlags)
				.setTrackTypeDisabled(
					C.TRACK_TYPE_AUDIO,
					/* disabled = */ false
				).build()
			exoPlayer.setTrackSelectionParameters(trackSelectionParameters)
			adapterLogger.info { "Applied preferred audio language $audioLanguageInfo with role flags $audioRoleFlags" }
		}
	}

	override fun setPreferredBitrateThresholds(maxBitrate: Int, minBitrate: Int) {
		// Both video bounds are replaced in one update, including any bounds set at construction.
		exoPlayer?.let { exoPlayer ->
			exoPlayer.setTrackSelectionParameters(
				exoPlayer.trackSelectionParameters
					.buildUpon()
					.setMaxVideoBitrate(maxBitrate)
					.setMinVideoBitrate(minBitrate)
					.build()
			)
		}
	}

	override fun setPreferredMimeTypes(type: TrackVariantInfo.Type, preferredMimeTypes: Array<String>) {
		exoPlayer?.let { exoPlayer ->
			val trackSelectionParametersBuilder = exoPlayer.trackSelectionParameters.buildUpon()
			when(type) {
				TrackVariantInfo.Type.VIDEO -> {
					trackSelectionParametersBuilder.setPreferredVideoMimeTypes(*preferredMimeTypes)
					adapterLogger.trace { "Preferred video mime types: ${preferredMimeTypes.contentToString()}" }
				}
				TrackVariantInfo.Type.AUDIO -> {
					adapterLogger.trace { "Preferred audio mime types: ${preferredMimeTypes.contentToString()}" }
					trackSelectionParametersBuilder.clearOverridesOfType(type.toExoTrackType())
					val audioCodec = preferredMimeTypes.firstOrNull()
					// The Dolby path returns early. The builder, including the clearOverridesOfType call above,
					// is discarded, and setDolbyAudioTrackVariant handles selection on its own.
					if(audioCodec?.let { shouldOverrideTrackVariant(it) } == true) {
						setDolbyAudioTrackVariant(preferredMimeTypes)
						return
					} else {
						// When the first entry is not a Dolby override, the whole list becomes the
						// preference, and audio overrides are cleared.
						trackSelectionParametersBuilder.setPreferredAudioMimeTypes(*preferredMimeTypes)
					}
				}
				else -> {}
			}
			exoPlayer.setTrackSelectionParameters(trackSelectionParametersBuilder.build())
		}
	}

	@Deprecated("Deprecated")
	override fun setPreferredPeakBitrateThreshold(type: TrackVariantInfo.Type, peakBitrate: Int) {
		// Builds new parameters for VIDEO or AUDIO and applies them. Other types log a warning and
		// return.
		exoPlayer?.let { exoPlayer ->
			when(type) {
				// VIDEO uses the same setMaxVideoBitrate call that setPreferredBitrateThresholds uses for
				// maxBitrate.
				TrackVariantInfo.Type.VIDEO ->
					exoPlayer.trackSelectionParameters
						.buildUpon()
						.setMaxVideoBitrate(peakBitrate)
						.build()
				TrackVariantInfo.Type.AUDIO ->
					exoPlayer.trackSelectionParameters
						.buildUpon()
						.setMaxAudioBitrate(peakBitrate)
						.build()
				else -> {
					adapterLogger.warn { "Peak bitrate threshold is not supported for track type $type" }
					return
				}
			}.let {
				exoPlayer.setTrackSelectionParameters(it)
			}
		}
	}

	override fun setPreferredSubtitleLanguage(languageCode: String) {
		// Sets only the preferred language and does not change whether the text track type is
		// disabled.
		exoPlayer?.let { exoPlayer ->
			exoPlayer.setTrackSelectionParameters(
				exoPlayer.trackSelectionParameters
					.buildUpon()
					.setPreferredTextLanguage(languageCode)
					.build()
			)
		}
	}

	override fun setPreferredTrackVariant(type: TrackVariantInfo.Type, variantInfo: TrackVariantInfo) {
		exoPlayer?.let { exoPlayer ->
			adapterLogger.trace { "Setting preferred track variant: $variantInfo" }
			// VIDEO and AUDIO go on to setTrackSelectionOverride unless the variant is NONE, which
			// only clears overrides. For TEXT, NONE disables text and records NONE, and a known
			// language sets the preferred language. Only an UNKNOWN-language text variant
			// continues to the override.
			when (type) {
				TrackVariantInfo.Type.VIDEO,
				TrackVariantInfo.Type.AUDIO -> {
					if (variantInfo == TrackVariantInfo.NONE) {
						clearTrackSelectionOverrides(type)
						return
					}
				}
				TrackVariantInfo.Type.TEXT -> {
					when {
						variantInfo == TrackVariantInfo.NONE -> {
							exoPlayer.setTrackSelectionParameters(
								exoPlayer.trackSelectionParameters
									.buildUpon()
									.setPreferredTextLanguage(null)
									.setTrackTypeDisabled(
										type.toExoTrackType(),
										/* disabled = */ true
									)
									.build()
							)
							clearTrackSelectionOverrides(type)
							currentPlayingTracks[type] = TrackVariantInfo.NONE
							return
						}
						variantInfo.languageCode == TrackVariantInfo.UNKNOWN.languageCode -> {
							exoPlayer.setTrackSelectionParameters(
								exoPlayer.trackSelectionParameters
									.buildUpon()
									.setSelectUndeterminedTextLanguage(true)
									.setPreferredTextLanguage(TrackVariantInfo.UNKNOWN.languageCode)
									.setTrackTypeDisabled(
										type.toExoTrackType(),
										/* disabled = */ false
									)
									.build()
							)
						}
						else -> {
							exoPlayer.setTrackSelectionParameters(
								exoPlayer.trackSelectionParameters
									.buildUpon()
									.setPreferredTextLanguage(variantInfo.languageCode)
									.setTrackTypeDisabled(
										type.toExoTrackType(),
										/* disabled = */ false
									)
									.build()
							)
							return
						}
					}
				}
				TrackVariantInfo.Type.UNKNOWN -> {
					adapterLogger.error { "Cannot set a preferred track variant for an unknown track type" }
					return
				}
			}
			// Reached for VIDEO and AUDIO variants other than NONE, and for text variants with the
			// UNKNOWN language code.
			setTrackSelectionOverride(type, variantInfo)
		}
	}

	override fun setRepeatMode(enableRepeatMode: Boolean, repeatTimeline: Boolean) {
		exoPlayerMediaPlaylistAdapter.setRepeatMode(enableRepeatMode, repeatTimeline)
	}

	override fun setResizeMode(resizeMode: ResizeMode) {
		// Posted to the main looper because it changes a view.
		exoUIHandler.post { setResizeModeOnFrameLayout(this, resizeMode) }
	}

	override fun setShuffleMode(enableShuffleMode: Boolean, shuffledIndices: IntArray?, randomSeed: Long?) {
		exoPlayerMediaPlaylistAdapter.setShuffleMode(enableShuffleMode, shuffledIndices, randomSeed)
	}

	override fun setSubtitleBottomMarginPosition(subtitleBottomMarginPosition: Int) {
		// Stored for shouldOverrideCues and passed on to the caption settings selector.
		this.subtitleBottomMarginPosition = subtitleBottomMarginPosition
		exoCaptionSettingsSelector.setSubtitleBottomMarginPosition(subtitleBottomMarginPosition)
	}

	internal fun setVideoSurfaceView() {
		// Precondition: exoRenderingView must be a SurfaceView here, because it is cast to one
		// below.
		val localSurfaceView = exoRenderingView
		if (localSurfaceView != null) {
			adapterLogger.info { "Attaching surface view: $localSurfaceView" }
			exoPlayer?.let { exoPlayer ->
				if (exoPlayer.isCommandAvailable(Player.COMMAND_SET_VIDEO_SURFACE)) {
					exoPlayer.setVideoSurfaceView(localSurfaceView as SurfaceView)
					adapterLogger.info { "Surface view attached" }
				} else {
					adapterLogger.error { "Setting a video surface is not available on the player" }
				}
			}
		}
	}

	internal fun setVideoTextureView() {
		// Precondition: exoRenderingView must be a TextureView here, because it is cast to one
		// below.
		val localTextureView = exoRenderingView
		if (localTextureView != null) {
			adapterLogger.info { "Attaching texture view: $localTextureView" }
			exoPlayer?.let { exoPlayer ->
				if (exoPlayer.isCommandAvailable(Player.COMMAND_SET_VIDEO_SURFACE)) {
					exoPlayer.setVideoTextureView(localTextureView as TextureView)
					adapterLogger.info { "Texture view attached" }
				} else {
					adapterLogger.error { "Setting a video surface is not available on the player" }
				}
			}
		}
	}

	override fun stop() {
		// Stops the progress loop and the player. Without a player, the idle event is sent
		// directly so that the caller still receives one.
		adaptedPlayerScope.launch {
			stopPlaybackProgressNotifier()
			val player = exoPlayer
			if(player != null) {
				player.stop()
			} else {
				listener.onEvent(101)
			}
		}
	}

	internal fun unsetVideoSurfaceView() {
		// Detaches the SurfaceView from the player, keeping the view itself in exoRenderingView.
		val localSurfaceView = exoRenderingView
		if (localSurfaceView != null) {
			adapterLogger.info { "Detaching surface view: $localSurfaceView" }
			exoPlayer?.let { exoPlayer ->
				if (exoPlayer.isCommandAvailable(Player.COMMAND_SET_VIDEO_SURFACE)) {
					exoPlayer.setVideoSurfaceView(null)
					adapterLogger.info { "Surface view detached" }
				} else {
					adapterLogger.error { "Clearing a video surface is not available on the player" }
				}
			}
		}
	}

	internal fun unsetVideoTextureView() {
		val localTextureView = exoRenderingView
		if (localTextureView != null) {
			adapterLogger.info { "Detaching texture view: $localTextureView" }
			exoPlayer?.let { exoPlayer ->
				if (exoPlayer.isCommandAvailable(Player.COMMAND_SET_VIDEO_SURFACE)) {
					exoPlayer.setVideoTextureView(null)
					adapterLogger.info { "Texture view detached" }
				} else {
					adapterLogger.error { "Clearing a video surface is not available on the player" }
				}
			}
		}
	}

	fun updateStreamStartUpTimeData(data: StreamStartUpTimeData) {
		this.streamStartUpTimeData = data
		// Keeps the field and the copy inside streamInformation in step.
		streamInformation = streamInformation.copy(streamStartUpTimeData = data)
	}

	/**
	 * Holds the handler and the adapter weakly, so a queued tick does not keep them alive. Each
	 * run sends progress, playback type and stream information, then reposts itself.
	 */
	private class PlaybackProgressNotifier(handler: Handler, player: ExoPlayerAdapter, private val updateIntervalInMillis: Long): Runnable {
		private val handlerRef = WeakReference(handler)
		private val playerRef = WeakReference(player)
		override fun run() {
			playerRef.get()?.notifyCurrentPlaybackProgress()
			playerRef.get()?.notifyCurrentPlaybackType()
			playerRef.get()?.notifyCurrentStreamInformation()
			handlerRef.get()?.postDelayed(this, updateIntervalInMillis)
		}
	}

	/**
	 * startTimeMs defaults to creation time, so creating an attempt marks its start. endTimeMs
	 * stays null until the next error or the end of recovery.
	 */
	private data class PlaybackRecoveryAttempt(
		val startTimeMs: Long = SystemClock.elapsedRealtime(),
		var endTimeMs: Long? = null
	)
}

package com.ixletor.vstb7.player.internal.exo

import android.os.Looper
import android.view.Surface
import android.view.View
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.util.Clock
import androidx.media3.exoplayer.DefaultLivePlaybackSpeedControl
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.LivePlaybackSpeedControl
import androidx.media3.exoplayer.LoadControl
import androidx.media3.exoplayer.SeekParameters
import androidx.media3.exoplayer.analytics.AnalyticsCollector
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.upstream.BandwidthMeter
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.AudioLanguageInfo
import com.ixletor.vstb7.player.MediaPlaylistControllable
import com.ixletor.vstb7.player.PlayerAdapter
import com.ixletor.vstb7.player.info.playback.StreamInformation
import com.ixletor.vstb7.player.internal.PlaybackSessionStats
import com.ixletor.vstb7.player.internal.exo.custom.renderer.CustomRenderersFactory
import com.ixletor.vstb7.player.internal.exo.ima.ExoPlayerIMAAdapter
import com.ixletor.vstb7.player.internal.exo.playlist.ExoPlayerMediaPlaylistAdapter
import com.ixletor.vstb7.player.internal.exo.util.toExoSeekParameters
import com.ixletor.vstb7.player.model.DecoderConfiguration
import com.ixletor.vstb7.player.model.SeekPreference
import x6.a_2
import z5.i4_2

internal class ExoPlayerAdapter(private val appConfig: Config) : PlayerAdapter, MediaPlaylistControllable {

    private val adapterLogger: Logger = appConfig.getLogger(LoggingCategory.PLAYER)

    // Interface
    private val listener: PlayerAdapter.Listener = appConfig.getOrThrow()

    // Seek
    private var preferredSeekParameters: SeekParameters = SeekParameters.DEFAULT
    private var isSeekPending = false
    private var isIncrementalSeekForward = false
    private var isIncrementalSeekBack = false
    /**
     * Zero means no deferred seek is pending.
     */
    private var deferredSeekPositionMs = 0L

    /**
     * Last position reported by the progress update.
     */
    private var contentPosition: Long = 0L

    private val preferredAudioMimeTypes: Array<String>? = appConfig.getOptional()
    private val preferredVideoMimeTypes: Array<String>? = appConfig.getOptional()

    // Language
    private val preferredSubtitleLanguage: String? = appConfig.getOptional()
    private val preferredAudioLanguage: String? = appConfig.getOptional()

    // Stream Information
    private var streamInformation = StreamInformation.STOPPED

    // Context
    private val appContext = appConfig.getAppContext()

    // Rendering
    private val renderingSurface: Surface? = appConfig.getOptional()
    private val renderingView: View? = appConfig.getOptional()

    // ExoPlayer
    private var exoPlayer: ExoPlayer? = null
    private val exoPlayerComponentListener: ExoPlayerComponentListener = ExoPlayerComponentListener()
    private val exoAnalyticsListener: i4_2 = appConfig.getOrThrow()
    private val exoAnalyticsCollector: AnalyticsCollector = DefaultAnalyticsCollector(Clock.DEFAULT)
    private val exoTrackSelector: DefaultTrackSelector = DefaultTrackSelector(appContext)
    /**
     * A load control from config takes precedence over the default one. The same applies to the
     * live speed control and the bandwidth meter.
     */
    private var exoLoadControl: LoadControl = appConfig.getOptional() ?: DefaultLoadControl.Builder().build()
    private var livePlaybackSpeedControl: LivePlaybackSpeedControl = appConfig.getOptional() ?: DefaultLivePlaybackSpeedControl.Builder().build()
    private var exoMediaSourceFactory: DefaultMediaSourceFactory = DefaultMediaSourceFactory(appContext)
    private var isPlaylistPreloadRequired = false

    // Bandwidth Meter
    private val bandwidthMeter: BandwidthMeter = appConfig.getOptional() ?: DefaultBandwidthMeter.Builder(appContext).build()

    // Playlist
    private val exoPlayerMediaPlaylistAdapter = ExoPlayerMediaPlaylistAdapter(appConfig)

    // playbackLooper
    private val playbackLooper: Looper? = appConfig.getOptional()
    private val seekPreference: SeekPreference = appConfig.getOptionalOr(SeekPreference.DEFAULT)

    // IMA Adapter
    private var exoPlayerIMAAdapter: ExoPlayerIMAAdapter? = null
    @Volatile
    private var isPlayingAd = false

    /**
     * Required: construction fails if the config lacks it.
     */
    private val defaultPreferredAudioMimeTypes: Array<String> = appConfig.getOrThrow()

    // Decoder Features
    private val decoderConfiguration: DecoderConfiguration =
        appConfig.getOptionalOrInit { DecoderConfiguration(appContext, appConfig.getOptional()) }
    /**
     * While set, an error ends recovery as failed before the error is reported.
     */
    private var isPlayerInErrorRecoveryFlow = false

    private fun maybeCreatePlayer() {
        if (exoPlayer == null) {
            // The custom renderers factory is used only when a surface or view was configured.
            val renderer = when (renderingSurface != null || renderingView != null) {
                true -> CustomRenderersFactory(appContext)
                else -> DefaultRenderersFactory(appContext)
            }

            adapterLogger.trace { "Rendered = $renderer" }

            renderer.setExtensionRendererMode(+DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)

            renderer.setEnableDecoderFallback(decoderConfiguration.enableDecoderFallback)

            // A null setting leaves the factory's own MediaCodec queueing choice untouched.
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
                addListener(a_2(exoTrackSelector))
            }

            // In the preload path the playlist adapter builds the player from the shared
            // components passed in. The builder here only adds the settings that are not passed as
            // arguments.
            if (!isPlaylistPreloadRequired) {
                val player = ExoPlayer.Builder(appContext).apply {
                    setMediaSourceFactory(exoMediaSourceFactory)
                    setRenderersFactory(renderer)
                    setTrackSelector(exoTrackSelector)
                    setLoadControl(exoLoadControl)
                    setBandwidthMeter(bandwidthMeter)
                    setLivePlaybackSpeedControl(livePlaybackSpeedControl)
                    setAnalyticsCollector(exoAnalyticsCollector)
                    if (playbackLooper != null)
                        setLooper(playbackLooper)
                    val audioAttributes: AudioAttributes = AudioAttributes.Builder()
                        .setUsage(C.USAGE_MEDIA)
                        .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                        .build()
                    setAudioAttributes(audioAttributes, playbackProperties.handleAudioFocus)
                    this.C(true)
                    // A null increment returns from let, which keeps the builder's default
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
                player.run {
                    handleSeekPreference(seekPreference, this)
                    // Each new player starts at default speed and pitch.
                    playbackParameters = PlaybackParameters.DEFAULT
                    addListener(exoPlayerComponentListener)
                    addAnalyticsListener(exoPlayerComponentListener)
                    if (playbackProperties.autoPlayOnLoad) {
                        playWhenReady = true
                    }
                    // Builds on the player's current parameters and overrides only the MIME type
                    // lists that are configured.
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
                        this.C(true)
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
            // Language preferences are applied once, only when a player has just been created.
            preferredSubtitleLanguage?.let({ setPreferredSubtitleLanguage(it) })
            preferredAudioLanguage?.let({ setPreferredAudioLanguage(AudioLanguageInfo(it)) })
        }

        // Sent on every call, including when the player already existed.
        listener.onRawPlayerReady()
    }

    private fun maybeIncrementalSeek() {
        exoPlayer?.takeIf { it.b1() }?.let {
            isSeekPending = true
            if (isIncrementalSeekForward) {
                // Each flag is cleared before seeking, so one request produces at most one
                // incremental seek.
                isIncrementalSeekForward = false
                playbackProperties.preferredSeekForwardIncrementMs?.let { incrementalSeekForward ->
                    when (it.duration - it.m() > incrementalSeekForward.toLong()) {
                        true -> it.seekForward()
                        else -> it.seekTo(it.duration)
                    }
                }
            } else if (isIncrementalSeekBack) {
                isIncrementalSeekBack = false
                playbackProperties.preferredSeekBackIncrementMs?.let { incrementalSeekBack ->
                    when (it.m() > incrementalSeekBack.toLong()) {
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
        // Does nothing until track info is mapped. If exoPlayer is null, neither renderer type
        // matches, so no renderer is touched. True disables the video and audio renderers; false
        // re-enables them.
        exoTrackSelector.currentMappedTrackInfo?.apply {
            for (rendererIndex in 0 until rendererCount) {
                val isVideoRenderer: Boolean = exoPlayer?.getRendererType(rendererIndex) == C.TRACK_TYPE_VIDEO
                val isAudioRenderer: Boolean = exoPlayer?.getRendererType(rendererIndex) == C.TRACK_TYPE_AUDIO
                if (isVideoRenderer || isAudioRenderer) {
                    // Parameters are rebuilt from the current selector state on each matching
                    // renderer, so earlier changes in the loop are kept.
                    exoTrackSelector.setParameters(
                        exoTrackSelector.buildUponParameters()
                            .setRendererDisabled(rendererIndex, releaseDecoder)
                    )
                }
            }
        }
    }

    private fun maybeSeek(seekPositionMs: Long) {
        exoPlayer?.takeIf { it.b1() }?.let {
            isSeekPending = true
            // A pending incremental flag wins over seekPositionMs, which is then ignored.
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
        // Live streams resume at the live edge; other streams resume at the last position stored
        // by the progress update.
        when(isLive) {
            true -> seekToLiveEdge()
            else -> seek(contentPosition)
        }
    }

    /**
     * The requested parameters apply only to this one seek. They must be set before maybeSeek and
     * restored after it, because the player uses whatever parameters are set when the seek is
     * issued. They are restored even when maybeSeek skips the seek.
     */
    private fun maybeSeekWithSeekPreference(seekPositionMs: Long, seekPreference: SeekPreference) {
        exoPlayer?.let {
            val exoSeekParameters = seekPreference.toExoSeekParameters()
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
        // Only the first MIME type decides whether to override the track variant. An empty array
        // does nothing. When no preference is configured, the required default list is used.
        val preferredAudioMimeTypes = preferredAudioMimeTypes ?: defaultPreferredAudioMimeTypes
        val preferredAudioMimeType = preferredAudioMimeTypes.firstOrNull()
        preferredAudioMimeType?.let {
            if (shouldOverrideTrackVariant(it)) {
                adapterLogger.trace { "setting dolby audio track variant with ${preferredAudioMimeTypes.toList()}" }
                setDolbyAudioTrackVariant(preferredAudioMimeTypes)
            }
        }
    }

    private fun maybeThrowError(error: Error) {
        // Recovery is closed as failed before the error is reported, so listeners see recovery end
        // first.
        if (isPlayerInErrorRecoveryFlow) {
            playbackRecoveryEnded(false)
        }
        listener.onError(error)
    }

    private fun notifyCurrentPlaybackProgress() {
        exoPlayer?.run {
            // An empty timeline sends no progress event and leaves the ad flag and contentPosition
            // unchanged.
            if (currentTimeline.isEmpty) {
                adapterLogger.trace { "Timeline is empty" }
                return

            }

            // Runs before contentPosition is overwritten, so it sees the value stored on the
            // previous tick.
            checkPlaybackRecovery(m())
            // Refreshed on every progress tick. The field is volatile so other threads read the
            // latest value.
            this@ExoPlayerAdapter.isPlayingAd = isPlayingAd
            if (this@ExoPlayerAdapter.isPlayingAd) exoPlayerIMAAdapter?.notifyCurrentAdPlaybackProgress()
            // Kept so that a non-live stream can resume here after playback recovery.
            this@ExoPlayerAdapter.contentPosition = m()
            // playback progress
            listener.onEvent(104, this@ExoPlayerAdapter.contentPosition, duration, currentTimeInEpoch)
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
                    // A deferred seek runs only once content is playing, not during an ad. Zero
                    // means none, so a deferred seek to 0 cannot be queued. The field is cleared
                    // before seeking so the seek runs once. maybeSeek still gives a pending
                    // incremental flag priority over this position.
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
        val maxBitrate = exoAnalyticsListener.f().c()
        val maxTargetResolution = exoAnalyticsListener.f().b()
        val minTargetResolution = exoAnalyticsListener.f().e()
        val toneMapping = exoAnalyticsListener.f().f()
        this.streamInformation = this.streamInformation.copy(
            maxTargetBitrate = maxBitrate,
            targetMaxVideoHeightResolution = maxTargetResolution,
            targetMaxFrameRate = exoAnalyticsListener.f().d(),
            targetMinVideoHeightResolution = minTargetResolution,
            toneMapping = toneMapping
        )
        // stream information update
        listener.onAuxiliaryEvent(206, this.streamInformation)

        // Listeners get the snapshot from before this update. The updated info is only kept for
        // the next notification, and a null result leaves the current value in place.
        val updatedStreamInformation = PlaybackSessionStats().getUpdatedStreamInfo(streamInformation)
        if (updatedStreamInformation != null) {
            this.streamInformation = updatedStreamInformation
        }
    }
}

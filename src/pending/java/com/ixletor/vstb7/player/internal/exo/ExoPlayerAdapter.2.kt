package com.ixletor.vstb7.player.internal.exo

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Surface
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.SeekParameters
import androidx.media3.exoplayer.image.ImageOutput
import androidx.media3.session.MediaSession
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.MediaPlaylistControllable
import com.ixletor.vstb7.player.NetworkStack
import com.ixletor.vstb7.player.PlayerAdapter
import com.ixletor.vstb7.player.getLatestWindow
import com.ixletor.vstb7.player.isPlayerInLivePlaybackMode
import com.ixletor.vstb7.player.PlaylistPreloadConfiguration
import com.ixletor.vstb7.player.info.playback.StreamInformation
import com.ixletor.vstb7.player.internal.PlaybackSessionStats
import com.ixletor.vstb7.player.internal.exo.error.toError
import com.ixletor.vstb7.player.internal.exo.playlist.ExoPlayerMediaPlaylistAdapter
import com.ixletor.vstb7.player.internal.exo.util.getDroppedToKeyframeCount
import com.ixletor.vstb7.player.internal.exo.util.getVideoFrameProcessingOffsetAverage
import com.ixletor.vstb7.player.internal.exo.util.toExoSeekParameters
import com.ixletor.vstb7.player.internal.exo.util.toExoTrackType
import com.ixletor.vstb7.player.model.DRMScheme
import com.ixletor.vstb7.player.model.DecoderConfiguration
import com.ixletor.vstb7.player.model.MediaType
import com.ixletor.vstb7.player.model.PlaybackProperties
import com.ixletor.vstb7.player.model.SeekPreference
import com.ixletor.vstb7.player.model.TrackVariantInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import o5.d0_2
import o5.j0_2
import o5.o0_2
import o5.z0_2
import q6.r_2
import v6.n_2
import w6.i_2
import z5.h4_2
import z5.i4_2

class ExoPlayerAdapter(
    looper: Looper? = null,
    contentURL: String,
    mediaType: MediaType,
    licenseURL: String,
    drmScheme: DRMScheme,
    playbackURL: String = contentURL,
    internal val appContext: Context,
    userAgent: String? = null,
    playbackProperties: PlaybackProperties,
    listener: PlayerAdapter.Listener,
    networkStack: NetworkStack,
    mediaMetadata: j0_2,
    preferredAudioLanguages: Array<String>,
    preferredTextLanguages: Array<String>,
    preferredAudioLabel: String? = null,
    preferredTextLabel: String? = null,
    seekPreference: SeekPreference? = null,
    renderingView: View? = null,
    renderingSurface: Surface? = null,
    requestHeaders: Map<String, String>? = null,
    autoPlay: Boolean,
    exoPlayerMediaPlaylistAdapter: ExoPlayerMediaPlaylistAdapter,
    decoderConfiguration: DecoderConfiguration,
    logger: Logger = defaultAdapterLogger,
    excludeMediaSession: Boolean,
    preloadConfiguration: PlaylistPreloadConfiguration? = null
) : PlayerAdapter, MediaPlaylistControllable {

    private val contentURL: String
    private val drmScheme: DRMScheme
    private var exoPlayer: ExoPlayer? = null

    // ExoPlayer MediaSource factory
    internal lateinit var exoMediaSourceFactory: r_2

    private val excludeMediaSession: Boolean
    private lateinit var preferredSeekParameters: SeekParameters
    private var isPlaybackPaused: Boolean = false
    private var latestWindow: z0_2.d_2? = null
    private var isPlayerInErrorRecoveryFlow = false
    private var playerRecoveryErrorCount: Int = 0
    private val adapterLogger: Logger
    // Generated bandwidth format and Sessions duration for a particular generated format
    private var bitrateSwitches: MutableList<Pair<Long, Long>>
    // Track each playback recovery attempt in order that they occur
    private val playerRecoveryAttempts: MutableMap<Int, PlaybackRecoveryAttempt>
    private val listener: PlayerAdapter.Listener
    private var playerRecoveryError: Error? = null
    // Current position of the player playback
    private var contentPosition: Long = 0
    // Variables to hold the latest known values for calculating playback statistics
    private var currentBitrateStartTimestampMs: Long = 0
    private val exoPlayerMediaPlaylistAdapter: ExoPlayerMediaPlaylistAdapter
    private var currentBitrate: Long = 0
    private var streamInformation: StreamInformation
    private val adaptedPlayerScope: CoroutineScope
    private var sessionStartupMs: Long = 0
    private val bandwidthMeter: i_2
    private val exoAnalyticsListener: i4_2

    private val imageOutput: ImageOutput
    private var exoRenderingFrame: FrameLayout? = null
    private var exoRenderingView: View? = null
    private var exoRenderingSurface: Surface? = null
    private val exoPlayerListener: ExoPlayerListener
    private val exoPlayerComponentListener: ExoPlayerComponentListener
    private val exoUIHandler: Handler

    // Thumbnail player fields
    private var thumbnailPlayer: ExoPlayer? = null
    private var thumbnailHandler: ((Bitmap) -> Unit)? = null

    fun getPlaybackStats() = exoAnalyticsListener.g()

    override fun getThumbnail(positionMs: Long, thumbnailHandler: (Bitmap) -> Unit) {
        // Each request replaces the handler, so only the latest caller receives bitmaps. If no
        // thumbnail player was built, nothing is requested.
        this.thumbnailHandler = thumbnailHandler
        adapterLogger.trace { "Thumbnail bitmap requested at $positionMs" }
        thumbnailPlayer?.h(positionMs)
    }

    internal fun handleExoPlayerError(exception: ExoPlaybackException) {
        val error = exception.toError(appContext)

        // Attempts are keyed from 0 by the count before it is incremented, so the new attempt's
        // key is the current count and the previous attempt sits at count - 1. The order of
        // storing, closing the previous attempt and incrementing must stay as it is.
        if (continueRecovery(exception, error)) {

            //Starting a new recovery attempt
            playerRecoveryAttempts[playerRecoveryErrorCount] = PlaybackRecoveryAttempt()

            // End previous attempt to calculate its duration
            if (playerRecoveryErrorCount > 0) {
                // A previous attempt ends only when a new one starts. Its end time is the start of
                // the next recovery.
                val previousAttemptDuration = playerRecoveryAttempts[playerRecoveryErrorCount - 1]
                previousAttemptDuration?.setEndTimeMs(SystemClock.elapsedRealtime())
            }
            playerRecoveryErrorCount++
            playerRecoveryError = error
            playbackRecoveryStarted()
        } else {
            // Errors that are not recovered are passed on here and no attempt is recorded.
            maybeThrowError(error)
        }
    }

    internal fun handleMediaItemTransition(mediaItem: d0_2?, reason: Int) {
        exoPlayerMediaPlaylistAdapter.handleMediaItemTransition(mediaItem, reason)
    }

    internal fun handlePlaybackStatsReady(playbackStats: h4_2) {
        val totalPlaybackTimeMs = playbackStats.c().toDouble()
        // Used as the hour base for rebuffer frequency. For example, 3 rebuffers over 1,800,000 ms
        // (0.5 h) gives 6 per hour.
        val totalPlaybackTimeHour = totalPlaybackTimeMs / 3600000 // Mills in One Hour
        currentBitrate = bandwidthMeter.f()
        val endBitrateMs = SystemClock.elapsedRealtime()
        // The last segment runs from currentBitrateStartTimestampMs to now and is tagged with the
        // bitrate the bandwidth meter reports at this moment.
        val bitrateSwitch = Pair(currentBitrate, endBitrateMs - currentBitrateStartTimestampMs)
        bitrateSwitches.add(bitrateSwitch)

        // time-weighted Average Bitrate
        var timeWeightedAverageBitrate = 0.0
        // Each segment's bitrate is weighted by its share of total playback time. For example,
        // 2,000,000 bps for 60,000 ms plus 4,000,000 bps for 30,000 ms, over 90,000 ms, gives 2/3
        // × 2,000,000 + 1/3 × 4,000,000 ≈ 2,666,667 bps. If total playback time is zero, these
        // Double divisions yield NaN or infinity instead of throwing.
        for (switch in bitrateSwitches) {
            val ratio = switch.second.toDouble() / totalPlaybackTimeMs
            timeWeightedAverageBitrate += ratio * switch.first.toDouble()
        }

        // Rebuffering total frequency
        var rebufferFrequency = 0.0
        // Total duration of rebuffering
        var rebufferDuration = 0.0

        // Rebuffer frequency is available only when actual rebuffering happens
        if (playbackStats.n > 0) {
            // The ratio of the duration buffering to the total time during which playback was experienced.
            rebufferDuration = playbackStats.d() / totalPlaybackTimeMs
            // The total number of rebuffer events per total playback time in hours.
            rebufferFrequency = playbackStats.n.toDouble() / totalPlaybackTimeHour
        }

        val streamInfo = streamInformation.copy(
            sessionStartupTimeMs = sessionStartupMs,
            averageBandwidthBps = timeWeightedAverageBitrate,
            bufferingFrequency = rebufferFrequency,
            bufferingRatio = rebufferDuration,
            totalBufferingTimeMs = exoAnalyticsListener.f().d(),
            bufferingEvents = exoAnalyticsListener.f().n,
            latency = exoPlayer?.getVideoFrameProcessingOffsetAverage() ?: -1L,
            droppedVideoFrames = exoPlayer?.getDroppedToKeyframeCount() ?: -1,
            averageVideoBitrateBps = exoAnalyticsListener.f().b(),
            averageAudioBitrateBps = exoAnalyticsListener.f().c(),
            playbackFailures = exoAnalyticsListener.f().e(),
            meanBandwidthBps = exoAnalyticsListener.f().f()
        )

        // The listener gets the new snapshot before the field is updated.
        listener.onAuxiliaryEvent(206, streamInfo)
        // This receives streamInformation before it is replaced on the next line, so the previous
        // snapshot is what gets passed.
        PlaybackSessionStats().getUpdatedStreamInfo(streamInformation)
        streamInformation = streamInfo
    }

    internal fun setLatestWindow(latestWindow: z0_2.d_2?) {
        this.latestWindow = latestWindow
    }

    internal fun handleExoPlayerError(exception: o0_2) {
        // A DRM session manager is assumed only for Widevine. Any other scheme maps the error as
        // if there were none.
        val hasDrmSessionManager = drmScheme == DRMScheme.WIDEVINE
        val error = exception.toError(appContext, hasDrmSessionManager)

        if (continueRecovery(exception, error)) {

            //Starting a new recovery attempt
            playerRecoveryAttempts[playerRecoveryErrorCount] = PlaybackRecoveryAttempt()

            // End previously started attempt to calculate its duration
            if (playerRecoveryErrorCount > 0) {
                // This follows the same key rule as the ExoPlaybackException overload: the new
                // attempt goes under the current count, then the previous attempt is closed.
                playerRecoveryAttempts[playerRecoveryErrorCount - 1]?.setEndTimeMs(SystemClock.elapsedRealtime())
            }
            playerRecoveryErrorCount++
            playerRecoveryError = error
            playbackRecoveryStarted()
        } else {
            maybeThrowError(error)
        }
    }

    private fun buildThumbnailPlayer() {
        val builder = ExoPlayer.Builder(appContext)
        val trackSelector = n_2(appContext)
        trackSelector.m(trackSelector.H().W0(true).G())
        thumbnailPlayer = builder.L(trackSelector).m()
    }

    /**
     * check to see it is safe to even do a live stream monitoring
     */
    private fun checkLiveStreamMonitoringPreconditions(): Boolean =
        playbackProperties.monitorLiveStream && isLive && exoPlayer?.T0() == true

    /**
     * After doing basic sanity check and we are still in recovery mode .. its better to
     * check as to if we have a playing state and have a different position ... which should
     * count as a legit recovery state
     */
    private fun checkPlaybackRecovery(playerCurrentPosition: Long) {
        // Recovery counts as finished only when the position has moved since the last known value
        // and the player is in the ready state. A ready state at an unchanged position keeps the
        // recovery flow open.
        val isContentPositionChanged = contentPosition != playerCurrentPosition

        if (isPlayerInErrorRecoveryFlow && isContentPositionChanged) {
            exoPlayer?.let { exoPlayer ->
                // 3 is the ready playback state
                if (exoPlayer.playbackState == 3) {
                    playbackRecoveryEnded(true)
                }
            }
        }
    }

    private fun clearTrackSelectionOverrides(type: TrackVariantInfo.Type) {
        // Only overrides for the given track type are cleared, and nothing happens without a
        // player.
        exoPlayer?.let {
            it.r(
                it.U()
                    .I()
                    .d0(false)
                    .I(type.toExoTrackType())
                    .G()
            )
        }
    }

    private fun createMediaSession(exoPlayer: ExoPlayer) {
        // When excluded, no session is created and media session playback actions are never
        // configured.
        if (excludeMediaSession) {
            val message = "MediaSession instance is not created based on player's configuration"
            adapterLogger.trace { message }
            return
        }
        // The null check runs inside the coroutine, so the session is built at most once per
        // adapter even if this is called again.
        adaptedPlayerScope.launch {
            if (mediaSession == null) {
                // The timestamp in the id keeps sessions from separate adapter instances distinct.
                val mediaSessionId = "EXO_ADAPTER_MEDIA_SESSION:${System.currentTimeMillis()}"
                mediaSession = MediaSession
                    .Builder(appContext, exoPlayer)
                    .setId(mediaSessionId)
                    .setCallback(MediaSessionCallback(this@ExoPlayerAdapter))
                    .e()
                exoPlayerListener.setSupportMediaSessionPlaybackActions(
                    playbackProperties.mediaSessionPlaybackActions.isNotEmpty()
                )
            }
        }
    }

    private fun disposeRenderingView() {
        // All rendering teardown runs as one task on exoUIHandler. The view is detached from the
        // frame and its surface callbacks are removed before the references are cleared.
        exoUIHandler.post {
            exoRenderingFrame?.removeView(exoRenderingView)
            exoRenderingView?.let { rendering ->
                if (rendering is SurfaceView) {
                    rendering.holder.removeCallback(exoPlayerComponentListener)
                } else if (rendering is TextureView) {
                    rendering.surfaceTextureListener = null
                }
                exoRenderingView = null
            }
            // The surface is cleared from the player before the reference is dropped. With no
            // player, only the reference is cleared.
            exoRenderingSurface?.let { surface ->
                exoPlayer?.D(surface)
                exoRenderingSurface = null
            }
            exoRenderingFrame = null
        }
    }

    // -9223372036854775807L marks an unset time
    private fun getCurrentTimeInEpoch(): Long = exoPlayer?.run {
        val currentWindow = z0_2.d_2()
        val mediaItemIndex = v0()
        val timeline = R().r(mediaItemIndex, currentWindow)
        // In live or restart mode the result is the window's time minus the live offset, or the
        // window time alone when the offset is unset. For example, 1,000,000 − 30,000 = 970,000.
        // Outside those modes, or with no player, the unset marker is returned.
        val localTime = if (isInLiveOrRestartMode()) {
            val liveOffsetMs = a0()
            if (liveOffsetMs != -9223372036854775807L) {
                timeline.b() - liveOffsetMs
            } else {
                timeline.b()
            }
        } else -9223372036854775807L
        localTime
    } ?: -9223372036854775807L

    /**
     * Restores the live position when a paused live playback resumes.
     */
    private fun handleLiveResume(exoPlayer: ExoPlayer) {
        // The first call only records the window. Later calls act only while paused: the live
        // position is restored if the player is in live playback mode, the window is refreshed,
        // and the paused flag is cleared.
        latestWindow?.let { timelineWindow ->
            if (isPlaybackPaused) {
                val playerInLivePlaybackMode = exoPlayer.isPlayerInLivePlaybackMode(timelineWindow)
                if (playerInLivePlaybackMode) {
                    restoreLivePositionIfRequired(timelineWindow)
                }
                latestWindow = exoPlayer.getLatestWindow()
                isPlaybackPaused = false
            }
        } ?: run {
            latestWindow = exoPlayer.getLatestWindow()
        }
    }

    private fun handleSeekPreference(seekPreference: SeekPreference?, exoPlayer: ExoPlayer) {
        // A null preference stores and applies SeekParameters.c. The stored value is kept for
        // later use.
        seekPreference?.let { preference ->
            preferredSeekParameters = preference.toExoSeekParameters()
            exoPlayer.setSeekParameters(preferredSeekParameters)
            adapterLogger.trace { "Using provided SeekPreference" }
        } ?: run {
            preferredSeekParameters = SeekParameters.c
            exoPlayer.setSeekParameters(preferredSeekParameters)
            adapterLogger.trace { "Using Default SeekPreference i.e. seek to exact position" }
        }
    }

    /**
     * This is false when there is no player.
     */
    private fun isInLiveOrRestartMode() = exoPlayer?.let { it.g1() && it.T0() } ?: false

    private fun logAdTypeInfo() {
        exoPlayer?.let { player ->
            if (player.duration != -9223372036854775807L) {
                val adGroupIndex = player.O()
                val adGroupTimeUs = player.R().j(player.e0(), z0_2.b_2()).g(adGroupIndex)
                val adType = when (adGroupTimeUs) {
                    // Long.MIN_VALUE marks the end of the source
                    Long.MIN_VALUE -> "POST-ROLL"
                    // An ad group at time 0 plays before content.
                    0L -> "PRE-ROLL"
                    else -> "MID-ROLL"
                }
                val adBreakIndex = player.l0()
                val adDuration = player.duration
                adapterLogger.trace { "Currently playing $adType ad at ad break index $adBreakIndex in ad break with index $adGroupIndex with duration $adDuration" }
            }
        }
    }
    /**
     * Check thumbnail is supported by the current playback session
     */
    private fun maybeBuildAndPrepareThumbnailPlayer() {
        exoPlayer?.let { player ->
            player.P0()?.let { tracks ->
                if (tracks is c6.c_2 && !tracks.d) {
                    tracks.d(0).let { group ->
                        for (adaptationSet in group.c) {
                            // 4 is the image track type
                            if (adaptationSet.b == 4 && thumbnailPlayer == null) {
                                buildThumbnailPlayer()
                                val mediaItem = d0_2.d(contentURL)
                                thumbnailPlayer?.H0(mediaItem)
                                thumbnailPlayer?.setImageOutput(imageOutput)
                                thumbnailPlayer?.b()
                            }
                        }
                    }
                }
            }
        }
    }
}

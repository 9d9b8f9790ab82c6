package com.ixletor.vstb7.player.internal.exo

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.Surface
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.SubtitleView

import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.MediaPlaylistControllable
import com.ixletor.vstb7.player.PlayerAdapter
import com.ixletor.vstb7.player.R
import com.ixletor.vstb7.player.info.playback.PlaybackRecoveryStatus
import com.ixletor.vstb7.player.info.playback.StreamInformation
import com.ixletor.vstb7.player.internal.exo.ima.ExoPlayerIMAAdapter
import com.ixletor.vstb7.player.internal.exo.live.BehindLiveWindowPositionMonitor
import com.ixletor.vstb7.player.internal.exo.playlist.ExoPlayerMediaPlaylistAdapter
import com.ixletor.vstb7.player.internal.exo.text.ExoCaptionSettingsSelector
import com.ixletor.vstb7.player.playbackError

import e6.h_2

import java.lang.ref.WeakReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import o5.c_2

import q6.d0_2
import w6.i_2

class ExoPlayerAdapter : PlayerAdapter, MediaPlaylistControllable {

    private val appContext: Context
    private val adaptedPlayerScope: CoroutineScope
    private val exoPlayerMediaPlaylistAdapter: ExoPlayerMediaPlaylistAdapter

    private val listener: PlayerAdapter.Listener
    private val exoPlayerListener: ExoPlayerListener
    private val exoPlayerComponentListener: ExoPlayerComponentListener

    internal var exoPlayer: ExoPlayer? = null
    private var exoRenderingFrameParent: FrameLayout? = null
    private var exoRenderingFrame: FrameLayout? = null
    private var exoSubtitleView: SubtitleView? = null
    private var exoRenderingFrameLayoutParams: ViewGroup.LayoutParams? = null
    private var aspectRatioFrameLayout: AspectRatioFrameLayout? = null
    private var exoRenderingView: View? = null
    private val renderingView: View?
    private var exoRenderingSurface: Surface? = null
    private val renderingSurface: Surface?
    private var exoCaptionSettingsSelector: ExoCaptionSettingsSelector
    private var isPlayerInErrorRecoveryFlow = false

    private var behindLiveWindowPositionMonitor: BehindLiveWindowPositionMonitor? = null

    internal val adapterLogger: Logger
    private var streamInformation: StreamInformation
    private var sessionLoadStartTimestampMs: Long = 0
    private var sessionStartupMs: Long = 0
    // Calculate the current bitrate during the playback. This variable is set at the start of the playback
    private var currentBitrate: Long = 0
    // Calculate the current bitrate during the playback. This variable is holding the time when bitrate is obtained
    private var currentBitrateStartTimestampMs: Long = 0
    private val bandwidthMeter: i_2
    private var adsViewProvider: c_2? = null
    private val exoUIHandler: Handler
    private var mediaSource: d0_2? = null
    private var drmSessionManager: h_2? = null
    private var drmPrepared: Boolean = false
    private var isLiveStream: Boolean = false
    private var isHandlingPlaylist = false

    private var playerRecoveryErrorCount: Int = 0
    private val playerRecoveryAttempts: Map<Int, PlaybackRecoveryAttempt>
    private var playerRecoveryError: Error? = null

    private var exoPlayerIMAAdapter: ExoPlayerIMAAdapter? = null

    private fun notifyRendererStarted() {
        val player = this.exoPlayer
        if (player != null && player.isPlaying) {
            isLiveStream = player.g1()
            val elapsedRealtime = SystemClock.elapsedRealtime()
            // Startup time is only measured once, on the first render of the session
            if (sessionStartupMs == -1L) {
                sessionStartupMs = elapsedRealtime - sessionLoadStartTimestampMs
                streamInformation = streamInformation.copy(sessionStartupMs = sessionStartupMs)
                notifyCurrentStreamInformation()
            }
            // The bitrate is sampled again on every render start, paired with the timestamp below.
            currentBitrate = bandwidthMeter.f()
            currentBitrateStartTimestampMs = elapsedRealtime
            // The monitor is created at most once; later render starts keep the existing instance.
            if (checkLiveStreamMonitoringPreconditions() && behindLiveWindowPositionMonitor == null) {
                behindLiveWindowPositionMonitor = BehindLiveWindowPositionMonitor(
                    playbackProperties.liveStreamMonitorConfiguration,
                    WeakReference(player)
                )
            } else {
                adapterLogger.trace { "Live monitor not applicable" }
            }
            listener.onEvent(103)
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

        if (playerRecoveryErrorCount > 0) {
            // The latest attempt is stored under errorCount - 1; the check above avoids looking up
            // -1 when no error was counted.
            playerRecoveryAttempts[playerRecoveryErrorCount - 1]?.apply {
                endTimeMs = SystemClock.elapsedRealtime()
            }
        }

        val recoveryError = playerRecoveryError
        // Without a recorded error, the flag and end time are updated but no status is reported.
        if (recoveryError != null) {
            val result = if (isRecovered) Result.Success(recoveryError) else Result.Failure(recoveryError)
            // Durations follow attempt order, and an attempt that never got an end time counts as
            // 0; for example, attempts 0 (1000→1500 ms) and 1 (2000→unset) give [500, 0].
            val recoveryTimeList = playerRecoveryAttempts.toSortedMap().values.map { it.endTimeMs?.minus(it.startTimeMs) ?: 0L }
            val playbackRecoveryStatus = PlaybackRecoveryStatus(
                result,
                playerRecoveryErrorCount,
                playbackProperties.preferredMaxPlaybackRecoveryRetryCount,
                recoveryTimeList,
            )
            // The status above already holds this recovery's count and times, so resetting before
            // notifying does not change what the listener gets.
            resetPlayerRecoveryState()
            listener.onPlaybackRecoveryStatus(playbackRecoveryStatus)
        }
    }

    /**
     * Handles playback recovery process
     */
    private fun playbackRecoveryStarted() {
        exoPlayer?.apply {
            adapterLogger.trace { "Player recovery started" }
            // The flag is set only when a player exists; with no player the recovery flow never
            // starts.
            isPlayerInErrorRecoveryFlow = true

            // Only live streams have the stored media source passed back to the player before
            // recovery.
            if (isLive()) {
                mediaSource?.also { source ->
                    d1(source)
                }
            }

            maybeSeekAfterPlaybackRecovered()

            b()
        }
    }

    private fun prepareDrmSession() {
        // The session manager is called on the player's looper when one is returned; otherwise it
        // runs now on the calling thread.
        exoPlayer?.c1()?.also { playbackLooper ->
            Handler(playbackLooper).post {
                drmSessionManager?.b()
                adapterLogger.trace { "DRM session prepared in playback looper" }
            }
        } ?: run {
            drmSessionManager?.b()
            adapterLogger.trace { "DRM session prepared in current looper" }
        }
    }

    private fun preparePlayer() {
        // Taken before the player is created, so startup time includes creation; for example,
        // loading at 10000 ms and first render at 12500 ms gives 2500 ms.
        sessionLoadStartTimestampMs = SystemClock.elapsedRealtime()
        try {
            maybeCreatePlayer()
        } catch (e: Exception) {
            // If creation fails, only the error is reported; no media source or view is prepared.
            listener.onError(playbackError(521, "Failed to create underlying exoplayer instance: $e"))
            return
        }

        // [ExoPlayerMediaPlaylistAdapter] to bypass creating media source
        if (!isHandlingPlaylist) {
            mediaSource = buildMediaSource()
            adaptedPlayerScope.launch {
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
                        val initialStartTimeMs = playbackProperties.initialStartTimeMs
                        when {
                            // -1 means no initial start time was requested.
                            initialStartTimeMs != -1L -> {
                                Q0(it, initialStartTimeMs)
                                adapterLogger.trace {
                                    "Starting load from $initialStartTimeMs"
                                }
                            }
                            else -> d1(it)
                        }
                    }
                    B0(exoPlayerListener)
                    b()
                    G(playbackProperties.autoPlayOnLoad)
                    prepareRenderingView()
                    createMediaSession(this)
                }
            }
        } else {
            exoPlayer?.apply {
                // In playlist mode no media source is built here; the coroutine starts only if a
                // player exists.
                adaptedPlayerScope.launch {
                    exoPlayerMediaPlaylistAdapter.setPlayerContext(this@ExoPlayerAdapter)
                    B0(exoPlayerListener)
                    b()
                    prepareRenderingView()
                    createMediaSession(this@apply)
                }
            }
        }
    }

    private fun prepareRenderingView() {
        // Views are inflated and attached on the UI handler's thread, because Android views must
        // only be touched there.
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
                // Precedence: an app-supplied view first, then an app-supplied surface, and only
                // then an internal SurfaceView.
                if (renderingView != null || renderingSurface != null) {
                    renderingView?.also {
                        adapterLogger.trace {
                            "Using the view that the application supplied for rendering video"
                        }
                        exoRenderingView = renderingView
                        // A view can have only one parent, so it is detached before it is reused.
                        if (renderingView.parent != null) {
                            (exoRenderingView?.parent as ViewGroup).removeView(renderingView)
                        }
                        setVideoRenderingView(renderingView)
                    } ?: renderingSurface?.also {
                        adapterLogger.trace {
                            "Using the surface that the application supplied for rendering video"
                        }
                        exoRenderingSurface = renderingSurface
                        setVideoSurface()
                    }
                } else {
                    adapterLogger.trace { "Creating own surface for rendering video" }
                    exoRenderingView = SurfaceView(appContext)
                    (exoRenderingView as SurfaceView).holder
                        .addCallback(exoPlayerComponentListener)
                    exoRenderingView?.tag = "QPVideoRenderingSurface"
                    // Index 0 keeps the video surface below any other children of the content
                    // frame.
                    contentFrameLayout.addView(exoRenderingView, 0)
                }
                // Index 1 puts subtitles after the first child so they draw above it; the inflated
                // frame must already hold one child, or this throws.
                exoRenderingFrame?.addView(exoSubtitleView, 1)
                listener.onPlayerViewAvailable(exoRenderingFrame!!)
                adapterLogger.trace { "Playback properties: $playbackProperties" }
            }
        }
    }

    private fun releaseDrmSession() {
        // The flag is cleared at once, but the release may run later on the player's looper, so
        // the manager can still be non-null for a short time.
        drmPrepared = false
        exoPlayer?.c1()?.also { playbackLooper ->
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
}

package com.ixletor.vstb7.player.internal.exo

import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.ui.AspectRatioFrameLayout
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.AudioLanguageInfo
import com.ixletor.vstb7.player.MediaPlaylistControllable
import com.ixletor.vstb7.player.PlayerAdapter
import com.ixletor.vstb7.player.internal.exo.ima.ExoPlayerIMAAdapter
import com.ixletor.vstb7.player.internal.exo.live.BehindLiveWindowPositionMonitor
import com.ixletor.vstb7.player.internal.exo.playlist.ExoPlayerMediaPlaylistAdapter
import com.ixletor.vstb7.player.internal.exo.util.buildTrackVariantInfo
import com.ixletor.vstb7.player.internal.exo.util.toExoTrackType
import com.ixletor.vstb7.player.model.ResizeMode
import com.ixletor.vstb7.player.model.TrackVariantInfo
import com.ixletor.vstb7.player.playbackError
import com.ixletor.vstb7.util.deviceType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import o5.c1_2
import q5.a_2
import v6.n_2
import z5.w1_2

internal class ExoPlayerAdapter(
    internal val listener: PlayerAdapter.Listener
) : PlayerAdapter, MediaPlaylistControllable {

    private val exoPlayerMediaPlaylistAdapter = ExoPlayerMediaPlaylistAdapter(
            { epoch ->
                onAllItemsInPlaylistCompleted(epoch)
            }
    )
    private var aspectRatioFrameLayout: AspectRatioFrameLayout? = null
    private var exoRenderingView: View? = null
    private var exoRenderingSurface: Surface? = null
    internal var exoPlayer: ExoPlayer? = null
    internal val adapterLogger: Logger
    private val exoAnalyticsCollector: w1_2
    private val exoUIHandler = Handler(Looper.getMainLooper())
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later releases can still
     * run.
     */
    private val adaptedPlayerScope = CoroutineScope(
            Dispatchers.Main + SupervisorJob()
    )
    private val exoPlayerListener = ExoPlayerListener()
    override var mediaSession: MediaSession? = null
        private set
    private val exoPlayerComponentListener = ExoPlayerComponentListener()
    private var exoPlayerIMAAdapter: ExoPlayerIMAAdapter? = null

    private val playbackProgressNotifier: Runnable
    private var behindLiveWindowPositionMonitor: BehindLiveWindowPositionMonitor? = null
    private val currentPlayingTracks: MutableMap<TrackVariantInfo.Type, TrackVariantInfo> =
            mutableMapOf()
    private var subtitleBottomMarginPosition = 0
    private val exoTrackSelector: n_2

    private val playerRecoveryAttempts = mutableMapOf<Int, PlaybackRecoveryAttempt>()

    private fun releasePlayer() {
        // Runs later on the main dispatcher, so callers return before the release is done. With no
        // player, nothing is torn down and event 110 is not sent.
        adaptedPlayerScope.apply {
            launch {
                exoPlayer?.let {
                    // Pending progress ticks are removed before release, so none of them runs
                    // against a released player.
                    stopPlaybackProgressNotifier()
                    releaseDrmSession()
                    it.release()
                    adapterLogger.trace { "Exoplayer released" }
                    it.Y(exoPlayerListener)
                    exoAnalyticsCollector.release()
                    // Must run before exoPlayer is cleared, because unsetVideoSurface only reaches
                    // the player through that field.
                    unsetVideoSurface()
                    disposeRenderingView()
                    exoPlayer = null
                    mediaSession?.w()
                    exoPlayerIMAAdapter?.disposeAdsContext()
                    exoPlayerMediaPlaylistAdapter.dispose()
                    listener.onEvent(110)
                }
            }
        }
    }

    private var playerRecoveryError: Error? = null
    private fun resetPlayerRecoveryState() {
        // Clears the attempts and the stored error together, so a later recovery starts with no
        // history.
        playerRecoveryAttempts.clear()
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
        val availableAudioVariants = this.availableTrackVariants(TrackVariantInfo.Type.AUDIO)
        for (preferredDolbyMimeType in preferredDolbyMimeTypes) {
            var preferredDolbyTrack: TrackVariantInfo? = null
            // Scans from the end, so among variants sharing one MIME type, the last one in the
            // list wins. Example: preferences ["audio/eac3-joc", "audio/eac3"] and variants [A
            // eac3, B eac3-joc, C eac3-joc] select C. The order of preferences still decides
            // first.
            for (track in availableAudioVariants.indices.reversed()) {
                val item = availableAudioVariants[track]
                if (item.mimeType == preferredDolbyMimeType) {
                    preferredDolbyTrack = item
                    break
                }
            }
            if (preferredDolbyTrack!=null) {
                setPreferredTrackVariant(TrackVariantInfo.Type.AUDIO, preferredDolbyTrack)
                return
            }
        }

        // Reached with an empty preference array or when no variant matches. The audio selection
        // is left unchanged.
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
            // Does nothing until a frame layout has been set.
            aspectRatioFrameLayout?.also {
                it.setResizeMode(exoPlayerAdapter.toExoResizeMode(resizeMode))
            }
        }
    }

    private fun setTrackSelectionOverride(
            trackType: TrackVariantInfo.Type,
            preferredTrackVariant: TrackVariantInfo
    ) {
        exoPlayer?.apply {

            // Decide which fields of the requested variant can be matched against the available formats.
            val hasCodecs = !preferredTrackVariant.codecs.isBlank() && preferredTrackVariant.codecs != TrackVariantInfo.UNKNOWN.codecs
            val hasMimeType = preferredTrackVariant.mimeType != TrackVariantInfo.UNKNOWN.mimeType

            exoTrackSelector.o()?.also { trackSelectorMappedTrackInfo  ->
                val preferredExoTrackType = trackType.toExoTrackType()
                for (rendererIndex in 0 until trackSelectorMappedTrackInfo.d()) {
                    val exoTrackType = trackSelectorMappedTrackInfo.e(rendererIndex)
                    if (preferredExoTrackType == exoTrackType) {
                        var hasMatchedTrackFormat = false
                        val trackGroups = trackSelectorMappedTrackInfo.f(rendererIndex)
                        for (index in 0 until trackGroups.a) {
                            val trackGroup = trackGroups.b(index)
                            for (trackIdx in 0 until trackGroup.a) {
                                val currFormat = trackGroup.c(trackIdx)
                                val rendererSupportResult = trackSelectorMappedTrackInfo.g(rendererIndex , index, trackIdx)

                                // Check whether (1) renderer support is FORMAT_HANDLED (2) id and (3) mimeType or codecs are satisfied
                                if (rendererSupportResult == 4 &&
                                        preferredTrackVariant.id == currFormat.a &&
                                        (
                                                // Comparing mimeType below
                                                (hasMimeType && preferredTrackVariant.mimeType == currFormat.o) ||
                                                        // Comparing codecs below as fallback
                                                        (hasCodecs && preferredTrackVariant.codecs == currFormat.k)
                                                )
                                ) {

                                    adapterLogger.info { "Setting Track Selection Override : ${currFormat.a} and mimeType : ${currFormat.o}" }
                                    hasMatchedTrackFormat = true

                                    trackGroups.b(index).let {
                                        val trackIndex = it.d(currFormat)
                                        r(
                                                U()
                                                        .I()
                                                        .T(c1_2(it, trackIndex))
                                                        .G()
                                        )
                                        // Only a matched format updates currentPlayingTracks, so
                                        // an unmatched request leaves the previous entry for this
                                        // type in place.
                                        currentPlayingTracks[trackType] =
                                                buildTrackVariantInfo(trackType, it.c(trackIndex))
                                    }
                                    // Stops at the first matching format in this renderer. The
                                    // check below then leaves the group loop too.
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
        when (aView) {
            is SurfaceHolder -> {
                setVideoSurfaceHolder()
            }

            is SurfaceView -> {
                // An invalid surface is attached later, through the callback registered below. A
                // valid one is attached right away and the callback is still kept.
                if (aView.holder.surface.isValid) {
                    setVideoSurfaceView()
                }
                aView.holder.addCallback(exoPlayerComponentListener)
            }
            is TextureView -> {
                // Same pattern as SurfaceView: attach now if available, otherwise wait for the
                // listener.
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
        // Index 0 places the rendering view behind any other children of the frame layout.
        aspectRatioFrameLayout?.addView(exoRenderingView, 0)
    }

    private fun setVideoSurface() {
        exoRenderingSurface?.let {
            adapterLogger.info { "surface = $it" }
            exoPlayer?.run {
                // 27: set video surface command
                if (S0(27)) {
                    n(it)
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
                if (S0(27)) {
                    M0(it as SurfaceHolder)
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

    private fun shouldOverrideCues(cues: List<a_2>): Boolean {
        val isVTTSubtitle = activeTrackVariant(TrackVariantInfo.Type.TEXT).mimeType == "text/vtt"
        // With a margin of zero or more, every cue list is overridden, whatever the subtitle
        // format.
        return if (subtitleBottomMarginPosition < 0) {
            // With a negative margin, only VTT cues whose leading cues have an unset line (-1) are overridden
            if (isVTTSubtitle && cues.takeWhile { cue -> cue.e == -1f }.isNotEmpty()) {
                return true
            }
            false
        } else {
            true
        }
    }

    // E-AC3 and E-AC3 JOC audio variants are overridden on every device type except Android TV.
    private fun shouldOverrideTrackVariant(audioTrackVariantMimeType: String): Boolean {
        // Example: "audio/eac3" returns true on a phone and false on "androidtv". Any other MIME
        // type always returns false.
        return (audioTrackVariantMimeType == "audio/eac3-joc" || audioTrackVariantMimeType== "audio/eac3" )&& deviceType != "androidtv"
    }

    // Checks the live window position at most once per configured monitoring interval.
    private fun startMonitoringBehindLiveWindowPlayerPosition() {
        behindLiveWindowPositionMonitor?.let {
            val nowinMillis = SystemClock.elapsedRealtime()
            val millisToWait =
                    playbackProperties.liveStreamMonitorConfiguration.monitoringTimeIntervalMs
            // Throttle using elapsedRealtime, which is not moved by wall-clock changes. Example:
            // with a 5000 ms interval and a last stamp of 10000, a call at 14000 does nothing,
            // while a call at 15000 runs the check and moves the stamp to 15000.
            if ((nowinMillis - it.monitoringStartTimeStampMs) >= millisToWait) {
                it.monitoringStartTimeStampMs = nowinMillis
                it.checkMonitoringConditionsAndRestoreLiveWindowPositionIfRequired()
            }
        }
    }


    @Synchronized
    private fun startPlaybackProgressNotifier() {
        // Removes any pending post first, so repeated starts keep at most one queued notifier
        // instead of stacking them.
        stopPlaybackProgressNotifier()
        exoUIHandler.post(playbackProgressNotifier)
    }

    /**
     * @param timerMs bufferTimeout
     */
    private fun startWatchingBufferTimeout(timerMs: Long) {
        // The 1000 ms tick does nothing. Only onFinish, after timerMs, matters.
        bufferTimeoutWatch = object : CountDownTimer(timerMs, 1000) {

            // Wall-clock start, used only to log the elapsed time when the timer finishes.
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
        exoUIHandler.removeCallbacks(playbackProgressNotifier)
    }

    /**
     * Cancels the buffer timeout watch when a preferred buffer timeout is configured.
     */
    private fun stopWatchingBufferTimeout() {
        // The watch is cancelled only when a preferred buffer timeout is configured. Without one,
        // this call does nothing.
        playbackProperties.preferredBufferTimeoutMs?.also {
            val timerInMs = it.toLong()
            adapterLogger.trace {
                "Cancel TimerBuffering on Buffering State"
            }
            bufferTimeoutWatch?.cancel()
        }
    }

    private fun toExoResizeMode(resizeMode: ResizeMode): Int {
        return when (resizeMode) {
            ResizeMode.FILL -> AspectRatioFrameLayout.RESIZE_MODE_FILL
            ResizeMode.ZOOM -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            else -> AspectRatioFrameLayout.RESIZE_MODE_FIT
        }
    }

    private fun toPlayerResizeMode(exoResizeMode: Int): ResizeMode {
        return when (exoResizeMode) {
            AspectRatioFrameLayout.RESIZE_MODE_FIT -> ResizeMode.FIT
            AspectRatioFrameLayout.RESIZE_MODE_FILL -> ResizeMode.FILL
            AspectRatioFrameLayout.RESIZE_MODE_ZOOM -> ResizeMode.ZOOM
            else -> ResizeMode.FIT
        }
    }


    private fun unsetVideoSurface() {
        // Does nothing when no surface is held. The field is cleared even when the player is null
        // or the command is unavailable.
        exoRenderingSurface?.let {
            adapterLogger.info { "surface = $it" }
            exoPlayer?.also { player ->
                if (player.S0(27)) {
                    player.n(null)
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


}

package com.ixletor.vstb7.player.internal.exo

import android.os.SystemClock
import android.widget.FrameLayout
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.text.Cue
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.SubtitleView
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.MediaPlaylistControllable
import com.ixletor.vstb7.player.MediaPlaylistItem
import com.ixletor.vstb7.player.PlayerAdapter
import com.ixletor.vstb7.player.info.playback.StreamInformation
import com.ixletor.vstb7.player.info.playback.VideoResolution
import com.ixletor.vstb7.player.internal.exo.ima.ExoPlayerIMAAdapter
import com.ixletor.vstb7.player.internal.exo.playlist.ExoPlayerMediaPlaylistAdapter
import com.ixletor.vstb7.player.model.DecoderConfiguration
import com.ixletor.vstb7.player.model.SeekPreference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Suppress("unused")
class ExoPlayerAdapter : PlayerAdapter, MediaPlaylistControllable {

    /**
     * Must be assigned before any handler runs; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var listener: PlayerAdapter.Listener
    private lateinit var exoPlayerMediaPlaylistAdapter: ExoPlayerMediaPlaylistAdapter
    private lateinit var decoderConfiguration: DecoderConfiguration

    internal var exoPlayer: ExoPlayer? = null
    private var exoSubtitleView: SubtitleView? = null

    override var adPlayerViews: List<FrameLayout>? = null

    private var exoPlayerIMAAdapter: ExoPlayerIMAAdapter? = null
    @Volatile
    private var isPlayingAd = false

    /**
     * When seek is requested while ad is playing, the seek is queued and executed after returning to main content
     */
    private var deferredSeekPositionMs: Long = 0

    private var isLiveStream = false

    /**
     * Is set to true, when a seek is initiated and set to false once the first frame has been rendered after a seek,
     * when stream is paused post seek, then we use this flag to determine, whether to show the Paused or Playing state
     */
    private var isSeekPending = false
    internal var isPlaybackPaused = false
    private var isPlayerInErrorRecoveryFlow = false

    /**
     * incrementally seek back/forward by some duration per interval
     */
    private var isIncrementalSeekBack = false
    private var isIncrementalSeekForward = false

    /** Side loaded DRM Configuration can only be loaded when the player reaches the "Ready" state.
     *  Keeping a flag to ensure that the DRM session is prepared only once across multiple player states
     */
    private var drmPrepared = false
    private var isPreferredMimeTypeSetOnPlaybackStart = false
    private var currentBitrate = 0L
    private var currentBitrateStartTimestampMs = 0L
    internal lateinit var adapterLogger: Logger
    private lateinit var streamInformation: StreamInformation
    private lateinit var adaptedPlayerScope: CoroutineScope
    internal var isAppInForeground = false

    /**
     * Each entry is (bitrate, milliseconds spent at that bitrate).
     */
    private lateinit var bitrateSwitches: MutableList<Pair<Long, Long>>


    internal fun handleExoPlaybackStateChanged(playbackState: Int) {
        adapterLogger.trace { "handleExoPlaybackStateChanged() called with: playbackState = $playbackState" }
        when (playbackState) {
            Player.STATE_READY -> {
                // The flag is set before preparing, so a later ready state never prepares the DRM
                // session again, even if this attempt fails.
                if (!drmPrepared) {
                    drmPrepared = true
                    prepareDrmSession()
                }
                exoPlayer?.R0()?.let { videoSize ->
                    streamInformation = streamInformation.copy(
                        videoResolution = VideoResolution(videoSize.v, videoSize.w)
                    )
                }
                maybeBuildAndPrepareThumbnailPlayer()
                listener.onEvent(102)      // Stream is ready for playback
                //If a seek is pending and we end up in STATE_READY, then that means the first frame has been
                //rendered and hence we notify seek_to_next_frame_ready
                if (isSeekPending) {
                    // Cleared before notifying so that 109 is reported only once per seek.
                    isSeekPending = false
                    listener.onEvent(109)
                }
                notifyRendererStarted()
            }

            Player.STATE_BUFFERING -> {
                listener.onEvent(106)      // Buffering started
                getPlaybackProperties().preferredBufferTimeoutMs?.let {
                    startWatchingBufferTimeout(it.toLong())
                }
            }

            Player.STATE_ENDED -> {
                listener.onEvent(105)      // Playback ended
            }

            Player.STATE_IDLE -> {
                // Idle reached while recovering from an error is swallowed so listeners do not see
                // the player as stopped.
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
        // A zero current bitrate means no bitrate period is open, so nothing is recorded and the
        // new value is not stored either.
        if (currentBitrate == 0L) {
            return
        }
        val currentTimestamp = SystemClock.elapsedRealtime()
        // Closes the period of the previous bitrate, e.g. 2_000_000 started at 10_000 ms and a
        // change at 14_500 ms records Pair(2_000_000, 4_500).
        val durationMs = currentTimestamp - currentBitrateStartTimestampMs
        val bitrateSwitch = Pair(currentBitrate, durationMs)
        bitrateSwitches.add(bitrateSwitch)
        currentBitrate = bitrate
        currentBitrateStartTimestampMs = currentTimestamp
    }

    override fun hasNextMediaPlaylistItem() = exoPlayerMediaPlaylistAdapter.hasNextMediaPlaylistItem()

    override fun hasPreviousMediaPlaylistItem() = exoPlayerMediaPlaylistAdapter.hasPreviousMediaPlaylistItem()

    override fun isLive() = isLiveStream

    override fun isPlaying(): Boolean {
        // A player that is not set up reports not playing.
        return exoPlayer?.isPlaying ?: false
    }

    override fun isPlayingAd() = isPlayingAd

    override fun isPlayingAudioStream(): Boolean {
        exoPlayer?.let { player ->
            if (player.isCommandAvailable(Player.COMMAND_GET_TRACKS)) {
                val currentTracks = player.currentTracks
                // Any video track disqualifies the stream; only a selected, supported audio track
                // with no video counts as audio-only.
                if (currentTracks.a(C.TRACK_TYPE_VIDEO)) return false
                for (trackGroup in currentTracks.c()) {
                    val trackType = trackGroup.f()
                    if (C.TRACK_TYPE_AUDIO == trackType) {
                        val isTrackSupported = trackGroup.h()
                        if (trackGroup.i() && isTrackSupported) return true
                    }
                }
            }
        }
        return false
    }

    override fun load() {
        preparePlayer()
    }

    override fun moveMediaPlaylistItem(currentIndex: Int, newIndex: Int) {
        exoPlayerMediaPlaylistAdapter.moveMediaPlaylistItem(currentIndex, newIndex)
    }

    internal fun onCues(cues: List<Cue>) {
        adapterLogger.trace { "onCues() called with: adapter=$this" }
        // If any cue has text, every cue in the list is rebuilt, including bitmap-only ones.
        if (shouldOverrideCues(cues)) {
            //Rebuild the cues with line and position unset so the subtitle view applies its default placement
            val newCues = mutableListOf<Cue>()
            cues.forEach { cue ->
                val newCueBuilder = Cue.Builder().h(-Float.MAX_VALUE, cue.p)
                    .k(-Float.MAX_VALUE)
                    .g(cue.k)
                    .i(cue.g)
                    .j(cue.c)
                    .q(cue.o, cue.n)
                    .l(cue.i)
                    .m(cue.q)
                    .n(cue.j)
                    .p(cue.b)
                    .r(cue.p)
                // Bitmap and text are copied only when present, so the builder keeps its defaults
                // for absent ones.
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
            maybeSelectDolbyAudioTrackOnStart()
            isPreferredMimeTypeSetOnPlaybackStart = true
        }
    }

    override fun pause() {
        adaptedPlayerScope.launch {
            exoPlayer?.pause()
            isPlaybackPaused = true
            // The decoder is released only when paused in the background and the configuration
            // asks for it.
            if (!isAppInForeground && decoderConfiguration.releaseDecoderOnBackground) {
                maybeReleaseDecoder(releaseDecoder = true)
            }
        }
    }

    override fun play() {
        adaptedPlayerScope.launch {
            exoPlayer?.let {
                // The decoder is requested back and the live position handled before play(), so
                // playback resumes with a decoder at the right point.
                if (decoderConfiguration.releaseDecoderOnBackground) {
                    maybeReleaseDecoder(releaseDecoder = false)
                }

                handleLiveResume(it)

                it.play()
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
        exoPlayerIMAAdapter?.replaceAdTagParameters(adTagParameters)
    }

    override fun replaceMediaPlaylistItem(index: Int, mediaPlaylistItem: MediaPlaylistItem) {
        exoPlayerMediaPlaylistAdapter.replaceMediaPlaylistItem(index, mediaPlaylistItem)
    }

    override fun seek(positionMs: Long, seekPreference: SeekPreference?) {
        adaptedPlayerScope.launch {
            exoPlayer?.let { player ->
                if (player.isPlayingAd()) {
                    // Only the last seek requested during an ad is kept; its seek preference is
                    // dropped.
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
        // The direction flag is set immediately, before the coroutine runs and whether or not an
        // ad is playing.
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
        // The direction flag is set immediately, before the coroutine runs and whether or not an
        // ad is playing.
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
            if (exoPlayer != null) {
                // Seeking to the live edge is done only for live streams; for VOD it just logs a
                // warning.
                if (isLive()) {
                    exoPlayer?.w()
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

    private fun shouldOverrideCues(cues: List<Cue>): Boolean {
        // An empty list, or one with only empty or null text, keeps the original cues.
        var resultVal = false
        for (cue in cues) {
            if (cue.text != null && cue.text.isNotEmpty()) {
                resultVal = true
                break
            }
        }
        return resultVal
    }
}

/*
 * Turns ExoPlayer listener callbacks into log lines and into custom events sent through the
 * service's media session, with each event's details packed into a Bundle. Playback state drives a
 * repeating progress task. Reaching STATE_READY posts a runnable to the main-thread handler, and
 * that runnable reports progress and stream information and then reposts itself. Reaching
 * STATE_ENDED removes the runnable and hides the notification. Start always removes pending posts
 * before posting, and both start and stop are synchronized on this listener, so at most one copy
 * of the runnable is queued.
 */
package com.ixletor.vstb7.player.audio.browser.internal

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.Tracks
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.audio.browser.service.AudioBrowserService
import com.ixletor.vstb7.player.internal.toMediaItemBundle
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit

class AudioExoPlayerListener(
    val service: AudioBrowserService,
    private val exoLogger: Logger
): Player.Listener {

    /**
     * When false, onPlayWhenReadyChanged returns right after its first log line and sends no play,
     * pause or stop events.
     */
    private var supportMediaSessionPlaybackActions = true

    /**
     * Bound to the main looper, so the progress runnable runs on the main thread whichever thread
     * starts it.
     */
    private val audioUIHandler = Handler(Looper.getMainLooper())
    /**
     * A single instance is built here and reused; removeCallbacks matches by identity, so start
     * and stop must post and remove this exact object. The interval comes to 1000 ms.
     */
    private val playbackProgressNotifier = AudioProgressNotifier(audioUIHandler, TimeUnit.SECONDS.toMillis(1))


    override fun onIsLoadingChanged(isLoading: Boolean) {
        exoLogger.info {
            "Is Loading Changed? $isLoading"
        }
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        exoLogger.trace {
            "Is Playing Changed? $isPlaying"
        }
    }

    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        exoLogger.trace {
            "Media Item Transitioned for reason: $reason"
        }
        // With a null mediaItem the bundle is null and putInt is skipped, but the transition event
        // is still sent with null extras.
        val bundle = mediaItem?.toMediaItemBundle()
        bundle?.putInt("media-item-transition-reason", reason)
        service.mediaSession.sendSessionEvent("event-on-media-item-transition", bundle)
    }

    override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {
        exoLogger.trace {
            "Playback Parameters were Changed: $playbackParameters"
        }
        val bundle = Bundle().apply {
            putFloat("playback-speed", playbackParameters.speed)
            putFloat("playback-pitch", playbackParameters.pitch)
        }
        service.mediaSession.sendSessionEvent("event-on-playback-parameters-changed", bundle)
    }

    override fun onPlaybackSuppressionReasonChanged(reason: Int) {
        exoLogger.trace {
            "Playback Suppression Reason was Changed: reason $reason"
        }
        val bundle = Bundle()
        bundle.putInt("suppression-reason", reason)
        service.mediaSession.sendSessionEvent("event-suppression-reason-changed", bundle)
    }

    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        exoLogger.info { "Play When Ready was Changed? $playWhenReady, reason: $reason" }
        // Only the event sending below is gated; the change has already been logged above.
        if (!supportMediaSessionPlaybackActions) return
            when (playWhenReady) {
                true -> {
                    // Only a user request sends an event when play starts; remote, end-of-item and
                    // other reasons are only logged.
                    when (reason) {
                        Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST -> {
                            exoLogger.trace { "playback started because of user request" }
                            service.mediaSession.sendSessionEvent("event-user-request-to-play", null)
                        }
                        Player.PLAY_WHEN_READY_CHANGE_REASON_REMOTE -> exoLogger.trace { "playback started on remote device" }
                        Player.PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM -> exoLogger.trace { "end of playback" }
                        else -> exoLogger.info { "Play When Ready was Changed? $playWhenReady, reason: $reason" }

                    }
                }
                false -> {
                    when (reason) {
                        Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST -> {
                            // A user pause on a live stream with stopLivePlaybackOnPause set is
                            // reported as a stop. With either flag false, it is reported as a
                            // pause.
                            if (service.isLive && service.stopLivePlaybackOnPause) {
                                exoLogger.trace { "playback stopped because of user request" }
                                service.mediaSession.sendSessionEvent("event-user-request-to-stop", null)
                            } else {
                                exoLogger.trace { "playback paused because of user request" }
                                service.mediaSession.sendSessionEvent("event-user-request-to-pause", null)
                            }
                        }
                        Player.PLAY_WHEN_READY_CHANGE_REASON_REMOTE -> exoLogger.trace { "playback paused on remote device" }
                        Player.PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM -> exoLogger.trace { "end of playback" }
                        // Loss of audio focus and audio becoming noisy send the same pause event
                        // as a user pause, so listeners cannot tell the cause from the event name.
                        Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS -> {
                            exoLogger.error { "Playback paused because audio focus is lost" }
                            service.mediaSession.sendSessionEvent("event-user-request-to-pause", null)
                        }
                        Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_BECOMING_NOISY -> {
                            exoLogger.error { "Playback paused because of audio becoming too noisy" }
                            service.mediaSession.sendSessionEvent("event-user-request-to-pause", null)
                        }
                    }
            }

        }

    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        exoLogger.info { "Playback State was Changed to State: $playbackState" }

            // The raw state number is sent on every change, before any state-specific handling.
            val bundle = Bundle()

            bundle.putInt("exoplayer-current-state", playbackState)
            service.mediaSession.sendSessionEvent("event_playback_state_changed", bundle)

            when (playbackState) {
                // READY can be reported again, for example after buffering. Each time, the
                // notifier is restarted, the notification is shown and load info is sent again.
                // The inner bundle shadows the outer one.
                Player.STATE_READY -> {
                    notifyRendererStarted()
                    service.showPlayerNotification()

                    val bundle = Bundle().apply {
                        putBoolean("is-playing-live", service.isLive)
                        putBoolean("is-playing-audio-only-stream", service.isPlayingAudioStream)
                        putLong("playback-duration-ms", service.contentDuration)
                    }
                    service.mediaSession.sendSessionEvent("event-playback-info-on-load", bundle)
                }
                // Only ENDED stops the notifier; IDLE and BUFFERING leave it running.
                Player.STATE_ENDED -> {
                    service.hidePlayerNotification()
                    stopPlaybackProgressNotifier()
                }
            }
    }

    override fun onPlayerError(error: PlaybackException) {
        exoLogger.warn { "Player Error : $error" }
        val bundle = Bundle()
        // The exception is serialized with its own toBundle and nested under a single key.
        bundle.putBundle("playback-error", error.toBundle())
        service.mediaSession.sendSessionEvent("event-on-playback-error", bundle)
    }

    override fun onPositionDiscontinuity(
        oldPosition: Player.PositionInfo,
        newPosition: Player.PositionInfo,
        reason: Int
    ) {
        exoLogger.trace { "Position Discontinuity: oldPosition $oldPosition newPosition $newPosition reason $reason" }
        // Seeks are logged only; no session event is sent for a discontinuity.
        if (reason == Player.DISCONTINUITY_REASON_SEEK) exoLogger.trace { "seek processed" }
    }

    override fun onRepeatModeChanged(repeatMode: Int) {
        exoLogger.trace { "Repeat Mode was Changed" }
    }

    override fun onSeekBackIncrementChanged(seekBackIncrementMs: Long) {
        exoLogger.trace { "Seek Back Increment was Changed: $seekBackIncrementMs" }
    }

    override fun onSeekForwardIncrementChanged(seekForwardIncrementMs: Long) {
        exoLogger.trace { "Seek Forward Increment was Changed: $seekForwardIncrementMs" }
    }

    override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {
        exoLogger.trace { "Shuffle Mode Enabled was Changed" }
    }

    override fun onTimelineChanged(timeline: Timeline, reason: Int) {
        exoLogger.trace {
            "Timeline was Changed for reason: $reason"
        }
        // Only playlist edits signal a queue change; other timeline reasons, such as source
        // updates, send nothing.
        if (reason == Player.TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED) service.mediaSession.sendSessionEvent("event-player-queue-changed", null)
    }

    override fun onTracksChanged(tracks: Tracks) {
        exoLogger.trace { "Tracks were Changed" }
        // An empty track set sends no event.
        if (tracks.isEmpty) return
        service.mediaSession.sendSessionEvent("event-on-track-changed", null)
    }

    /**
     * Starts the periodic progress updates and reports the current progress once playback is ready.
     */
    private fun notifyRendererStarted() {
        // Removes any queued copy before posting, so a repeated READY does not double the update
        // rate.
        startPlaybackProgressNotifier()

        // Gives one report right away on the calling thread, apart from the posted runnable's
        // first run.
        service.notifyCurrentPlaybackProgress()
    }

    /**
     * An inner class, so run can reach the outer listener's service.
     */
    inner class AudioProgressNotifier(
            handler: Handler,
            private val updateIntervalInMillis: Long
    ) : Runnable {

        /**
         * If the handler has been collected, get() returns null and the repost chain ends. The
         * outer field keeps it alive while this listener lives.
         */
        private val weakHandler: WeakReference<Handler> = WeakReference(handler)

        override fun run() {
            service.notifyCurrentPlaybackProgress()
            service.notifyCurrentStreamInformation()

            // Reposting itself makes the task repeat. Started at t=0, it runs at about 0, 1000 and
            // 2000 ms, and continues until removeCallbacks drops the pending post.
            weakHandler.get()?.postDelayed(
                    this,
                    updateIntervalInMillis)
        }
    }

    /**
     * Synchronized with stop, so a stop cannot slip in between this method's remove and post.
     */
    @Synchronized
    fun startPlaybackProgressNotifier() {
        // Call stop to ensure the notifier is only added once
        stopPlaybackProgressNotifier()

        // Start progress indicator in UI thread
        audioUIHandler.post(playbackProgressNotifier)
    }

    /**
     * Removes only posts still waiting in the queue.
     */
    @Synchronized
    fun stopPlaybackProgressNotifier() {
        // Stop progress indicator in UI thread
        audioUIHandler.removeCallbacks(playbackProgressNotifier)
    }
}

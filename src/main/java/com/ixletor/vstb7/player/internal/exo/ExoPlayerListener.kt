/*
 * Receives Media3 player callbacks, logs each one, and passes a subset on to the adapter or to the
 * listener. Most adapter calls go through a weak reference and are skipped if it yields null. The
 * play/pause path instead reads the listener from the strong exoPlayerAdapter reference and casts
 * it to CorePlayer. Timeline changes become a list of ad cue times, and seek discontinuities
 * become a seek-processed notice. Play-when-ready changes become raw Play or Pause events only
 * while supportMediaSessionPlaybackActions is true. Non-empty track changes and speed or pitch
 * changes reach the listener as auxiliary events 201 and 210.
 */
package com.ixletor.vstb7.player.internal.exo

import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.PlayerAdapter
import com.ixletor.vstb7.player.internal.CorePlayer
import com.ixletor.vstb7.player.internal.PlayerEvent
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.Tracks
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit

internal class ExoPlayerListener(private val exoPlayerAdapter: ExoPlayerAdapter, private val exoLogger: Logger,
    private val listener: PlayerAdapter.Listener) : Player.Listener {

    private val exoAdapterWeakRef = WeakReference(exoPlayerAdapter)

    /**
     * When false, onPlayWhenReadyChanged only logs its arguments and sends neither Play nor Pause.
     */
    internal var supportMediaSessionPlaybackActions = true

    override fun onPlayerError(error: PlaybackException) {
        // notify the adapter of the error
        exoLogger.warn{ "Player Error : $error" }
        // The error is logged, then forwarded unchanged, and no listener event is raised here.
        exoAdapterWeakRef.get()?.handleExoPlayerError(error)
    }

    /**
     * Collects the ad group times of every period in milliseconds (negative times become -1)
     * and hands them to the adapter as cue points.
     */
    override fun onTimelineChanged(timeline: Timeline, reason: Int) {
        exoLogger.trace { "Timeline was Changed for reason: $reason" }
        // Times are added in period order, then ad group order, so two periods with ad groups at 0
        // and 30_000_000 µs, then 10_000_000 µs, give [0, 30000, 10000].
        val triggerTimes = mutableListOf<Long>()

        for (periodIndex in 0 until timeline.periodCount) {// each period
            val period = timeline.getPeriod(periodIndex, Timeline.Period())
            for (i in 0 until period.adGroupCount) { // each ad group.
                // TimeUnit conversion truncates toward zero, so 1_500_999 µs becomes 1500 ms.
                var timeMs = TimeUnit.MICROSECONDS.toMillis(period.getAdGroupTimeUs(i))
                // Any time still negative after conversion is stored as -1, for example -2_000_000
                // µs converts to -2000 ms and is stored as -1.
                if (timeMs < 0) {
                    timeMs = -1
                }
                triggerTimes.add(timeMs)
            }
        }
        // A timeline with no periods or no ad groups still hands over an empty list.
        exoAdapterWeakRef.get()?.handleCuePoints(triggerTimes)
    }

    override fun onTracksChanged(tracks: Tracks) {
        exoLogger.trace{ "Tracks were Changed" }
        // Empty Tracks send neither event 201 nor the adapter callback.
        if (!tracks.isEmpty()) {
            listener.onAuxiliaryEvent(201)
            exoAdapterWeakRef.get()?.onTracksChanged()
        }
    }

    override fun onPositionDiscontinuity(oldPosition: Player.PositionInfo, newPosition: Player.PositionInfo,
        reason: Int) {
        exoLogger.trace{ "Position Discontinuity: oldPosition $oldPosition newPosition $newPosition " +
            "reason $reason" }
        // Other discontinuity reasons, such as automatic transitions, are only logged.
        if (reason == Player.DISCONTINUITY_REASON_SEEK) {
            // notify the adapter that the seek has completed.
            exoAdapterWeakRef.get()?.handleSeekProcessed()
        }
    }

    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        exoLogger.info { "Play When Ready was Changed? $playWhenReady, reason: $reason" }
        if (supportMediaSessionPlaybackActions) {
            // For a true playWhenReady, only a user request sends Play. Remote, end-of-item and
            // other reasons only log.
            if (playWhenReady) {
                when (reason) {
                    Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST -> {
                        exoLogger.trace { "playback started because of user request" }
                        (exoPlayerAdapter.listener as CorePlayer).send(PlayerEvent.RawPlayerEvent.Play)
                    }
                    Player.PLAY_WHEN_READY_CHANGE_REASON_REMOTE -> exoLogger.trace { "playback started on remote device" }
                    Player.PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM -> {
                        exoLogger.trace { "end of playback" }
                        return
                    }
                    else -> exoLogger.info { "Play When Ready was changed, reason: $reason" }
                }
                // Returning here keeps a true playWhenReady from reaching the pause handling
                // below.
                return
            }

            // Reached only when playWhenReady is false. User request, audio focus loss and noisy
            // audio each send Pause, and the remaining reasons only log or do nothing.
            when (reason)
            {
                Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST -> {
                    exoLogger.trace { "playback paused because of user request" }
                    (exoPlayerAdapter.listener as CorePlayer).send(PlayerEvent.RawPlayerEvent.Pause)
                }
                Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS -> {
                    exoLogger.error {
                        "Playback paused because audio focus is lost" }
                    (exoPlayerAdapter.listener as CorePlayer).send(PlayerEvent.RawPlayerEvent.Pause)
                }
                Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_BECOMING_NOISY -> {
                    exoLogger.error {
                        "Playback paused because of audio becoming too noisy" }
                    (exoPlayerAdapter.listener as CorePlayer).send(PlayerEvent.RawPlayerEvent.Pause)
                }
                Player.PLAY_WHEN_READY_CHANGE_REASON_REMOTE -> exoLogger.trace { "playback paused on remote device" }
                Player.PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM -> {
                    exoLogger.trace { "end of playback" }
                }
                Player.PLAY_WHEN_READY_CHANGE_REASON_SUPPRESSED_TOO_LONG -> {
                    exoLogger.trace {
                        "Playback has been paused because playback has been " + "suppressed too long" }
                }
                else -> {
                }
            }
        }
    }

    override fun onPlaybackStateChanged(state: Int) {
        exoLogger.info{ "Playback State was Changed to State: $state" }
        // The state is forwarded unchanged, so Player.STATE_ENDED reaches
        // handleExoPlaybackStateChanged as is.
        exoAdapterWeakRef.get()?.handleExoPlaybackStateChanged(state)
    }

    override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {
        exoLogger.trace { "Playback Parameters were Changed: $playbackParameters" }
        // Speed comes first and pitch second, so double speed at normal pitch sends Pair(2.0f,
        // 1.0f).
        listener.onAuxiliaryEvent(
            210,
            Pair(
                playbackParameters.speed,
                playbackParameters.pitch
            )
        )
    }

    /**
     * The seek increment, repeat, shuffle, is-playing and is-loading callbacks below only log.
     */
    override fun onSeekForwardIncrementChanged(seekForwardIncrementMs: Long) {
        exoLogger.trace { "Seek Forward Increment was Changed: $seekForwardIncrementMs" }
    }

    override fun onSeekBackIncrementChanged(seekBackIncrementMs: Long) {
        exoLogger.trace { "Seek Back Increment was Changed: $seekBackIncrementMs" }
    }

    override fun onRepeatModeChanged(repeatMode: Int) {
        exoLogger.trace { "Repeat Mode was Changed" }
    }

    override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {
        exoLogger.trace { "Shuffle Mode Enabled was Changed" }
    }

    override fun onPlaybackSuppressionReasonChanged(reason: Int) {
        exoLogger.trace { "Playback Suppression Reason was Changed: reason $reason" }
        // The suppression reason is passed on as the raw Player constant.
        exoAdapterWeakRef.get()?.handleSuppressionReasonChanged(reason)
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        exoLogger.trace { "Is Playing Changed? $isPlaying" }
    }

    override fun onIsLoadingChanged(isLoading: Boolean) {
        exoLogger.info{ "Is Loading Changed? $isLoading" }
    }

    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        exoLogger.trace { "Media Item Transitioned for reason: $reason" }
        // A null mediaItem is passed through as is, together with the transition reason.
        exoAdapterWeakRef.get()?.handleMediaItemTransition(mediaItem, reason)
    }
}

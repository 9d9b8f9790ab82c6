package com.ixletor.vstb7.player

import androidx.media3.exoplayer.ExoPlayer

import com.ixletor.vstb7.player.internal.exo.defaultAdapterLogger

import java.util.concurrent.TimeUnit

import androidx.media3.common.Timeline

internal fun getLatestWindow(player: ExoPlayer) : Timeline.Window? {
    val timeLine = player.currentTimeline
    defaultAdapterLogger.trace{ "Is timeline empty ${timeLine.isEmpty}" }
    // Returns null when timeLine.isEmpty is true. Otherwise a new Timeline.Window is filled on each call.
    if (timeLine.isEmpty) {
        return null
    }
    return timeLine.getWindow(player.currentMediaItemIndex, Timeline.Window())
}


internal fun isPlayerInLivePlaybackMode(exoPlayer: ExoPlayer, latestWindow: Timeline.Window) : Boolean {
    if (!exoPlayer.isCurrentMediaItemLive || !exoPlayer.isCurrentMediaItemDynamic) {
        return false
    }
    val timeLine = exoPlayer.currentTimeline
    if (timeLine.isEmpty) {
        return false
    }

    val currentWindow: Timeline.Window = timeLine.getWindow(exoPlayer.currentMediaItemIndex, Timeline.Window())

    defaultAdapterLogger.trace{ "Current window duration: ${currentWindow.durationMs}" }
    defaultAdapterLogger.trace{ "Latest window duration: ${latestWindow.durationMs}" }

    // The durations are truncated to whole seconds before comparing: 59999 ms and 59001 ms both
    // give 59 and match, while 60000 and 59999 do not.
    return TimeUnit.MILLISECONDS.toSeconds(currentWindow.durationMs) == TimeUnit.MILLISECONDS.toSeconds(
        latestWindow
            .durationMs
    )
}

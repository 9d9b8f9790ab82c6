package com.ixletor.vstb7.player

import androidx.media3.exoplayer.ExoPlayer

import com.ixletor.vstb7.player.internal.exo.getDefaultAdapterLogger

import java.util.concurrent.TimeUnit

import o5.z0_2

internal fun getLatestWindow(player: ExoPlayer) : z0_2.d_2? {
    val timeLine = player.R()
    getDefaultAdapterLogger().trace{ "Is timeline empty ${timeLine.u()}" }
    // Returns null when timeLine.u() is true. Otherwise a new z0_2.d_2 is filled on each call.
    if (timeLine.u()) {
        return null
    }
    return timeLine.r(player.v0(), z0_2.d_2())
}


internal fun isPlayerInLivePlaybackMode(exoPlayer: ExoPlayer, latestWindow: z0_2.d_2) : Boolean {
    if (!exoPlayer.g1() || !exoPlayer.T0()) {
        return false
    }
    val timeLine = exoPlayer.R()
    if (timeLine.u()) {
        return false
    }

    val currentWindow: z0_2.d_2 = timeLine.r(exoPlayer.v0(), z0_2.d_2())

    getDefaultAdapterLogger().trace{ "Current window duration: ${currentWindow.e()}" }
    getDefaultAdapterLogger().trace{ "Latest window duration: ${latestWindow.e()}" }

    // The e() values are truncated to whole seconds before comparing: 59999 ms and 59001 ms both
    // give 59 and match, while 60000 and 59999 do not.
    return TimeUnit.MILLISECONDS.toSeconds(currentWindow.e()) == TimeUnit.MILLISECONDS.toSeconds(
        latestWindow
            .e()
    )
}

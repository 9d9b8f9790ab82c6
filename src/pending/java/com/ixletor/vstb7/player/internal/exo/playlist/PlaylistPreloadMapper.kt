package com.ixletor.vstb7.player.internal.exo.playlist

import com.ixletor.vstb7.player.PlaylistPreloadConfiguration

import t6.g0_2
import t6.j_2

internal class PlaylistPreloadMapper(
    private val preloadConfiguration: PlaylistPreloadConfiguration
) : g0_2<Int, j_2.c_2> {
    /**
     * Each call passes the given numberOfPreviousWindows together with the same configured
     * preloadingDurationMs.
     */
    override fun a(numberOfPreviousWindows: Int): j_2.c_2 {
        return j_2.c_2.a(
            numberOfPreviousWindows,
            preloadConfiguration.preloadingDurationMs
        )
    }
}

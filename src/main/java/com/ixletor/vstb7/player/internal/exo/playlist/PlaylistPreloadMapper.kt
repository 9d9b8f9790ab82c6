package com.ixletor.vstb7.player.internal.exo.playlist

import com.ixletor.vstb7.player.PlaylistPreloadConfiguration

import androidx.media3.exoplayer.source.preload.DefaultPreloadManager
import androidx.media3.exoplayer.source.preload.TargetPreloadStatusControl

internal class PlaylistPreloadMapper(
    private val preloadConfiguration: PlaylistPreloadConfiguration
) : TargetPreloadStatusControl<Int> {
    /**
     * Each call returns the same configured preloadingDurationMs, whatever
     * numberOfPreviousWindows is given.
     */
    override fun getTargetPreloadStatus(numberOfPreviousWindows: Int): DefaultPreloadManager.Status {
        // media3 1.4.1 has no range status: loading from the start offset for the configured
        // duration is loading to the position start + duration.
        return DefaultPreloadManager.Status(
            DefaultPreloadManager.Status.STAGE_LOADED_TO_POSITION_MS,
            preloadConfiguration.preloadingDurationMs
        )
    }
}

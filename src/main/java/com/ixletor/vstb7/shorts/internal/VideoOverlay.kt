package com.ixletor.vstb7.shorts.internal

import androidx.compose.runtime.Composable
import com.ixletor.vstb7.shorts.internal.compose.OverlayUiStateCallbacks
import com.ixletor.vstb7.shorts.internal.model.OverlayUiState
import com.ixletor.vstb7.shorts.model.MicrodramaCallbacks
import com.ixletor.vstb7.shorts.model.MicrodramaConfig
import com.ixletor.vstb7.shorts.model.MicrodramaMetadata
import com.ixletor.vstb7.shorts.model.MicrodramaUserStatus

/**
 * Interface for creating video overlay UI components.
 *
 * The `VideoOverlay` is responsible for generating the interactive UI layer
 * that appears on top of the video player.
 */
interface VideoOverlay {
    /**
     * onPlaybackResume receives the action as a lambda instead of running it, so the caller
     * decides whether and when it runs.
     */
    @Composable
    fun CreateOverlay(
        stateFlags: Int,
        metadata: MicrodramaMetadata,
        userStatus: MicrodramaUserStatus,
        config: MicrodramaConfig,
        isPlaying: Boolean,
        onPlaybackResume: (() -> Unit) -> Unit,
        onPlayPauseToggle: () -> Unit,
        callbacks: MicrodramaCallbacks,
        overlayUiState: OverlayUiState,
        overlayUiStateCallbacks: OverlayUiStateCallbacks,
        isLoading: Boolean,
        hasError: Boolean,
        onRetryClick: () -> Unit,
        errorCode: String,
    )
}

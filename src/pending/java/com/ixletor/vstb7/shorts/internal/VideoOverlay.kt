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
internal interface VideoOverlay {
    /**
     * onAction receives the action as a lambda instead of running it, so the caller decides
     * whether and when it runs. overlayState and overlayCallbacks are the nullable values from the
     * pager content.
     */
    @Composable
    fun CreateOverlay(
        page: Int,
        metadata: MicrodramaMetadata,
        userStatus: MicrodramaUserStatus,
        config: MicrodramaConfig,
        isActive: Boolean,
        onAction: (() -> Unit) -> Unit,
        onBack: () -> Unit,
        events: MicrodramaCallbacks,
        overlayState: OverlayUiState?,
        overlayCallbacks: OverlayUiStateCallbacks?,
        isLoading: Boolean,
        isMuted: Boolean,
        onShare: () -> Unit,
        trackerFramePortion: String?,
    )
}

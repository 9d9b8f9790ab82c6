/*
 * Declares how one pager page is composed: an implementation gets the page's index, video, offset
 * and current-page flag, draws the given overlay with optional state and callbacks, and requests
 * scrolling through onScrollToPage.
 */
package com.ixletor.vstb7.shorts.internal

import androidx.compose.runtime.Composable
import com.ixletor.vstb7.shorts.internal.compose.OverlayUiStateCallbacks
import com.ixletor.vstb7.shorts.internal.model.OverlayUiState
import com.ixletor.vstb7.shorts.internal.model.ScrollMode
import com.ixletor.vstb7.shorts.model.MicrodramaVideo

internal interface VideoPageComponent {
    @Composable
    fun CreatePage(
        pageIndex: Int,
        video: MicrodramaVideo,
        pageOffset: Float,
        isCurrentPage: Boolean,
        overlayComponent: VideoOverlay,
        overlayState: OverlayUiState?,
        overlayCallbacks: OverlayUiStateCallbacks?,
        onScrollToPage: (Int, ScrollMode) -> Unit,
    )
}

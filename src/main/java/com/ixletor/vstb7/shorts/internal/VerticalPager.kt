package com.ixletor.vstb7.shorts.internal

import androidx.compose.runtime.Composable
import com.ixletor.vstb7.shorts.internal.compose.OverlayUiStateCallbacks
import com.ixletor.vstb7.shorts.internal.model.OverlayUiState
import com.ixletor.vstb7.shorts.internal.model.ScrollMode
import com.ixletor.vstb7.shorts.model.MicrodramaVideo

/**
 * Core pager interface for vertical paging behavior.
 *
 * Implementations encapsulate the state and logic required to manage a vertical pager
 * experience for short-form video content. This interface exposes the current page,
 * total page count, and the methods needed to create the pager and control paging behavior.
 */
internal interface VerticalPager {
    /**
     * Total number of pages managed by this pager.
     */
    val pageCount: Int

    /**
     * Zero-based index of the currently visible page in the pager.
     */
    val currentPage: Int

    /**
     * Builds and installs the vertical pager UI, invoking [content] for each page.
     *
     * @param content Lambda invoked by the pager to compose each page. It receives
     *   the page index, the corresponding [MicrodramaVideo], a flag indicating
     *   whether the page is the current one, optional overlay UI state and
     *   callbacks, and the page offset.
     */
    @Composable
    fun CreatePager(
        content: @Composable (
            page: Int,
            video: MicrodramaVideo,
            isCurrent: Boolean,
            overlayState: OverlayUiState?,
            overlayCallbacks: OverlayUiStateCallbacks?,
            pageOffset: Float,
        ) -> Unit,
    )

    /**
     * Scrolls the pager to the specified absolute page index.
     *
     * @param targetPage Zero-based page index in the full list of pages.
     * @param scrollMode How the scroll is performed.
     */
    suspend fun scrollToPage(targetPage: Int, scrollMode: ScrollMode)

    /**
     * Computes the page indices that should be preloaded around a given [currentPage].
     *
     * @param currentPage Zero-based index of the page that is currently considered "current".
     * @param totalPages  Total number of pages exposed by the pager.
     * @return A set of zero-based page indices that are candidates for preloading.
     */
    fun getPagesToPreload(currentPage: Int, totalPages: Int): Set<Int>
}

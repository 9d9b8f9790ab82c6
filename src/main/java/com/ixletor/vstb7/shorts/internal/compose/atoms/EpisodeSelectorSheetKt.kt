/*
 * Shows a modal bottom sheet where the user picks an episode from a grid, with the episodes
 * grouped into tabs of fixed-size ranges. The isAscending state sets the order of both the episode
 * list and the range list. The selected tab comes from two places. It is first set from
 * currentEpisode. After that, it follows whichever range has the most episodes visible in the grid
 * as the grid scrolls. Clicking a tab works the other way round and scrolls the grid to that
 * range. Picking an episode reports it, then hides the sheet and calls onDismiss.
 */
package com.ixletor.vstb7.shorts.internal.compose.atoms

import android.graphics.Bitmap

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.TabRowDefaults.tabIndicatorOffset
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.ixletor.vstb7.shorts.internal.compose.OverlayUiStateCallbacks
import com.ixletor.vstb7.shorts.internal.compose.components.EpisodeNumberItem
import com.ixletor.vstb7.shorts.internal.compose.components.EpisodeSelectorHeaderBar
import com.ixletor.vstb7.shorts.internal.model.OverlayUiState
import com.ixletor.vstb7.shorts.internal.theme.Color
import com.ixletor.vstb7.shorts.internal.theme.Padding
import com.ixletor.vstb7.shorts.internal.theme.Type
import com.ixletor.vstb7.shorts.model.MicrodramaCallbacks
import com.ixletor.vstb7.shorts.model.MicrodramaContentData

import kotlinx.coroutines.launch

// region Constants
private const val EPISODES_PER_RANGE = 50
/**
 * Columns per row for the tab scroll target while the grid has laid out no row to count them from.
 */
private const val TAB_COLUMNS_COUNT = 6
private const val COVER_IMAGE_SIZE = 128
/**
 * Minimum width of a grid cell, so the column count is however many of these cells fit across the
 * width with 8dp spacing between them.
 */
private val EPISODE_SELECTOR_CELL_WIDTH = 53.dp
// endregion

// region Composable
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EpisodeSelectorSheet(
    currentEpisode: Int,
    onEpisodeSelected: (Int) -> Unit,
    onDismiss: () -> Unit,
    onShareButtonClick: () ->Unit,
    data: MicrodramaContentData,
    callbacks: MicrodramaCallbacks,
    overlayUiState: OverlayUiState,
    overlayUiStateCallbacks: OverlayUiStateCallbacks
) {
    // With zero episodes both the episode list and the range list are empty, so no tab is selected
    // and the grid is empty.
    val totalEpisodes = data.metadata.totalEpisodes
    var isAscending by remember { mutableStateOf(true) }
    var selectedEpisodeRange by remember { mutableStateOf<EpisodeRange?>(null) }
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = false)
    val lazyGridState = rememberLazyGridState()
    val coroutineScope = rememberCoroutineScope()

    // This list is rebuilt on every recomposition, but Kotlin lists compare by content, so the
    // effects keyed on it restart only when its contents or order change.
    val episodes = (1..totalEpisodes).toList().let { if (isAscending) it else it.reversed() }

    // Episode ranges of EPISODES_PER_RANGE episodes each, shown as tabs
    val ranges = remember(totalEpisodes, isAscending) {
        val built = mutableListOf<EpisodeRange>()
        // For 120 episodes this builds 1..50, 51..100 and 101..120. In descending mode only the
        // order of the ranges is reversed, and each range still has start <= end.
        for (start in 0 until totalEpisodes step EPISODES_PER_RANGE) {
            built += EpisodeRange(start + 1, minOf(start + EPISODES_PER_RANGE, totalEpisodes))
        }
        if (isAscending) built else built.reversed()
    }

    // Selects the range that contains currentEpisode. If the episode lies outside
    // 1..totalEpisodes, indexOfFirst returns -1 and getOrNull gives null, so no tab is selected.
    LaunchedEffect(currentEpisode, ranges) {
        val rangeIndex = ranges.indexOfFirst { currentEpisode >= it.start && currentEpisode <= it.end }
        selectedEpisodeRange = ranges.getOrNull(rangeIndex)
    }

    // The grid index is the episode's position in the possibly reversed list. For example, episode
    // 5 out of 120 in descending order sits at index 115.
    LaunchedEffect(currentEpisode, episodes) {
        val index = episodes.indexOf(currentEpisode)
        if (index >= 0) {
            lazyGridState.scrollToItem(index)
        }
    }

    // Reading layoutInfo during composition makes the sheet recompose when the visible items
    // change, which restarts the effect below as the user scrolls.
    val visibleItemsInfo = lazyGridState.layoutInfo.visibleItemsInfo
    LaunchedEffect(visibleItemsInfo, ranges, episodes) {
        val visibleIndexes = lazyGridState.layoutInfo.visibleItemsInfo.map { it.index }
        if (visibleIndexes.isNotEmpty()) {
            val visibleEpisodes = visibleIndexes.mapNotNull { episodes.getOrNull(it) }

            // The range holding the most visible episodes becomes the selected tab
            val mostVisibleRange = ranges.associateWith { range ->
                visibleEpisodes.count { episode -> episode in range.start..range.end }
            }.maxByOrNull { it.value }?.key

            // For example, if episodes 45 to 62 are visible, range 1..50 counts 6 and range
            // 51..100 counts 12, so 51..100 wins. On a tie, maxByOrNull keeps the first range in
            // list order. The state is written only on a change, to avoid needless recomposition.
            if (mostVisibleRange != null && mostVisibleRange != selectedEpisodeRange) {
                selectedEpisodeRange = mostVisibleRange
            }
        }
    }
    // The empty dragHandle removes the default handle. Because skipPartiallyExpanded is false, the
    // sheet may rest half open before it expands.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        modifier = Modifier.fillMaxSize(),
        sheetState = sheetState,
        shape = RoundedCornerShape(
            topStart = Padding.cornerRadius16,
            topEnd = Padding.cornerRadius16
        ),
        containerColor = Color.background_1,
        dragHandle = {}
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(color = Color.background_1)
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = Padding.spacing20)
                    .padding(bottom = Padding.spacing0)
            ) {
                // The alpha below reaches 1 only once a bitmap is present and showImage is true.
                // Until then, the image stays transparent.
                var coverImageBitmap by remember { mutableStateOf<Bitmap?>(null) }
                var showImage by remember { mutableStateOf(false) }

                // Keyed on Unit, this runs once when the column enters composition, so the header
                // shows its shimmer only until this first effect has run.
                LaunchedEffect(Unit) {
                    showImage = true
                }

                val imageAlpha by animateFloatAsState(
                    if (coverImageBitmap != null && showImage) 1f else 0f,
                    animationSpec = tween(500),
                    label = "imageAlpha"
                )
                // region Header
                EpisodeSelectorHeaderBar(
                    seriesTitle = data.metadata.title,
                    bitmap = coverImageBitmap,
                    alpha = imageAlpha,
                    showShimmer = !showImage,
                    isFavourite = overlayUiState.isFavorite,
                    onFavoriteToggle = { isFavorite ->
                        overlayUiStateCallbacks.onFavoriteChanged(isFavorite)
                        callbacks.onFavoriteToggle?.invoke(isFavorite)
                    },
                    onShareButtonClick = onShareButtonClick
                )

                // endregion

                // region Tab Row with Episodes
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = Padding.spacing6),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Shows the label followed by the total episode count in parentheses, with the
                    // count drawn at a lower alpha.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = "Episodes ",
                            color = Color.primary.copy(.7f),
                            style = Type.bodyLarge.copy(fontWeight = FontWeight.Bold)
                        )
                        Text(
                            text = "($totalEpisodes)",
                            color = Color.primary.copy(.5f),
                            style = Type.bodyLarge.copy(fontWeight = FontWeight.Bold)
                        )
                    }
                }

                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = Padding.spacing2),
                    contentAlignment = Alignment.Center
                ) {
                    // When no range is selected, indexOf returns -1, which is coerced to 0 so the
                    // tab row still gets a valid index.
                    ScrollableTabRow(
                        selectedTabIndex = ranges.indexOf(selectedEpisodeRange).coerceAtLeast(0),
                        modifier = Modifier.fillMaxWidth(),
                        containerColor = Color.background_1,
                        edgePadding = Padding.spacing0,
                        indicator = { tabPositions ->
                            selectedEpisodeRange?.let { selected ->
                                val index = ranges.indexOf(selected).coerceAtLeast(0)
                                // Guards against tabPositions being shorter than ranges. The
                                // indicator has zero height and the container color, so the
                                // selection is shown only by the tab text color.
                                if (index < tabPositions.size) {
                                    TabRowDefaults.SecondaryIndicator(
                                        modifier = Modifier.tabIndicatorOffset(tabPositions[index]),
                                        height = Padding.spacing0,
                                        color = Color.background_1
                                    )
                                }
                            }
                        },
                        divider = {}
                    ) {
                        // One tab is created per range, in the same order as ranges, so tab
                        // indices match indices in ranges.
                        ranges.forEach { range ->
                            Tab(
                                selected = range == selectedEpisodeRange,
                                onClick = {
                                    selectedEpisodeRange = range
                                    coroutineScope.launch {
                                        // Scroll to the start of the grid row holding the range's first episode
                                        val index = (range.start - 1).coerceIn(0, episodes.size - 1)
                                        // Derives the column count from the highest column index
                                        // among visible items, plus one. TAB_COLUMNS_COUNT is used
                                        // only when nothing is laid out. In ascending order with 6
                                        // columns, range 51..100 gives index 50, row 8 and target
                                        // item 48 (episode 49), which is the first item of the row
                                        // holding episode 51.
                                        val itemsPerRow = lazyGridState.layoutInfo.visibleItemsInfo
                                            .maxOfOrNull { it.column + 1 } ?: TAB_COLUMNS_COUNT
                                        val rowIndex = (index / itemsPerRow).coerceAtLeast(0)
                                        val firstRowItemIndex = rowIndex * itemsPerRow
                                        val targetIndex = firstRowItemIndex.coerceIn(0, episodes.size - 1)
                                        // Runs in the composition's coroutine scope, so the scroll
                                        // is cancelled if the sheet leaves composition.
                                        lazyGridState.animateScrollToItem(targetIndex)
                                    }
                                },
                                modifier = Modifier.padding(horizontal = Padding.spacing4),
                                text = {
                                    Text(
                                        text = range.toString(),
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .padding(start = Padding.spacing0)
                                            .wrapContentWidth(),
                                        color = if (range == selectedEpisodeRange) {
                                            // Highlight color for the selected range. Unselected
                                            // tabs use the primary color at 70% alpha.
                                            Color.secondary
                                        } else {
                                            Color.primary.copy(alpha = 0.7f)
                                        },
                                        style = Type.bodyMedium.copy(fontWeight = FontWeight.Medium),
                                        textAlign = TextAlign.Center,
                                        overflow = TextOverflow.Ellipsis,
                                        maxLines = 1
                                    )
                                }
                            )
                        }
                    }
                }

                // Shares lazyGridState with the tab click handler and the visibility effect, so
                // scrolling here drives the selected tab.
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(EPISODE_SELECTOR_CELL_WIDTH),
                    state = lazyGridState,
                    contentPadding = PaddingValues(bottom = Padding.spacing16),
                    horizontalArrangement = Arrangement.spacedBy(Padding.spacing8),
                    verticalArrangement = Arrangement.spacedBy(Padding.spacing8)
                ) {
                    // Episode numbers are unique, so using them as keys keeps each item's identity
                    // when the order flips.
                    items(episodes, key = { it }) { episodeNumber ->
                        val episodeIndex = episodeNumber - 1
                        val isCurrentEpisode = episodeNumber == currentEpisode
                        // The videos list is indexed by episode number minus one whatever the
                        // display order is. A missing entry counts as not entitled.
                        val isEntitled = data.videos.getOrNull(episodeIndex)?.isEntitledToPlay ?: false

                        EpisodeNumberItem(
                            episodeNumber = episodeNumber,
                            isCurrentEpisode = isCurrentEpisode,
                            isEntitled = isEntitled,
                            onClick = {
                                onEpisodeSelected(episodeNumber)
                                coroutineScope.launch {
                                    // hide() suspends until the closing animation ends, and only
                                    // then is onDismiss called. onEpisodeSelected has already been
                                    // called synchronously before the coroutine starts.
                                    sheetState.hide()
                                    onDismiss()
                                }
                            }
                        )
                    }
                }
                // endregion
            }
        }

    }
}
// endregion

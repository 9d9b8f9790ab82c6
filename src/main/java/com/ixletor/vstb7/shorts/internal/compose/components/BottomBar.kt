/*
 * Owns one piece of state, whether the episode selector is open; position, duration and page come
 * from the caller on each recomposition. Dragging seeks the player directly and changes nothing
 * here, so the slider moves only when the caller passes a new currentProgress.
 */
package com.ixletor.vstb7.shorts.internal.compose.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.media3.exoplayer.ExoPlayer
import com.ixletor.vstb7.shorts.R
import com.ixletor.vstb7.shorts.internal.compose.OverlayUiStateCallbacks
import com.ixletor.vstb7.shorts.internal.compose.atoms.EpisodeSelectorSheet
import com.ixletor.vstb7.shorts.internal.model.OverlayUiState
import com.ixletor.vstb7.shorts.internal.theme.Color
import com.ixletor.vstb7.shorts.internal.theme.Padding
import com.ixletor.vstb7.shorts.internal.theme.Type
import com.ixletor.vstb7.shorts.internal.theme.ViewSize
import com.ixletor.vstb7.shorts.internal.util.formatRemainingTime
import com.ixletor.vstb7.shorts.model.MicrodramaCallbacks
import com.ixletor.vstb7.shorts.model.MicrodramaContentData

/**
 * Bottom bar of a video page: the episode's progress as a slider without a thumb, where dragging
 * seeks the player, with the time left; below it a button that opens the episode selector.
 *
 * @param videoDuration the player's content duration in milliseconds, as text.
 * @param currentPage the episode number shown, one-based.
 * @param currentProgress the playback position in milliseconds.
 * @param isOverlayVisible false on the end page, where the bar is shown disabled.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun BottomBar(
    videoDuration: String,
    currentPage: Int,
    currentProgress: Float,
    modifier: Modifier = Modifier,
    data: MicrodramaContentData,
    player: ExoPlayer?,
    callbacks: MicrodramaCallbacks,
    onEpisodeSelected: (Int) -> Unit,
    overlayUiState: OverlayUiState,
    overlayUiStateCallbacks: OverlayUiStateCallbacks,
    isOverlayVisible: Boolean,
) {
    // remember keeps the flag across recompositions, but it goes back to false if the bar leaves
    // the composition.
    var showEpisodeSelector by remember { mutableStateOf(false) }
    // The duration is negative (C.TIME_UNSET) until the player knows it.
    val durationMs = videoDuration.toLongOrNull()?.coerceAtLeast(0L) ?: 0L

    Column(modifier = modifier) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The value is clamped into the range, and the range's top is at least 1 so the range
            // never has zero width before the duration is known. Example: videoDuration "-1" gives
            // durationMs 0, range 0f..1f and value 0; "60000" with progress 75000 shows 60000.
            // Each drag step seeks to the value truncated to whole milliseconds, and with no
            // player it does nothing.
            Slider(
                value = currentProgress.coerceIn(0f, durationMs.toFloat()),
                onValueChange = { player?.seekTo(it.toLong()) },
                modifier = Modifier.weight(1f),
                enabled = isOverlayVisible,
                thumb = { Spacer(Modifier.size(Padding.spacing0)) },
                valueRange = 0f..durationMs.toFloat().coerceAtLeast(1f),
            )
            // Gets the clamped duration but the unclamped position, truncated to whole
            // milliseconds.
            Text(
                text = formatRemainingTime(durationMs, currentProgress.toLong()),
                color = Color.text_2,
                style = Type.bodySmall,
                modifier = Modifier.padding(start = Padding.spacing8),
            )
        }
        // The whole row is the tap target; with isOverlayVisible false it ignores taps, like the
        // disabled slider.
        Row(
            modifier = Modifier
                .clickable(enabled = isOverlayVisible) { showEpisodeSelector = true }
                .padding(vertical = Padding.spacing8),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                painter = painterResource(R.drawable.video_library),
                contentDescription = "Episodes",
                tint = Color.primary,
                modifier = Modifier.size(ViewSize.iconMedium),
            )
            // Example: currentPage 3 with 80 total episodes reads "Episode 3/80".
            Text(
                text = "Episode $currentPage/${data.metadata.totalEpisodes}",
                color = Color.primary,
                style = Type.bodyMedium,
                modifier = Modifier.padding(start = Padding.spacing8),
            )
        }
    }

    // onDismiss is the only path in this function that sets the flag back to false; a chosen
    // episode goes to onEpisodeSelected and does not by itself clear the flag here.
    if (showEpisodeSelector) {
        // Sharing is handed on as a lambda that calls onShareButtonPressed only if it is set, so a
        // null callback makes the share button a no-op.
        EpisodeSelectorSheet(
            currentEpisode = currentPage,
            onEpisodeSelected = onEpisodeSelected,
            onDismiss = { showEpisodeSelector = false },
            onShareButtonClick = { callbacks.onShareButtonPressed?.invoke() },
            data = data,
            callbacks = callbacks,
            overlayUiState = overlayUiState,
            overlayUiStateCallbacks = overlayUiStateCallbacks,
        )
    }
}

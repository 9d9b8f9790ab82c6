/*
 * Draws a circular icon button centred in all the space it is given, showing a pause icon while
 * playing and a play icon otherwise, and calls the caller's toggle callback when pressed. It keeps
 * no state of its own, so the icon changes only when the caller passes a new isPlaying value after
 * the callback runs. A preview shows the paused state.
 */
package com.ixletor.vstb7.shorts.internal.compose.atoms

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.tooling.preview.Preview

import com.ixletor.vstb7.shorts.R
import com.ixletor.vstb7.shorts.internal.theme.Padding
import com.ixletor.vstb7.shorts.internal.theme.ViewSize

@Composable
internal fun PlayPauseButton(
    isPlaying: Boolean,
    onPlayPauseToggle: () -> Unit,
    enabled: Boolean = true,
) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        // The enabled flag and the check inside onClick both gate the callback, so a disabled
        // button never calls onPlayPauseToggle.
        IconButton(
            onClick = { if (enabled) onPlayPauseToggle() },
            enabled = enabled,
            modifier =
                Modifier
                    .size(ViewSize.playPauseRetry)
                    .clip(CircleShape),
        ) {
            // The padding insets the image from the circular clip, and matchParentSize then fills
            // only that padded area.
            Box(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .padding(Padding.spacing1),
            ) {
                // The content description follows the icon, so accessibility services announce the
                // action the button currently shows.
                Image(
                    painter =
                        painterResource(
                            if (isPlaying) {
                                R.drawable.pause
                            } else {
                                R.drawable.play
                            },
                        ),
                    contentDescription = if (isPlaying) "Pause" else "Play",
                    modifier = Modifier.matchParentSize(),
                )
            }
        }
    }
}

/**
 * Preview of [PlayPauseButton] in paused state.
 */
@Preview
@Composable
private fun PlayPauseButtonPreview() {
    PlayPauseButton(
        isPlaying = false,
        onPlayPauseToggle = {},
    )
}

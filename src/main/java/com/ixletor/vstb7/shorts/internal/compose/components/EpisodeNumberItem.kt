/*
 * Draws one fixed-size cell of the episode grid as a clickable rounded Surface whose colour marks
 * the current episode, with the number centred and two optional overlays stacked in a Box at
 * opposite corners. The cell keeps no state: the caller decides entitlement and the current
 * episode and handles the click.
 */
package com.ixletor.vstb7.shorts.internal.compose.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.ixletor.vstb7.shorts.R
import com.ixletor.vstb7.shorts.internal.compose.atoms.WaveformVisualizer
import com.ixletor.vstb7.shorts.internal.theme.Color
import com.ixletor.vstb7.shorts.internal.theme.Padding
import com.ixletor.vstb7.shorts.internal.theme.Type
import com.ixletor.vstb7.shorts.internal.theme.ViewSize

/**
 * The cell is 53 wide by 50 high, and the waveform box is 30 square.
 */
private val EPISODE_SELECTOR_CELL_HEIGHT = 50.dp
/**
 * Fixed sizes keep every cell of the grid the same whatever the number's digit count.
 */
private val EPISODE_SELECTOR_CELL_WIDTH = 53.dp
/**
 * The padding is taken from inside this size, so the waveform gets less than this square.
 */
private val WAVEFORM_VISUALIZER = 30.dp

/**
 * One cell of the episode grid: the episode number, a lock in the top corner while the episode is
 * not entitled, and a waveform in the bottom corner on the current episode. The source form of the
 * compiled EpisodeNumberItemKt.
 */
@Composable
internal fun EpisodeNumberItem(
    episodeNumber: Int,
    isCurrentEpisode: Boolean,
    isEntitled: Boolean = false,
    onClick: () -> Unit,
) {
    // The clip and the shape share one radius, so the click feedback and the fill have the same
    // rounded outline.
    Surface(
        onClick = onClick,
        modifier = Modifier
            .clip(RoundedCornerShape(Padding.cornerRadius8))
            .size(EPISODE_SELECTOR_CELL_WIDTH, EPISODE_SELECTOR_CELL_HEIGHT),
        shape = RoundedCornerShape(Padding.cornerRadius8),
        color = if (isCurrentEpisode) Color.secondary else Color.background_3,
    ) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(
                text = episodeNumber.toString(),
                color = Color.primary,
                textAlign = TextAlign.Center,
                style = Type.bodyMedium.copy(fontWeight = FontWeight.Black),
            )
            // isEntitled defaults to false, so a caller that leaves it out gets a locked cell.
            if (!isEntitled) {
                // Size comes before padding, so the padding shrinks the drawn lock and insets it
                // from the corner.
                Icon(
                    painter = painterResource(R.drawable.lock_keyhole),
                    contentDescription = "Locked",
                    modifier = Modifier
                        .size(ViewSize.iconSmall)
                        .align(Alignment.TopEnd)
                        .padding(Padding.spacing6),
                    tint = Color.background_7,
                )
            }
            // A current episode that is also locked shows both overlays, the lock at the top end
            // and the waveform at the bottom end.
            if (isCurrentEpisode) {
                Box(
                    modifier = Modifier
                        .size(WAVEFORM_VISUALIZER)
                        .align(Alignment.BottomEnd)
                        .padding(Padding.spacing8),
                    contentAlignment = Alignment.BottomEnd,
                ) {
                    // fillMaxWidth fills what is left of the box after its padding.
                    WaveformVisualizer(Modifier.fillMaxWidth())
                }
            }
        }
    }
}

/*
 * Draws the header row of an episode selector, with a fixed-size series thumbnail on the left and
 * the series title above share and favourite controls on the right. The thumbnail slot shows one
 * of three states in a fixed order: the decoded bitmap faded by alpha, a shimmer while loading, or
 * a bundled drawable placeholder. It keeps no state of its own. Favourite status comes in as a
 * parameter, and clicks go back to the caller through the two callbacks.
 */
package com.ixletor.vstb7.shorts.internal.compose.components

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.ixletor.vstb7.shorts.R
import com.ixletor.vstb7.shorts.internal.compose.atoms.EpisodeSelectorFavourite
import com.ixletor.vstb7.shorts.internal.compose.atoms.ShimmerBox
import com.ixletor.vstb7.shorts.internal.theme.Color
import com.ixletor.vstb7.shorts.internal.theme.Padding
import com.ixletor.vstb7.shorts.internal.theme.Type
import com.ixletor.vstb7.shorts.internal.theme.ViewSize

/**
 * The thumbnail is 59 by 88.5 dp, a 2:3 portrait ratio (59 × 1.5 = 88.5). Both values are internal
 * so other components can match the same slot size.
 */
internal val EPISODE_SELECTOR_IMAGE_WIDTH = 59.dp
internal val EPISODE_SELECTOR_IMAGE_HEIGHT = 88.5.dp
@Composable
internal fun EpisodeSelectorHeaderBar(
    seriesTitle: String,
    bitmap: Bitmap?,
    alpha: Float,
    showShimmer: Boolean,
    onShareButtonClick: () -> Unit,
    isFavourite: Boolean,
    onFavoriteToggle: (Boolean) -> Unit
) {
    // There is zero top padding and a spacing20 gap below. spacedBy puts spacing12 between the
    // thumbnail box and the text column.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = Padding.spacing0, bottom = Padding.spacing20),
        horizontalArrangement = Arrangement.spacedBy(Padding.spacing12)
    ) {
        // Series Image with shimmer loading
        Box(
            modifier = Modifier.size(EPISODE_SELECTOR_IMAGE_WIDTH, EPISODE_SELECTOR_IMAGE_HEIGHT)
        ) {
            // Show loaded image when available with the given alpha
            bitmap?.let { bmp ->
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .clip(RoundedCornerShape(Padding.cornerRadius2))
                        .background(Color.background_3)
                ) {
                    // Alpha is applied through a graphics layer on the image only, so the opaque
                    // background_3 box behind it shows through as the image fades; at alpha 0 only
                    // that background is visible.
                    Image(
                        bitmap = bmp.asImageBitmap(),
                        contentDescription = "Series Thumbnail",
                        modifier = Modifier
                            .fillMaxSize()
                            .graphicsLayer { this.alpha = alpha },
                        contentScale = ContentScale.Crop
                    )
                }
            } ?: run {
                // Show shimmer or placeholder based on state
                if (showShimmer) {
                    // A non-null bitmap always takes precedence, so showShimmer only matters while
                    // bitmap is null. The shimmer is clipped to the same cornerRadius2 as the
                    // loaded image, so the shape stays the same when the image arrives.
                    ShimmerBox(
                        modifier = Modifier
                            .fillMaxSize()
                            .clip(RoundedCornerShape(Padding.cornerRadius2))
                    )
                } else {
                    // Default placeholder when no image data
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .clip(RoundedCornerShape(Padding.cornerRadius2))
                    ) {
                        // Unlike the loaded image, this placeholder has no background_3 box behind
                        // it and ignores alpha, so it always draws fully opaque.
                        Image(
                            painter = painterResource(id = R.drawable.player),
                            contentDescription = "Placeholder",
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop
                        )
                    }
                }
            }
        }

        // weight(1f) gives this column all the width left after the 59 dp thumbnail and the
        // spacing12 gap. The top padding pushes the title down from the image's top edge.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(top = Padding.spacing12)
        ) {
            // Long titles wrap to at most two lines and are then cut with an ellipsis. The extra
            // start padding of spacing6 is added on top of the row's spacing12 gap.
            Text(
                text = seriesTitle,
                style = Type.titleMedium.copy(fontWeight = FontWeight.SemiBold),
                color = Color.primary,
                textAlign = TextAlign.Start,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = Padding.spacing6)
            )

            // Arrangement.Center centres the share and favourite pair in the column's full width
            // rather than aligning it under the start of the title.
            Row(
                modifier = Modifier
                    .padding(top = Padding.spacing12)
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.Center
            ) {
                IconButton(
                    onClick = onShareButtonClick,
                    modifier = Modifier.size(ViewSize.episodeSelectorIcon)
                ) {
                    // Color.Unspecified as the tint makes the share drawable render in its own
                    // colours instead of the IconButton's content colour.
                    Icon(
                        painter = painterResource(id = R.drawable.share),
                        contentDescription = "Share",
                        tint = androidx.compose.ui.graphics.Color.Unspecified
                    )
                }

                // The Row uses Arrangement.Center without spacedBy, so this spacer is the only gap
                // between the two controls.
                Spacer(Modifier.width(Padding.spacing12))

                // The favourite state and the toggle callback pass straight through to the atom,
                // which decides what value onFavoriteToggle receives.
                EpisodeSelectorFavourite(
                    isFavorite = isFavourite,
                    onFavoriteToggle = onFavoriteToggle
                )
            }
        }
    }
}

/**
 * A null bitmap with showShimmer true previews the loading state. Set showShimmer to false to see
 * the drawable placeholder instead.
 */
@Preview(name = "Episode Selector Header Bar Preview", showBackground = true)
@Composable
private fun EpisodeSelectorHeaderBarPreview() {
    EpisodeSelectorHeaderBar(
        seriesTitle = "Sample Series Title",
        bitmap = null,
        alpha = 1f,
        showShimmer = true,
        onShareButtonClick = {},
        isFavourite = false,
        onFavoriteToggle = {}
    )
}

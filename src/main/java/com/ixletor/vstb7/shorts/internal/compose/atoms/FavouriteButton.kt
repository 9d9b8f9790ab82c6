/*
 * Draws a stateless favourite toggle: a heart icon button above a fixed "My List" caption, stacked
 * and centered in a column. The caller owns the favourite flag. A tap does not change anything
 * here; it only reports the negated flag through onFavoriteToggle, so the heart flips only after
 * the caller recomposes with the new value. The preview function shows the selected state.
 */
package com.ixletor.vstb7.shorts.internal.compose.atoms

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.res.painterResource
import com.ixletor.vstb7.shorts.R
import com.ixletor.vstb7.shorts.internal.theme.Color
import com.ixletor.vstb7.shorts.internal.theme.Padding
import com.ixletor.vstb7.shorts.internal.theme.Type
import com.ixletor.vstb7.shorts.internal.theme.ViewSize

@Composable
internal fun FavouriteButton(
    isFavourite: Boolean,
    onFavoriteToggle: (Boolean) -> Unit,
) {

    Column(
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {

        // The click passes the opposite of the current flag. With isFavourite = true the callback
        // receives false, and the icon stays selected until the caller passes false back in.
        IconButton(
            onClick = { onFavoriteToggle(!isFavourite) },
            modifier = Modifier.height(ViewSize.iconLarge),
            content = {
                Icon(
                    painter = if (isFavourite) {
                        // The selected state swaps the drawable and the tint (secondary instead of
                        // primary). The content description names the action a tap would perform.
                        painterResource(R.drawable.heart_selected_shadow)
                    } else {
                        painterResource(R.drawable.heart_shadow)
                    },
                    contentDescription = if (isFavourite)
                        "Remove from favorites"
                    else
                        "Add to favorites",
                    modifier = Modifier
                        .fillMaxSize(),

                    tint = if (isFavourite) Color.secondary else Color.primary
                )
            }
        )

        // Keeps a fixed Padding.spacing4 gap between the icon and its caption.
        Spacer(modifier = Modifier.height(Padding.spacing4))

        // The zero offset with a 10f blur spreads a faint halo of background colour at 36% alpha
        // evenly around the caption, so it reads over any backdrop. maxLines = 1 keeps the caption
        // on one line.
        Text(
            text = "My List",
            style = Type.bodySmall.copy(
                shadow = Shadow(
                    color = Color.background_1.copy(alpha = 0.36f),
                    offset = Offset(0f, 0f),
                    blurRadius = 10f
                )
            ),
            color = Color.primary,
            maxLines = 1
        )
    }
}

@Composable
internal fun FavouriteButtonPreview() {
    FavouriteButton(
        isFavourite = true,
        onFavoriteToggle = {} // No-op for preview
    )
}

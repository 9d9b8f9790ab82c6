/*
 * Draws a heart toggle that keeps no state of its own. The caller passes the current flag and gets
 * the flipped value back when the user taps.
 */
package com.ixletor.vstb7.shorts.internal.compose.atoms

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import com.ixletor.vstb7.shorts.R
import com.ixletor.vstb7.shorts.internal.theme.ViewSize

@Composable
fun EpisodeSelectorFavourite(
    isFavorite: Boolean,
    onFavoriteToggle: (Boolean) -> Unit
) {
    IconButton(
        onClick = {
            onFavoriteToggle(!isFavorite)
        },
        modifier = Modifier.size(ViewSize.episodeSelectorIcon)
    ) {
        // The drawable, label and tint all follow one flag: a red selected heart when true, a
        // white outline heart when false.
        Icon(
            painter = painterResource(
                id = if (isFavorite) R.drawable.heart_selected else R.drawable.heart
            ),
            contentDescription = if (isFavorite) "Remove from favorites" else "Add to favorites",
            tint = if (isFavorite) Color.Red else Color.White,
            modifier = Modifier.size(ViewSize.iconSmall)
        )
    }
}

/*
 * Lays out the right-hand column of the overlay: a favourite toggle above a mute toggle, both
 * showing values read from OverlayUiState. A favourite toggle goes to the internal
 * OverlayUiStateCallbacks and also to the optional onFavoriteToggle in MicrodramaCallbacks, while
 * a mute toggle reaches only the internal callback. No state is held here, so the buttons change
 * only when the caller passes back an updated overlayUiState.
 */
package com.ixletor.vstb7.shorts.internal.compose.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.ixletor.vstb7.shorts.internal.compose.OverlayUiStateCallbacks
import com.ixletor.vstb7.shorts.internal.compose.atoms.FavouriteButton
import com.ixletor.vstb7.shorts.internal.compose.atoms.MuteButton
import com.ixletor.vstb7.shorts.internal.model.OverlayUiState
import com.ixletor.vstb7.shorts.internal.theme.Padding
import com.ixletor.vstb7.shorts.model.MicrodramaCallbacks

@Composable
internal fun RightBar(
    overlayUiState: OverlayUiState,
    overlayUiStateCallbacks: OverlayUiStateCallbacks,
    callbacks: MicrodramaCallbacks,
    modifier: Modifier = Modifier
) {
    // The padding is added after the caller's modifier, and spacedBy places spacing16 between
    // children, so the gap above the mute button is spacing16 on each side of the spacing2 spacer.
    Column(
        modifier = modifier
            .padding(start = 0.dp, top = 0.dp, end = Padding.spacing16, bottom = Padding.spacing60),
        verticalArrangement = Arrangement.spacedBy(Padding.spacing16),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        FavouriteButton(
            isFavourite = overlayUiState.isFavorite,
            onFavoriteToggle = { isFavourite ->
                overlayUiStateCallbacks.onFavoriteChanged(isFavourite)
                callbacks.onFavoriteToggle?.invoke(isFavourite)
            }
        )
        Spacer(modifier = Modifier.height(Padding.spacing2))
        MuteButton(
            isMuted = overlayUiState.isMuted,
            onMuteToggle = { isMuted ->
                overlayUiStateCallbacks.onMuteChanged(isMuted)
            }
        )
    }
}

@Preview(
    showBackground = true,
    backgroundColor = 0xFF000000
)
@Composable
fun RightBarPreview() {
    RightBar(
        overlayUiState = OverlayUiState(),
        overlayUiStateCallbacks =
            object : OverlayUiStateCallbacks {
                override fun onFavoriteChanged(isFavorite: Boolean) {}

                override fun onMuteChanged(isMuted: Boolean) {}
            },
        callbacks = MicrodramaCallbacks()
    )
}

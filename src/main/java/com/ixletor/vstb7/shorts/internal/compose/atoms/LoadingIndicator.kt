package com.ixletor.vstb7.shorts.internal.compose.atoms

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.ixletor.vstb7.shorts.internal.theme.Padding

/**
 * Fixed diameter. It stays the same whatever size the surrounding box takes.
 */
private val LOADING_INDICATOR_SIZE = 32.dp

/**
 * Loading indicator composable that displays a self-animating circular progress indicator,
 * centered in the available space.
 *
 * @see CircularProgressIndicator For the underlying implementation
 */
@Composable
internal fun LoadingIndicator() {
    // fillMaxSize makes the box take all the space the parent allows, so the indicator is centred
    // in that space.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(LOADING_INDICATOR_SIZE),
            color = Color.White,
            strokeWidth = Padding.spacing3
        )
    }
}

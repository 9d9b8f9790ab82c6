package com.ixletor.vstb7.shorts.internal.compose.atoms

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/**
 * A fixed-height, full-width gradient overlay for bottom-bar backdrops.
 *
 * @param modifier an external modifier to apply to the [Box]
 * @param height the fixed height of the gradient overlay
 * @param startColor the top color of the gradient
 * @param endColor the bottom color of the gradient
 */
@Composable
internal fun BottomGradientOverlay(
    modifier: Modifier = Modifier,
    height: Dp,
    startColor: Color = Color.Transparent,
    endColor: Color = Color.Black.copy(alpha = 0.8f)
) {
    // The caller's modifier is applied first, so its padding or offsets come before the fixed
    // width and height. An endY of POSITIVE_INFINITY stretches the gradient to the bottom of the
    // box at any height.
    Box(
        modifier = Modifier
            .then(modifier)
            .fillMaxWidth()
            .height(height)
            .background(
                brush = Brush.verticalGradient(
                    colors = listOf(startColor, endColor),
                    startY = 0f,
                    endY = Float.POSITIVE_INFINITY
                )
            )
    )
}

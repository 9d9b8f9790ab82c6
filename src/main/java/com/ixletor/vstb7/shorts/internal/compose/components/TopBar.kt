/*
 * Draws the overlay's top bar: a back button and a title in a row, over a gradient that fades from
 * black to transparent. Each composition reads the safe-drawing top inset and stores it in the
 * shared Padding.topBarPadding, or stores spacing32 when that inset is zero. The same composition
 * then uses the stored value plus topBarOffset as vertical padding, so the value is written before
 * it is read here, and any other reader sees the value from the latest composition.
 */
package com.ixletor.vstb7.shorts.internal.compose.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.Preview

import com.ixletor.vstb7.shorts.internal.compose.atoms.BackButton
import com.ixletor.vstb7.shorts.internal.compose.atoms.TitleText
import com.ixletor.vstb7.shorts.internal.theme.Padding

@Composable
internal fun TopBar(
    title: String,
    onBackButtonPressed: () -> Unit
) {
    // The stops are in pixels, not dp, so the fade covers the first 200 px whatever the screen
    // density, and the area below that is transparent.
    val topBarBrush =
        Brush.verticalGradient(
            colors =
                listOf(
                    Color.Black,
                    Color.Transparent
                ),
            startY = 0f,
            endY = 200f
        )
    val safeAreaPadding = WindowInsets.safeDrawing.asPaddingValues()
    // Fall back to a fixed top padding when there is no top inset
    Padding.topBarPadding = if (safeAreaPadding.calculateTopPadding()
        == Padding.spacing0
    ) {
        Padding.spacing32
    } else {
        safeAreaPadding.calculateTopPadding()
    }
    Box(
        modifier =
            Modifier
                .background(topBarBrush)
    ) {
        // Vertical padding applies to both top and bottom, so a 24 dp inset puts 24 dp plus
        // topBarOffset above the row and the same amount below it.
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(
                        horizontal = Padding.spacing8,
                        vertical = (Padding.topBarPadding + Padding.topBarOffset)
                    )
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                BackButton(
                    onBackButtonPressed = onBackButtonPressed
                )
                TitleText(title = title)
            }
        }
    }
}

@Preview(
    showBackground = true,
    backgroundColor = 0xFF000000
)
@Composable
fun TopBarPreview() {
    TopBar(title = "Video Title", onBackButtonPressed = {})
}

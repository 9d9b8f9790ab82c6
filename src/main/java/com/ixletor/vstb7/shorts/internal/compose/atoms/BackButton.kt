/*
 * Draws a "<" glyph in a fixed-size icon button and forwards each click to the caller's callback.
 */
package com.ixletor.vstb7.shorts.internal.compose.atoms

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixletor.vstb7.shorts.internal.theme.Padding
import com.ixletor.vstb7.shorts.internal.theme.Type

/**
 * Width and height both use this value, so the button's outer box is square.
 */
private val BACK_BUTTON_SIZE = 55.dp

/**
 * Back navigation button.
 *
 * @param onBackButtonPressed callback invoked on click
 */
@Composable
internal fun BackButton(onBackButtonPressed: () -> Unit) {
    // requiredWidth overrides the parent's width constraints, while height does not. Padding sits
    // inside that box on start, top and bottom, leaving the end edge flush.
    IconButton(
        onClick = { onBackButtonPressed() },
        modifier = Modifier
            .requiredWidth(BACK_BUTTON_SIZE)
            .height(BACK_BUTTON_SIZE)
            .padding(
                start = Padding.spacing10,
                top = Padding.spacing10,
                end = Padding.spacing0,
                bottom = Padding.spacing10
            ),
    ) {
        Text(text = "<", style = Type.titleMedium)
    }
}

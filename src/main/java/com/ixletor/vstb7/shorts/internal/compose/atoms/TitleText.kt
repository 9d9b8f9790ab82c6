/*
 * Shows a title as a single line of white medium-title text and cuts off long titles with an
 * ellipsis.
 */
package com.ixletor.vstb7.shorts.internal.compose.atoms

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow

import com.ixletor.vstb7.shorts.internal.theme.Type

@Composable
internal fun TitleText(title: String) {
    Text(
        text = title,
        color = Color.White,
        style = Type.titleMedium,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
    )
}

/*
 * Shows a given error string as centered, bold, small body text on a full-width panel with a
 * rounded theme background. A preview feeds it a two-line sample message.
 */
package com.ixletor.vstb7.shorts.internal.compose.atoms

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import com.ixletor.vstb7.shorts.internal.theme.Color
import com.ixletor.vstb7.shorts.internal.theme.Padding
import com.ixletor.vstb7.shorts.internal.theme.Type

@Composable
internal fun Alert(
    errorCode: String,
    modifier: Modifier = Modifier
) {
    // The caller's modifier is applied first, then full width and the rounded background are added
    // after it. No inner padding is added, so the text sits directly inside the panel.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(
                color = Color.background_3,
                shape = RoundedCornerShape(Padding.cornerRadius8)
            ),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = errorCode,
            style = Type.bodySmall.copy(fontWeight = FontWeight.Bold),
            color = Color.text_3,
            textAlign = TextAlign.Center
        )
    }
}

@FreePreview
@Composable
fun AlertPreview() {
    // The embedded newline shows a multi-line message, and textAlign keeps each line centered.
    Alert(errorCode = "Error: 411021 \n Something went wrong")
}

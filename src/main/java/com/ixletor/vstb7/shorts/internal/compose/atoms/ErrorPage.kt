/*
 * Shows a message from the caller as white text in the centre of all the space it is given.
 */
package com.ixletor.vstb7.shorts.internal.compose.atoms

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.ixletor.vstb7.shorts.internal.theme.Padding

@Composable
fun ErrorPage(
    errorMessage: String
) {
    // The Box fills its parent and centres the Column both ways. The Column centres the Text
    // horizontally only.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The horizontal padding keeps long messages off the side edges. No text alignment is
            // set, so wrapped lines start at the left of the text.
            Text(
                text = errorMessage,
                modifier = Modifier.padding(horizontal = Padding.spacing24),
                color = Color.White
            )
        }
    }
}

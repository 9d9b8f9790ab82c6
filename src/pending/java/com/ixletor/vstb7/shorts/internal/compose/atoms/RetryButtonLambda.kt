/*
 * Draws the retry drawable as a plain image in a fixed-size box. It has no click handling and no
 * tint, so the drawable shows in its own colours.
 */
package com.ixletor.vstb7.shorts.internal.compose.atoms

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import com.ixletor.vstb7.shorts.R
import com.ixletor.vstb7.shorts.internal.theme.Padding
import com.ixletor.vstb7.shorts.internal.theme.ViewSize

internal object RetryButtonLambda {
    @Composable
    fun renderRetryButton() {
        // Padding comes after size, so it is taken from inside the fixed box. The image is inset
        // by Padding.spacing1 on every side and the box does not grow.
        Box(
            modifier = Modifier
                .size(ViewSize.playPauseRetry)
                .padding(Padding.spacing1),
            contentAlignment = Alignment.TopStart
        ) {
            // matchParentSize makes the image the size of the padded box only after the box is
            // measured, so the image cannot enlarge it. Because the image fills the box, TopStart
            // alignment does not move it.
            Image(
                painter = painterResource(R.drawable.retry),
                contentDescription = "Retry",
                modifier = Modifier.matchParentSize()
            )
        }
    }

}

/*
 * Centres a round retry icon button in all the available space. It calls the caller's callback
 * only while enabled is true.
 */
package com.ixletor.vstb7.shorts.internal.compose.atoms

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource

import com.ixletor.vstb7.shorts.R
import com.ixletor.vstb7.shorts.internal.theme.ViewSize

@Composable
internal fun RetryButton(
    onButtonPress: () -> Unit,
    enabled: Boolean = true,
) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        IconButton(
            onClick = {
                if (enabled) {
                    onButtonPress()
                }
            },
            enabled = enabled,
            modifier =
                Modifier
                    .size(ViewSize.playPauseRetry)
                    .clip(CircleShape),
        ) {
            // No tint is given, so the icon takes the content colour of the surrounding
            // composition.
            Icon(
                painter = painterResource(id = R.drawable.retry),
                contentDescription = "Retry",
            )
        }
    }
}

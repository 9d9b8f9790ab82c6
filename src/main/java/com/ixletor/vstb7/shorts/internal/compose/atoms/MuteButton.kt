/*
 * Draws a stateless mute toggle: a speaker icon button above a text label, centered in a column.
 * The caller holds the muted flag, and a tap reports the opposite value through onMuteToggle. The
 * icon, its content description and the label all follow that one flag, so they change together
 * once the caller recomposes with the new value. MuteButtonPreview shows the muted state.
 */
package com.ixletor.vstb7.shorts.internal.compose.atoms

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.res.painterResource
import com.ixletor.vstb7.shorts.R
import com.ixletor.vstb7.shorts.internal.theme.Color
import com.ixletor.vstb7.shorts.internal.theme.Padding
import com.ixletor.vstb7.shorts.internal.theme.TextUtils
import com.ixletor.vstb7.shorts.internal.theme.Type
import com.ixletor.vstb7.shorts.internal.theme.ViewSize

@Composable
internal fun MuteButton(
    isMuted: Boolean,
    onMuteToggle: (Boolean) -> Unit,
) {

    Column(
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {

        // With isMuted = true the callback receives false. Nothing on screen changes until the
        // caller supplies the new flag.
        IconButton(
            onClick = { onMuteToggle(!isMuted) },
            modifier = Modifier.height(ViewSize.iconLarge),
            content = {
                Icon(
                    painter = if (isMuted) {
                        // Muted shows the minimum-volume drawable and unmuted the maximum one. The
                        // tint stays text_1 in both states.
                        painterResource(R.drawable.volume_min)
                    } else {
                        painterResource(R.drawable.volume_max)
                    },
                    contentDescription = if (isMuted) TextUtils.UNMUTE else TextUtils.MUTE,
                    modifier = Modifier
                        .fillMaxSize(),
                    tint = Color.text_1
                )
            }
        )

        Spacer(modifier = Modifier.height(Padding.spacing4))

        // The label names the action a tap performs (UNMUTE while muted), matching the content
        // description. It has no maxLines limit. The shadow draws the same evenly spread 36%
        // background halo as the favourite caption.
        Text(
            text = if (isMuted) TextUtils.UNMUTE else TextUtils.MUTE,
            style = Type.bodySmall.copy(
                shadow = Shadow(
                    color = Color.background_1.copy(alpha = 0.36f),
                    offset = Offset(0f, 0f),
                    blurRadius = 10f
                )
            ),
            color = Color.text_1,
        )
    }
}

@Composable
internal fun MuteButtonPreview() {
    MuteButton(
        isMuted = true,
        onMuteToggle = {} // No-op for preview
    )
}

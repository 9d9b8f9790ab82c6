/*
 * Draws the back drawable as an icon with the label "Back". Color here is the theme's own object,
 * not Compose's, so text_1 comes from the app palette.
 */
package com.ixletor.vstb7.shorts.internal.compose.atoms

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import com.ixletor.vstb7.shorts.R
import com.ixletor.vstb7.shorts.internal.theme.Color

internal object BackButtonLambda {
    @Composable
    fun renderBackIcon() {
        Icon(
            painter = painterResource(R.drawable.back),
            contentDescription = "Back",
            tint = Color.text_1
        )
    }
}

/*
 * Draws a bottom sheet drag handle in the theme colour background_9. The copy keeps its RGB and
 * sets alpha to 0.6.
 */
package com.ixletor.vstb7.shorts.internal.compose.atoms

import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.runtime.Composable
import com.ixletor.vstb7.shorts.internal.theme.Color

internal object EpisodeSelectorSheetLambda1 {
    @Composable
    fun renderEpisodeSelectorSheetLambda1() {
        BottomSheetDefaults.DragHandle(
            color = Color.background_9.copy(alpha = 0.6f)
        )
    }
}

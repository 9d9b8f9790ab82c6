/*
 * Holds the fixed Dp sizes for icons and the play/pause/retry control in one companion object.
 */
package com.ixletor.vstb7.shorts.internal.theme

import androidx.compose.ui.unit.Dp

internal class ViewSize {
    internal companion object {
        val iconSmall = Dp(20f)
        val iconMedium = Dp(24f)
        val iconLarge = Dp(28f)
        val episodeSelectorIcon = Dp(32f)
        val playPauseRetry = Dp(82f)

    }
}

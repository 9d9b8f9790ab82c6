/*
 * Gathers the Dp spacings, corner radii and bottom insets of the shorts theme in one companion
 * object. Every value is a fixed val except the two top-bar values, which are mutable.
 */
package com.ixletor.vstb7.shorts.internal.theme

import androidx.compose.ui.unit.Dp

internal class Padding {
    internal companion object {
        val spacing0 = Dp(0f)
        val spacing1 = Dp(1f)
        val spacing2 = Dp(2f)
        val spacing3 = Dp(3f)
        val spacing4 = Dp(4f)
        val spacing6 = Dp(6f)
        val spacing8 = Dp(8f)
        val spacing10 = Dp(10f)
        val spacing12 = Dp(12f)
        val spacing16 = Dp(16f)
        val spacing20 = Dp(20f)
        val spacing24 = Dp(24f)
        val spacing30 = Dp(30f)
        val spacing32 = Dp(32f)
        val spacing60 = Dp(60f)
        val cornerRadius2 = Dp(2f)
        val cornerRadius4 = Dp(4f)
        val cornerRadius8 = Dp(8f)
        val cornerRadius16 = Dp(16f)
        val cornerRadiusCircle = Dp(50f)
        /**
         * Has the same value as spacing24.
         */
        val paddingSmall = Dp(24f)
        val paddingBottomBar = Dp(100f)
        val paddingBottomGradient = Dp(80f)

        /**
         * This is a plain var on a shared companion object, so a write changes it for every later
         * reader. A write does not trigger Compose recomposition by itself.
         */
        var topBarPadding = Dp(0f)

        var topBarOffset = Dp(8f)

    }
}

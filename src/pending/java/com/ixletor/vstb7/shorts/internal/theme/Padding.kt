package com.ixletor.vstb7.shorts.internal.theme

import t3.h_2

internal class Padding {
    internal companion object {
        val spacing0 = h_2.l(0f)
        val spacing1 = h_2.l(1f)
        val spacing2 = h_2.l(2f)
        val spacing3 = h_2.l(3f)
        val spacing4 = h_2.l(4f)
        val spacing6 = h_2.l(6f)
        val spacing8 = h_2.l(8f)
        val spacing10 = h_2.l(10f)
        val spacing12 = h_2.l(12f)
        val spacing16 = h_2.l(16f)
        val spacing20 = h_2.l(20f)
        val spacing24 = h_2.l(24f)
        val spacing30 = h_2.l(30f)
        val spacing32 = h_2.l(32f)
        val spacing60 = h_2.l(60f)
        val cornerRadius2 = h_2.l(2f)
        val cornerRadius4 = h_2.l(4f)
        val cornerRadius8 = h_2.l(8f)
        val cornerRadius16 = h_2.l(16f)
        val cornerRadiusCircle = h_2.l(50f)
        val paddingSmall = h_2.l(24f)
        val paddingBottomBar = h_2.l(100f)
        val paddingBottomGradient = h_2.l(80f)

        /**
         * Unlike the other entries this is a var, so any code may reassign it, and every reader of
         * this shared companion sees the change. It starts at 0.
         */
        var topBarPadding = h_2.l(0f)

        /**
         * Also reassignable; it starts at 8.
         */
        var topBarOffset = h_2.l(8f)

    }
}

package com.ixletor.vstb7.shorts.internal.theme

import t3.h_2

internal class ViewSize {
    internal companion object {
        /**
         * Icon sizes step by 4: 20, 24, 28, then episodeSelectorIcon at 32.
         */
        val iconSmall = h_2.l(20f)
        val iconMedium = h_2.l(24f)
        val iconLarge = h_2.l(28f)
        val episodeSelectorIcon = h_2.l(32f)
        val playPauseRetry = h_2.l(82f)

    }
}

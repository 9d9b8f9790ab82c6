package com.ixletor.vstb7.shorts.internal.theme

import g3.m0_2
import j3.l_2
import j3.y_2
import q3.i_2
import t3.w_2

internal class Type {
    internal companion object {
        val bodyMedium: m0_2 = m0_2(
            fontFamily = l_2.a(),
            fontWeight = y_2.c(),
            lineHeight = w_2.e(16),
            letterSpacing = w_2.c(0.5),
            fontSize = w_2.c(12.5),
            textAlign = i_2.a()
        )

        /**
         * letterSpacing goes through w_2.e(0), not the w_2.c form the other styles use.
         */
        val bodySmall: m0_2 = m0_2(
            fontFamily = l_2.a(),
            fontWeight = y_2.c(),
            fontSize = w_2.e(11),
            lineHeight = w_2.e(16),
            letterSpacing = w_2.e(0),
            textAlign = i_2.a()
        )

        /**
         * Passes no textAlign, so unlike the other styles it keeps m0_2's default. It also uses
         * y_2.d() where the others use y_2.c().
         */
        val bodyLarge: m0_2 = m0_2(
            fontFamily = l_2.a(),
            fontWeight = y_2.d(),
            fontSize = w_2.e(16),
            lineHeight = w_2.e(24),
            letterSpacing = w_2.c(0.5)
        )


        val titleMedium: m0_2 = m0_2(
            fontFamily = l_2.a(),
            fontWeight = y_2.c(),
            fontSize = w_2.e(18),
            lineHeight = w_2.e(21),
            letterSpacing = w_2.c(0.5),
            textAlign = i_2.a()
        )

    }
}

/*
 * Holds the shorts theme's shared colors as companion-object values. Each is built from a 32-bit
 * ARGB Long whose alpha byte is fully opaque.
 */
package com.ixletor.vstb7.shorts.internal.theme

import androidx.compose.ui.graphics.Color as GraphicsColor

internal class Color {
    internal companion object {
        val primary = GraphicsColor(0xffffffff)
        val secondary = GraphicsColor(0xffec2027)
        val background_1 = GraphicsColor(0xff111111)
        val background_2 = GraphicsColor(0xff1a1d1e)
        val background_3 = GraphicsColor(0xff2d2d2d)
        val background_4 = GraphicsColor(0xff363636)
        val background_5 = GraphicsColor(0xff424242)
        /**
         * Has the same value as background_2, but it is a separate field, so changing one leaves
         * the other as it is.
         */
        val background_6 = GraphicsColor(0xff1a1d1e)
        val background_7 = GraphicsColor(0xffd0d0d0)
        val background_8 = GraphicsColor(0xff494949)
        val background_9 = GraphicsColor(0xffd9d9d9)
        /**
         * Has the same value as primary, but it is kept as its own field.
         */
        val text_1 = GraphicsColor(0xffffffff)
        val text_2 = GraphicsColor(0xffc9c9c9)
        val text_3 = GraphicsColor(0xff9a9a9a)

    }
}

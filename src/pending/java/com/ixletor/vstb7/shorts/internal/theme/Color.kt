package com.ixletor.vstb7.shorts.internal.theme

import e2.v1_2

internal class Color {
    internal companion object {
        val primary = v1_2.d(0xffffffff)
        val secondary = v1_2.d(0xffec2027)
        val background_1 = v1_2.d(0xff111111)
        val background_2 = v1_2.d(0xff1a1d1e)
        val background_3 = v1_2.d(0xff2d2d2d)
        val background_4 = v1_2.d(0xff363636)
        val background_5 = v1_2.d(0xff424242)
        /**
         * Same value as background_2, but a separate field, so changing one leaves the other as
         * is.
         */
        val background_6 = v1_2.d(0xff1a1d1e)
        val background_7 = v1_2.d(0xffd0d0d0)
        val background_8 = v1_2.d(0xff494949)
        val background_9 = v1_2.d(0xffd9d9d9)
        /**
         * Same value as primary, kept as its own field.
         */
        val text_1 = v1_2.d(0xffffffff)
        val text_2 = v1_2.d(0xffc9c9c9)
        val text_3 = v1_2.d(0xff9a9a9a)

    }
}

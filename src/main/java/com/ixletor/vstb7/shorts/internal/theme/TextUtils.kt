/*
 * Holds the English strings shown for the mute toggle and for the microdrama subscription and
 * explore prompts.
 */
package com.ixletor.vstb7.shorts.internal.theme

internal class TextUtils {
    internal companion object {
        /**
         * MUTE and UNMUTE are plain vals, not const, so unlike the other strings they are not
         * inlined at compile time.
         */
        val MUTE = "Mute"

        val UNMUTE = "Unmute"

        const val MICRODRAMA_SUBSCRIPTION_BODY = "You need to subscribe to any microdrama access to unlock all episodes."

        const val MICRODRAMA_SUBSCRIPTION_BUTTON = "EXPLORE OPTIONS"

        const val MICRODRAMA_MY_LIST = "My List"

        const val MICRODRAMA_EXPLORE_BODY = "Explore more big stories, big emotions in Micro."

        const val MICRODRAMA_EXPLORE_BUTTON = "CHECK OTHER TITLES"

    }
}

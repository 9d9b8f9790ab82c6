/*
 * Builds, on each call, a text containing the stored state integer.
 */
package com.ixletor.vstb7.player.audio.browser.internal

internal class ExoplayerStateMessage(private val state: Int): Function0<String> {
    override fun invoke(): String {
        return "Exoplayer state $state"
    }
}

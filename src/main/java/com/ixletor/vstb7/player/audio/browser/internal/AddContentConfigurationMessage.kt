/*
 * Supplies a fixed message text through a no-argument function returning a String.
 */
package com.ixletor.vstb7.player.audio.browser.internal

private object AddContentConfigurationMessage : () -> String {

    override fun invoke(): String {
        return "Download configuration while adding content"
    }
}

/*
 * Supplies a fixed message text through a no-argument function returning a String.
 */
package com.ixletor.vstb7.player.audio.browser.internal

private object ApplicationAvailableMessage : () -> String {

    override fun invoke(): String {
        return "Application class is available"
    }
}

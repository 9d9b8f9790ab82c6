/*
 * Singleton supplier returning the same fixed text on every call.
 */
package com.ixletor.vstb7.player.audio.browser.internal

internal object TransientFocusLossMessage: Function0<String> {
    override fun invoke(): String {
        return "Transient Audio Focus Loss"
    }
}

/*
 * Accepts any value and does nothing, for callers that require a handler.
 */
package com.ixletor.vstb7.player.audio.browser.internal

private object IgnoreEventAction : (Any) -> Unit {
    override fun invoke(it: Any) {
        // No-op
    }

}

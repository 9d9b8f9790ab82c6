/*
 * Adapts an untyped response into a Boolean result for the wrapped callback.
 */
package com.ixletor.vstb7.player.audio.browser.internal

import com.ixletor.vstb7.async.Callback
import com.ixletor.vstb7.error.Error

private class BooleanCallbackHandler(
    private val callback: Callback<Boolean, Error>
) : (Any) -> Unit {
    override fun invoke(response: Any) {
        completeCallback(response)
    }

    private fun completeCallback(it: Any) {
        // Any response that is not a Boolean completes the callback with false rather than
        // failing, and the error slot is always null.
        val result = (it as? Boolean) ?: false
        callback.complete(result, null)
    }

}

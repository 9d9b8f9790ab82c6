/*
 * Adapts an untyped result into a Boolean callback completion; any non-Boolean result completes
 * with false.
 */
package com.ixletor.vstb7.player.audio.browser.internal

import com.ixletor.vstb7.async.Callback
import com.ixletor.vstb7.error.Error

internal class BooleanCallbackHandler2(private val callback: Callback<Boolean, Error>): Function1<Any, Unit> {
    override fun invoke(result: Any) {
        callback.complete((result as? Boolean) ?: false, null)
    }
}

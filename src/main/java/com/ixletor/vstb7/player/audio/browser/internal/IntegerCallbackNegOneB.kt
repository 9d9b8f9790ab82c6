/*
 * Completes an Int callback with the result if it is an Int; anything else yields -1.
 */
package com.ixletor.vstb7.player.audio.browser.internal

import com.ixletor.vstb7.async.Callback
import com.ixletor.vstb7.error.Error

internal class IntegerCallbackNegOneB(private val callback: Callback<Int, Error>): Function1<Any, Unit> {
    override fun invoke(result: Any) {
        callback.complete((result as? Int) ?: -1, null)
    }
}

/*
 * Callback with separate paths for a successful T result and an error of type U, which must extend
 * BridgeException.
 */
package app.network.callback

import exceptions.BridgeException

internal interface ResultCallback2<T, U : BridgeException> {
    fun onError(error: U)
    fun onSuccess(result: T)
}

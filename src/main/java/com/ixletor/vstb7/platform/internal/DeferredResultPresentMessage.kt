/*
 * Lazily supplies a fixed message noting that the deferred token result exists.
 */
package com.ixletor.vstb7.platform.internal

internal object DeferredResultPresentMessage : () -> String {
    override fun invoke(): String = "deferredEnsureTokenResult is non-null"
}

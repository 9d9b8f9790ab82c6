/*
 * Lazily supplies a fixed message noting that a cached token is returned.
 */
package com.ixletor.vstb7.platform.internal

internal object CachedTokenMessage : () -> String {
    override fun invoke(): String = "returning cached token"
}

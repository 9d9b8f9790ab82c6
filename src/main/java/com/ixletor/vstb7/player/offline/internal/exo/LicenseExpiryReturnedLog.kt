/*
 * Formats the dual-license-expiry log line for an expiry string reported by content authorization.
 */
package com.ixletor.vstb7.player.offline.internal.exo

private class LicenseExpiryReturnedLog(private val expiry: String) : () -> String {
    override fun invoke() = "DUAL LICENSE EXPIRY:  License expiry returned by content authorization: $expiry"
}

/*
 * Formats the log line for a license expiry string returned by a license info request.
 */
package com.ixletor.vstb7.player.offline.internal.exo

private class LicenseInfoRequestExpiryLog(private val expiry: String) : () -> String {
    override fun invoke() = "DUAL LICENSE EXPIRY:  License expiry returned by license info request: $expiry"
}

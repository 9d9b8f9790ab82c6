/*
 * Supplies the fixed log message for cancelling pending download expiry monitors.
 */
package com.ixletor.vstb7.player.offline.internal.exo

private object CancelPendingExpiryMonitorsLog : () -> String {
    override fun invoke() = "DUAL LICENSE EXPIRY:  Cancelling pending downloads expiry monitors"
}

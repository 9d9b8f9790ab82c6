/*
 * Returns the constant log message announcing that an expired-downloads monitor is being created.
 */
package com.ixletor.vstb7.player.offline.internal.exo

private object ExpiryMonitorCreatingLog : () -> String {
    override fun invoke() = "DUAL LICENSE EXPIRY:  Creating ExpiredDownloadsMonitor"
}

/*
 * Supplies the fixed log message announcing that download expiry monitoring is being disabled.
 */
package com.ixletor.vstb7.player.offline.internal.exo

private object DisableExpiryMonitoringLog : () -> String {
    override fun invoke() = "DUAL LICENSE EXPIRY:  Disabling downloads expiry monitoring"
}

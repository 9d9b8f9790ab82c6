/*
 * Supplies the fixed tag traced when a download's license request fails.
 */
package com.ixletor.vstb7.player.offline.internal.exo

internal object LicenseFailureLog : Function0<String> {
    override fun invoke(): String {
        return "license_failure"
    }
}

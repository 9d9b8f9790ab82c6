/*
 * Formats a log line with the LicenseInfo's remaining license duration in seconds, read from the
 * info each time invoke runs.
 */
package com.ixletor.vstb7.player.offline.internal.exo

import com.ixletor.vstb7.player.offline.model.LicenseInfo

private class RemainingLicenseDurationLog(private val info: LicenseInfo) : () -> String {
    override fun invoke() = "DUAL LICENSE EXPIRY:  Remaining license duration (sec): ${info.remainingLicenseDurationInSec}"
}

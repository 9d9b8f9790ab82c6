/*
 * Formats the updated-license-expiry log line, converting the epoch time through
 * epochTimeToIso8601UTCDate only when the message is invoked.
 */
package com.ixletor.vstb7.player.offline.internal.exo

import com.ixletor.vstb7.util.epochTimeToIso8601UTCDate

private class LicenseExpiryUpdatedLog(private val epochTime: Long) : () -> String {
    override fun invoke() =
        "DUAL LICENSE EXPIRY:  Updated license expiry ${epochTimeToIso8601UTCDate(epochTime)}"
}

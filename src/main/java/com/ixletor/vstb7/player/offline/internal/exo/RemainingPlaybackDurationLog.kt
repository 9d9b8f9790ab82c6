/*
 * Formats a log line with the remaining playback duration in seconds, read from the held
 * LicenseInfo whenever invoke runs.
 */
package com.ixletor.vstb7.player.offline.internal.exo

import com.ixletor.vstb7.player.offline.model.LicenseInfo

private class RemainingPlaybackDurationLog(private val info: LicenseInfo) : () -> String {
    override fun invoke() = "DUAL LICENSE EXPIRY:  Remaining playback duration (sec): ${info.remainingPlaybackDurationInSec}"
}

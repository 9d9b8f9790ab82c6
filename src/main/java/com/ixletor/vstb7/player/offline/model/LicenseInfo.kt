package com.ixletor.vstb7.player.offline.model

/**
 * Information about the offline license of a download.
 */
data class LicenseInfo(
    /** Remaining license duration, in seconds. */
    val remainingLicenseDurationInSec: Long,
    /** Remaining playback duration, in seconds. */
    val remainingPlaybackDurationInSec: Long
)

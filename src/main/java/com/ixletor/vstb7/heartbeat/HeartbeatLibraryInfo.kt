package com.ixletor.vstb7.heartbeat

import androidx.annotation.Keep

/**
 * Heartbeat library version & other related information
 */
@Keep
object HeartbeatLibraryInfo {

    /**
     * VERSION_INT packs these as major * 1000000 + minor * 1000 + patch, e.g. 7001057. Minor and
     * patch must stay below 1000, or they spill into the next field.
     */
    const val MAJOR_VERSION = 7
    const val MINOR_VERSION = 1
    const val PATCH_VERSION = 57

    /**
     * Full version of vstb heartbeat library in the format `major.minor.patch`
     */
    const val VERSION = "$MAJOR_VERSION.$MINOR_VERSION.$PATCH_VERSION"

    /**
     * The full version of vstb heartbeat library in the format
     * `Heartbeat/major.minor.patch`
     */
    const val VERSION_SLASHY = "Heartbeat/$VERSION"

    /**
     * The full version of vstb heartbeat library as a single integer computed as
     * `major * 1000000 + minor * 1000 + patch`.
     */
    const val VERSION_INT = MAJOR_VERSION * 1000000 + MINOR_VERSION * 1000 + PATCH_VERSION


}

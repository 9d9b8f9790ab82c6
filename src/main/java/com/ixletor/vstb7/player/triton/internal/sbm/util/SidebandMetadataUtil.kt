package com.ixletor.vstb7.player.triton.internal.sbm.util

import java.util.UUID
import java.util.concurrent.TimeUnit

/** Generates the sbm_sid value for sideband url generation. **/
internal fun generateSBMSessionID(): String {
    val uuid = UUID.randomUUID().toString()
    return uuid
}

/**  ID3 Metadata timestamps are in milliseconds, while sideband timestamps are in seconds. */
internal fun normalizeTimestamp(timestampMs: Long): Long {
    // Truncates rather than rounds: 1999 ms becomes 1 s, and -1999 ms becomes -1 s.
    return TimeUnit.MILLISECONDS.toSeconds(timestampMs)
}

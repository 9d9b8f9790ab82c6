package com.ixletor.vstb7.player.offline.internal.exo

import com.ixletor.vstb7.player.model.MediaType
import l6.c_2
import l6.r_2
import l6.s_2

// Builds a new download from this one; by default the progress is copied rather than shared.
fun c_2.copyWith(
    request: s_2 = this.a,
    state: Int = this.b,
    startTimeMs: Long = this.c,
    updateTimeMs: Long = this.d,
    contentLength: Long = this.e,
    stopReason: Int = this.f,
    failureReason: Int = this.g,
    downloadProgress: r_2 = r_2().apply {
        a = this@copyWith.a()
        b = this@copyWith.b()
    }
): c_2 {
    return c_2(
        request,
        state,
        startTimeMs,
        updateTimeMs,
        contentLength,
        stopReason,
        failureReason,
        downloadProgress
    )
}

/**
 * Only 0, 1 and 2 map to a streaming type; any other value, including negatives, becomes OTHER.
 */
fun downloadRequestTypeToMediaType(requestType: Int): MediaType {
    return when (requestType) {
        0 -> MediaType.DASH
        1 -> MediaType.SMOOTH_STREAMING
        2 -> MediaType.HLS
        else -> MediaType.OTHER
    }
}

/**
 * Value 6 has no label and logs as Unknown, like any unlisted state.
 */
fun Int.toLoggableDownloadState(): String {
    return when (this) {
        0 -> "Queued"
        1 -> "Stopped"
        2 -> "Downloading"
        3 -> "Completed"
        4 -> "Failed"
        5 -> "Removing"
        7 -> "Restarting"
        else -> "Unknown"
    }
}

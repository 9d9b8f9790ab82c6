/*
 * Helpers for media3 downloads: one rebuilds a Download with chosen fields replaced, and two turn
 * media3 integer codes into this app's media types or into readable state names for logs.
 */
package com.ixletor.vstb7.player.offline.internal.exo

import com.ixletor.vstb7.player.model.MediaType
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadProgress
import androidx.media3.exoplayer.offline.DownloadRequest

// Builds a new download from this one; by default the progress is copied rather than shared.
fun Download.copyWith(
    request: DownloadRequest = this.request,
    state: Int = this.state,
    startTimeMs: Long = this.startTimeMs,
    updateTimeMs: Long = this.updateTimeMs,
    contentLength: Long = this.contentLength,
    stopReason: Int = this.stopReason,
    failureReason: Int = this.failureReason,
    downloadProgress: DownloadProgress = DownloadProgress().apply {
        // The default builds a fresh progress holder seeded from this download's values, so
        // progress updates on the copy do not change the original.
        bytesDownloaded = this@copyWith.bytesDownloaded
        percentDownloaded = this@copyWith.percentDownloaded
    }
): Download {
    return Download(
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
 * Only codes 0 to 2 get a specific type; any other code, including negative ones, maps to OTHER.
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
 * Codes without a name here, such as 6, log as "Unknown" rather than failing.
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

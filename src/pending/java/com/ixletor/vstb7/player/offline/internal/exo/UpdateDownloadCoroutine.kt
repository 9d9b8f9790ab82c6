/*
 * Applies one download change to the adapter's in-memory map. The removed flag selects deletion by
 * request id; otherwise the Download is inserted or replaces the entry with that id.
 */
package com.ixletor.vstb7.player.offline.internal.exo

import com.google.android.exoplayer2.offline.Download

private class UpdateDownloadCoroutine(
        private val removed: Boolean,
        private val adapter: ExoDownloadManagerAdapter,
        private val download: Download) {

    suspend fun run() {
        if (removed) {
            adapter.exoDownloads.remove(download.request.id)
        } else {
            adapter.exoDownloads[download.request.id] = download
        }
    }
}

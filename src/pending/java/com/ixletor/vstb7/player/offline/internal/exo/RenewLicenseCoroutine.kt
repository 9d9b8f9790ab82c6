/*
 * Rewrites the stored download record so that its request no longer carries a key set id, leaving
 * the other fields of the Download as they were. Only the download index is written, and the
 * adapter's in-memory map is not touched here.
 */
package com.ixletor.vstb7.player.offline.internal.exo

import com.google.android.exoplayer2.offline.DefaultDownloadIndex
import com.google.android.exoplayer2.offline.DownloadRequest
import com.ixletor.vstb7.player.offline.Download

private class RenewLicenseCoroutine(private val download: Download,
                                    private val adapter: ExoDownloadManagerAdapter) {

    suspend fun run() {
        // The cast requires an ExoDownloadAdapter, and any other Download implementation throws
        // ClassCastException. The same cast lets the later download.download access compile
        // through a smart cast.
        val oldRequest = (download as ExoDownloadAdapter).download.request
        // The rebuilt request carries everything except the key set id.
        val newRequest = DownloadRequest.Builder(oldRequest.id, oldRequest.uri)
            .setStreamKeys(oldRequest.streamKeys)
            .setCustomCacheKey(oldRequest.customCacheKey)
            .setData(oldRequest.data)
            .setMimeType(oldRequest.mimeType)
            .build()
        (adapter.downloadIndex as DefaultDownloadIndex).putDownload(download.download.copyWith(request = newRequest))
    }
}

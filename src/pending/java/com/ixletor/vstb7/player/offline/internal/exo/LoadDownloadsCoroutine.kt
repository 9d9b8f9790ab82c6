/*
 * Loads a list of stored downloads into the adapter's in-memory map keyed by request id, marks the
 * adapter as fully loaded, and then asks the expired-downloads monitor, if there is one, to maybe
 * start. A later entry with a duplicate id overwrites an earlier one.
 */
package com.ixletor.vstb7.player.offline.internal.exo

import com.google.android.exoplayer2.offline.Download
import com.ixletor.vstb7.player.offline.ExpiredDownloadsMonitor

private class LoadDownloadsCoroutine(private val downloads: ArrayList<Download>,
                                     private val adapter: ExoDownloadManagerAdapter) {

    suspend fun run() {
        // Downloads stored as in progress are put back into the queued state.
        downloads.forEach {
            // Example: a download saved in STATE_DOWNLOADING is stored as a copy in STATE_QUEUED,
            // while every other state is stored unchanged.
            adapter.exoDownloads[it.request.id] = if (it.state == Download.STATE_DOWNLOADING) it.copyWith(state = Download.STATE_QUEUED) else it
        }
        // This flag is set only after every entry is in the map, and before the monitor is asked
        // to start.
        adapter.allDownloadsLoaded = true
        // Reading the property once into a local lets the null check and the call use the same
        // monitor.
        val monitor: ExpiredDownloadsMonitor? = adapter.expiredDownloadsMonitor
        monitor?.maybeStartMonitoring()
    }
}

/*
 * Suspends a purge until the download manager reports the removal of the download with the given
 * id, then unregisters itself and resumes the continuation with Unit. Removal callbacks for other
 * ids leave it waiting.
 */
package com.ixletor.vstb7.player.offline.internal.exo

import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadManager
import com.ixletor.vstb7.logging.Logger
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

private class PurgeDownloadOneTimeListener(
    private val downloadId: String,
    private val adapter: ExoDownloadManagerAdapter,
    private val continuation: Continuation<Unit>,
    logger: Logger
) : ExoDownloadListenerCompat(logger) {

    override fun onDownloadRemoved(downloadManager: DownloadManager, download: Download) {
        if (download.request.id == downloadId) {
            // The listener is unregistered before resuming so that another removal callback for
            // this id cannot resume the same continuation twice.
            adapter.exoDownloadManager.removeListener(this)
            continuation.resume(Unit)
        }
    }
}

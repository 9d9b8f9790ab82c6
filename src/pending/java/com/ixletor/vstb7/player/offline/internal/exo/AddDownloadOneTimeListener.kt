/*
 * Bridges a download manager callback to a suspended caller. The listener waits for the first
 * change to the download whose request id matches, then detaches itself and resumes the
 * continuation with that Download. Changes to other downloads are ignored and leave it registered.
 */
package com.ixletor.vstb7.player.offline.internal.exo

import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadManager
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.offline.model.DownloadRequest
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

private class AddDownloadOneTimeListener(
    private val request: DownloadRequest,
    private val adapter: ExoDownloadManagerAdapter,
    private val continuation: Continuation<Download>,
    logger: Logger
) : ExoDownloadListenerCompat(logger) {

    override fun onDownloadChanged(downloadManager: DownloadManager, download: Download, finalException: Exception?) {
        if (download.request.id == request.id) {
            // Removing the listener before resuming means a later change for the same id cannot
            // resume the continuation a second time, which would throw.
            adapter.exoDownloadManager.removeListener(this)
            continuation.resume(download)
        }
    }
}

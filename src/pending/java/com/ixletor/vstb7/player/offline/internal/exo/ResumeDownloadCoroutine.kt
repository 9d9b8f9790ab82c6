package com.ixletor.vstb7.player.offline.internal.exo

import com.ixletor.vstb7.player.offline.Download
import com.ixletor.vstb7.player.offline.model.DownloadState
import nf.u_2
import org.json.JSONException

/**
 * Resume download. If it has failed previously, re-add it to start download again.
 *
 * @param d Download to resume
 * @param adapter ExoDownloadManagerAdapter to use
 */
internal suspend fun resumeDownloadCoroutine(d: Download, adapter: ExoDownloadManagerAdapter) {
    when (d.state) {
        // A completed download is left untouched: there is nothing to resume or re-add.
        DownloadState.COMPLETED -> {
            /* Nothing */
        }
        DownloadState.FAILED -> {
            try {
                // The cast throws ClassCastException for any other Download type; that is a
                // RuntimeException, so it is logged below instead of escaping the coroutine.
                var downloadAdapter = d as ExoDownloadAdapter

                // Generate a new request
                val request = downloadAdapter.download.a
                val copyRequestBuilder = u_2.b_2(request.a, request.b)
                    .f(request.d)
                    .c(request.g)
                    .e(request.c)
                    .b(request.f)
                val copyRequest = copyRequestBuilder.a()

                // Failures here are logged and swallowed, so the caller gets no signal that the
                // resume did not happen.
                adapter.exoDownloadManager.c(copyRequest)
            } catch (e: RuntimeException) {
                adapter.downloadLogger.error { "Resume download failed: ${e.message}" }
            } catch (e: JSONException) {
                adapter.downloadLogger.error { "Resume download request could not be parsed: ${e.message}" }
            }
        }
        else -> {
            // Resume download.
            // A stop reason of 0 means no stop reason.
            adapter.exoDownloadManager.z(
                d.id,
                0
            )
        }
    }
}

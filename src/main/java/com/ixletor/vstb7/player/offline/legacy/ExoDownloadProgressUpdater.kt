/*
 * Polls a download manager every two seconds on its own background looper and passes each current
 * download to the adapter's progress callback. start clears any queued tick and posts one; each
 * tick reposts itself; stop clears the queue, and shutdown quits the thread.
 */
package com.ixletor.vstb7.player.offline.legacy

import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit

class ExoDownloadProgressUpdater(
    downloadManagerAdapter: ExoDownloadManagerAdapter
) {
    private val handlerThread = HandlerThread("ProgressUpdater")
    private val handler: Handler
    /**
     * Held weakly so the updater does not keep the adapter alive; once it is collected, the next
     * tick finds null, skips the repost and the loop ends.
     */
    private val weakExoDownloadManagerAdapter = WeakReference(downloadManagerAdapter)
    private val exoDownloadManagerAdapter: ExoDownloadManagerAdapter?
        get() = weakExoDownloadManagerAdapter.get()

    init {
        handlerThread.start()
        this.handler = Handler(handlerThread.looper) { handleMessage(it) }
    }

    private fun handleMessage(msg: Message): Boolean {
        when (msg.what) {
            MSG_START_PROGRESS -> {
                exoDownloadManagerAdapter?.let {
                    it.exoDownloadManager.currentDownloads.forEach { download ->
                        it.onDownloadProgressChanged(download)
                    }
                    handler.sendEmptyMessageDelayed(MSG_START_PROGRESS, TimeUnit.SECONDS.toMillis(2))
                }
                return true
            }
        }

        return true
    }

    fun shutdown() {
        handlerThread.quit()
    }

    @Synchronized
    fun start() {
        handler.removeCallbacksAndMessages(null)
        handler.sendEmptyMessage(MSG_START_PROGRESS)
    }

    @Synchronized
    fun stop() {
        handler.removeCallbacksAndMessages(null)
    }

    companion object {
        // Message types
        private const val MSG_START_PROGRESS = 0
    }
}

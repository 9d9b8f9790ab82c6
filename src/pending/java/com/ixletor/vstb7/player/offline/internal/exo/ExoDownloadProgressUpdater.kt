package com.ixletor.vstb7.player.offline.internal.exo

import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit

/**
 *
 * The progress updater sends download progress updates to ExoDownloadManagerAdapter every 2 seconds.
 *
 * It accomplishes this by scheduling [MSG_START_PROGRESS] every two seconds to a [Handler] created with
 * an instance of [HandlerThread].  Tasks are posted to a handler thread via [Handler.sendEmptyMessage]. Messages are
 * retrieved from the message queue by the [Looper] object that belongs to the HandlerThread.
 *
 */
internal class ExoDownloadProgressUpdater(downloadManagerAdapter: ExoDownloadManagerAdapter) {
    companion object {
        private const val MSG_START_PROGRESS = 0
    }

    /** Reference to ExoDownloadManagerAdapter - Avoid memory leaks  */
    private val weakExoDownloadManagerAdapter = WeakReference(downloadManagerAdapter)
    private val handlerThread = HandlerThread("ProgressUpdater")
    private val handler: Handler
    private var running = false

    /**
     * The thread must be started before its looper is read, otherwise the looper would still be
     * null.
     */
    init {
        handlerThread.start()
        // Messages run on the handler thread, so progress callbacks never run on the thread that
        // calls start.
        handler = Handler(handlerThread.looper) { msg: Message ->
            handleMessage(msg)
        }
    }

    private fun getExoDownloadManagerAdapter(): ExoDownloadManagerAdapter? {
        return weakExoDownloadManagerAdapter.get()
    }

    private fun handleMessage(msg: Message): Boolean {
        if (msg.what == MSG_START_PROGRESS) {
            val downloadManagerAdapter = getExoDownloadManagerAdapter()
            // Once the adapter has been collected, nothing is rescheduled, so the polling loop
            // ends by itself.
            if (downloadManagerAdapter != null) {

                // Notify downloadProgressChanged for every active download - This includes download that are resumed
                // after failure.
                val activeDownloads = downloadManagerAdapter.exoDownloadManager.f()
                for (download in activeDownloads) {
                    downloadManagerAdapter.onDownloadProgressChanged(download)
                }

                // Schedule task to run in a few seconds and return.
                synchronized(this) {
                    if (running) {
                        handler.sendEmptyMessageDelayed(
                            MSG_START_PROGRESS,
                            TimeUnit.SECONDS.toMillis(2)
                        )
                    }
                }
            }
        }
        // Every message is reported as handled, including unknown what values.
        return true
    }

    fun shutdown() {
        // After quit, messages sent to the handler are dropped and start cannot revive the thread.
        handlerThread.quit()
    }

    @Synchronized
    fun start() {
        // Pending messages are cleared first so repeated start calls keep a single 2 second loop
        // instead of stacking several.
        handler.removeCallbacksAndMessages(null)
        running = true
        handler.sendEmptyMessage(MSG_START_PROGRESS)
    }

    @Synchronized
    fun stop() {
        running = false
        handler.removeCallbacksAndMessages(null)
    }
}

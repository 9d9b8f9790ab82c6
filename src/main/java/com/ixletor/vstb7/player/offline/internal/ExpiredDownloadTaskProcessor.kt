package com.ixletor.vstb7.player.offline.internal

import android.content.Context
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.offline.Download
import com.ixletor.vstb7.player.offline.DownloadManager
import com.ixletor.vstb7.player.offline.model.DownloadState
import java.util.concurrent.TimeUnit

/**
 * Prepended to every log line from this processor, so expiry messages can be filtered together.
 */
private const val DLE_LOGGER_TAG = "DUAL LICENSE EXPIRY (Task Processor): "

/**
 * Handles the scheduling, rescheduling, and cancellation of WorkManager tasks
 * related to offline download expiry
 */
internal object ExpiredDownloadTaskProcessor {

        /**
         * Scans all current downloads and schedules expiry tasks for any that
         * are completed.
         */
        fun processAllDownloadsForExpiry(
            context: Context,
            downloadManager: DownloadManager,
            downloadLogger: Logger
        ) {
            downloadLogger.trace { "$DLE_LOGGER_TAG Start processing all completed downloads for expiry" }
            downloadManager.allDownloads.forEach { download ->
                if (download.state == DownloadState.COMPLETED) {
                    // Only COMPLETED downloads get an expiry task. Queued, running or failed
                    // downloads are skipped until a later scan.
                    scheduleExpiryTask(context, download, downloadLogger)
                }
            }
        }

        /**
         * Schedules a one-time work request to delete a download after its
         * expiration time has passed.
         */
        fun scheduleExpiryTask(
            context: Context,
            download: Download,
            downloadLogger: Logger
        ) {
            val expiryTime = download.expiration
            // Zero or a negative value means no expiration. Nothing is enqueued, and any task
            // already scheduled under this name is left in place.
            if (expiryTime <= 0) {
                downloadLogger.trace { "$DLE_LOGGER_TAG Download ${download.id} has no valid expiration. Skipping expiry task." }
                return
            }

            val currentTime = System.currentTimeMillis()
            // Both values are epoch milliseconds. For example, expiration 1_000_000 and now
            // 400_000 give a delay of 600_000 ms, about 600 s.
            val delay = expiryTime - currentTime
            // Unique work name per download id. cancelExpiryTask builds the same string, so the
            // two formats must stay identical.
            val workName = "expiry-${download.id}"

            // A delay of exactly 0 takes the immediate-purge branch.
            if (delay > 0) {
                val inputData = Data.Builder()
                    .putString(ExpiredDownloadWorker.KEY_DOWNLOAD_ID, download.id)
                    .build()

                val workRequest = OneTimeWorkRequestBuilder<ExpiredDownloadWorker>()
                    .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                    .setInputData(inputData)
                    .addTag(workName)
                    .build()

                // Use REPLACE policy to overwrite any existing task for this download
                WorkManager.getInstance(context).enqueueUniqueWork(
                    workName,
                    ExistingWorkPolicy.REPLACE,
                    workRequest
                )
                // toSeconds truncates, so 1_999 ms is logged as 1 second.
                downloadLogger.trace { "$DLE_LOGGER_TAG Scheduled expiry worker for download ${download.id} to run in approximately ${TimeUnit.MILLISECONDS.toSeconds(delay)} seconds." }

            } else {
                // If the download has already expired, schedule it to be purged
                // immediately.
                downloadLogger.warn { "$DLE_LOGGER_TAG License for download ${download.id} has already expired. Scheduling immediate purge." }

                val inputData = Data.Builder()
                    .putString(ExpiredDownloadWorker.KEY_DOWNLOAD_ID, download.id)
                    .build()

                // No initial delay, so the purge is eligible to run at once.
                val workRequest = OneTimeWorkRequestBuilder<ExpiredDownloadWorker>()
                    .setInputData(inputData)
                    .addTag(workName)
                    .build()

                // Use REPLACE policy to overwrite any existing task.
                WorkManager.getInstance(context).enqueueUniqueWork(
                    workName,
                    ExistingWorkPolicy.REPLACE,
                    workRequest
                )
            }
        }

        /**
         * Cancels the pending expiry worker tasks of all completed downloads.
         */
        fun cancelAllExpiryTasks(
            context: Context,
            downloadManager: DownloadManager,
            downloadLogger: Logger
        ) {
            downloadLogger.trace { "$DLE_LOGGER_TAG Cancelling all pending downloads expiry workers" }
            // Only tasks of COMPLETED downloads are cancelled. A task whose download has since
            // changed state stays scheduled.
            downloadManager.allDownloads.forEach { download ->
                if (download.state == DownloadState.COMPLETED) {
                    cancelExpiryTask(context, download, downloadLogger)
                }
            }
        }

        /**
         * Cancels a pending expiry worker task for a specific download.
         */
        fun cancelExpiryTask(context: Context, download: Download, downloadLogger: Logger) {
            val workName = "expiry-${download.id}"
            // Cancelling a name that has no pending work changes nothing in WorkManager.
            WorkManager.getInstance(context).cancelUniqueWork(workName)
            downloadLogger.trace { "$DLE_LOGGER_TAG Cancelled expiry worker for download ${download.id}." }
        }

}

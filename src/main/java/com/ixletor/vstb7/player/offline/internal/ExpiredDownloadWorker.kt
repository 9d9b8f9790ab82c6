/*
 * Runs as a WorkManager job that purges one download through the singleton DownloadManager, using
 * the id ExpiredDownloadTaskProcessor stores under KEY_DOWNLOAD_ID. If no manager has been created
 * yet, it asks for a retry. A missing id or a purge exception ends in failure. An unknown id
 * counts as success because nothing is left to purge.
 */
package com.ixletor.vstb7.player.offline.internal

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.offline.DownloadManager
import com.ixletor.vstb7.player.offline.legacy.ExoDownloadManagerAdapter
import com.ixletor.vstb7.util.epochTimeToIso8601UTCDate

/**
 * A worker that purges a single download whose license has expired.
 */
class ExpiredDownloadWorker(appContext: Context, workerParams: WorkerParameters) :
    CoroutineWorker(appContext, workerParams) {

    val downloadManager: DownloadManager? = DownloadManager.instance
    /**
     * DownloadManager.create only builds an ExoDownloadManagerAdapter, so this cast holds once an
     * instance exists; lazy delays the cast until after the null check in doWork.
     */
    val logger: Logger by lazy { (downloadManager as ExoDownloadManagerAdapter).downloadLogger }

    companion object {
        private const val DLE_LOGGER_TAG = "DUAL LICENSE EXPIRY (Worker): "
        /**
         * ExpiredDownloadTaskProcessor writes the id under this key, so both sides must keep the
         * same string.
         */
        const val KEY_DOWNLOAD_ID = "download_id_key"
    }

    override suspend fun doWork(): Result {
        // Without a download manager there is no logger and nothing to purge with yet.
        if (downloadManager == null) {
            return Result.retry()
        }
        // We only need the downloadId from the input data.
        val downloadId = inputData.getString(KEY_DOWNLOAD_ID)
        if (downloadId.isNullOrEmpty()) {
            logger.error { "$DLE_LOGGER_TAG Missing downloadId in worker input." }
            return Result.failure()
        }

        val download = downloadManager?.getDownloadById(downloadId)
        if (download == null) {
            logger.warn { "$DLE_LOGGER_TAG Download with ID $downloadId not found for purging." }
            return Result.success()
        }

        logger.trace { "$DLE_LOGGER_TAG Purge triggered for ${download.mediaURL} (ID: $downloadId) when license expired at ${epochTimeToIso8601UTCDate(download.expiration)}" }

        return try {
            downloadManager.purgeDownload(download)
            logger.trace { "$DLE_LOGGER_TAG Successfully purged download $downloadId." }
            Result.success()
        } catch (e: Exception) {
            logger.error (e){ "$DLE_LOGGER_TAG Error purging download $downloadId."  }
            // Failure is final for this request, so WorkManager does not run it again.
            Result.failure()
        }
    }
}

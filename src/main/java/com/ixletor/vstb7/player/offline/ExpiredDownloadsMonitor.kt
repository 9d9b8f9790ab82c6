package com.ixletor.vstb7.player.offline

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.offline.model.DownloadState
import com.ixletor.vstb7.util.epochTimeToIso8601UTCDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

private const val EXPIRED_DOWNLOAD_ID = "EXPIRED_DOWNLOAD_ID"
private const val DLE_LOGGER_TAG = "DUAL LICENSE EXPIRY: "

/**
 * Monitors completed downloads so that they get deleted when the associated
 * license expires.
 *
 */
internal class ExpiredDownloadsMonitor(
    val appContext: Context,
    val downloadManager: DownloadManager,
    val downloadLogger: Logger,
) {
    /**
     * A missing alarm service would throw a ClassCastException here when the monitor is
     * constructed.
     */
    private val alarmManager: AlarmManager = appContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    /**
     * Keyed by mediaURL and holds the exact PendingIntent given to AlarmManager, so
     * cancelMonitoring can cancel that alarm. It only knows alarms set through this instance.
     */
    private val expiredDownloadTriggers = mutableMapOf<String, PendingIntent>()

    /**
     * Cancel monitoring for all downloads that are complete
     */
    fun cancelMonitoring() {
        // Only COMPLETED downloads are considered; downloads in any other state keep whatever
        // alarm they have.
        downloadManager.allDownloads.forEach { download ->
            if (download.state == DownloadState.COMPLETED) {
                this.cancelMonitoring(download)
            }
        }
    }

    /**
     * Cancel monitoring for a specific download
     * @param download The download to stop monitoring
     */
    fun cancelMonitoring(download: Download) {
        expiredDownloadTriggers[download.mediaURL]?.also { pendingIntent ->
            downloadLogger.trace {
                "${DLE_LOGGER_TAG} Cancelling license expiry monitoring for download: ${download.id}"
            }
            alarmManager.cancel(pendingIntent)
        }
        // Runs even when no trigger was recorded, so cancelling an unmonitored download does
        // nothing.
        expiredDownloadTriggers.remove(download.mediaURL)
    }

    /**
     * Set an alarm so that the system notifies us when the download has expired
     * @param download The download to monitor
     */
    private fun setLicenseExpiryAlarm(download: Download) {
        // Epoch milliseconds, used directly as the RTC_WAKEUP wall-clock trigger time below.
        val expiry = download.expiration
        val expiryDate = epochTimeToIso8601UTCDate(expiry)
        downloadLogger.trace { "${DLE_LOGGER_TAG} License will expire on: $expiryDate" }

        val pendingIntent =
            Intent(appContext, ExpiredDownloadAlarmReceiver::class.java).run {
                putExtra(EXPIRED_DOWNLOAD_ID, download.id)
                // The request code is derived from download.id. With FLAG_UPDATE_CURRENT,
                // monitoring the same id again reuses the PendingIntent and refreshes its extras,
                // so the alarm is rescheduled rather than duplicated. Android 12+ requires the
                // explicit mutability flag.
                PendingIntent.getBroadcast(
                    /* context = */ appContext,
                    /* requestCode = */ download.id.hashCode(),
                    /* intent = */ this,
                    /* flags = */ PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                )
            }
        expiredDownloadTriggers[download.mediaURL] = pendingIntent
        // Exact and allowed while idle, so Doze cannot defer the deletion. An expiry already in
        // the past fires almost at once.
        alarmManager.setExactAndAllowWhileIdle(
            /* type = */ AlarmManager.RTC_WAKEUP,
            /* triggerAtMillis = */ expiry,
            /* operation = */ pendingIntent,
        )
    }

    /**
     * Start monitoring for all downloads that are complete
     */
    fun maybeStartMonitoring() {
        downloadManager.allDownloads.forEach { download ->
            if (download.state == DownloadState.COMPLETED) {
                downloadLogger.trace {
                    "${DLE_LOGGER_TAG} Starting license expiry monitoring for download: ${download.id}"
                }
                setLicenseExpiryAlarm(download)
            }
        }
    }

    /**
     * Start monitoring a specific download
     * @param download The download to start monitoring
     */
    fun startMonitoring(download: Download) {
        downloadLogger.trace {
            "${DLE_LOGGER_TAG} Starting license expiry monitoring for download: ${download.id}"
        }
        setLicenseExpiryAlarm(download)
    }
}

/**
 * Handles the expiry of a download by deleting the downloaded asset.
 */
internal class ExpiredDownloadAlarmReceiver : BroadcastReceiver() {
    /**
     * SupervisorJob keeps one failed purge from cancelling the scope for later launches.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onReceive(
        context: Context,
        intent: Intent?,
    ) {
        // A null intent, a missing extra, or an id no longer in the download list ends here
        // without any action.
        val expiredDownloadId = intent?.getStringExtra(EXPIRED_DOWNLOAD_ID)
        val downloadManager = DownloadManager.instance
        val expiredDownload = downloadManager?.allDownloads?.firstOrNull { it.id == expiredDownloadId }
        if (downloadManager != null && expiredDownload != null) {
            // onReceive runs on the main thread, so the purge is moved to IO.
            coroutineScope.launch(Dispatchers.IO) {
                DownloadManager.getDefaultLogger().trace {
                    "${DLE_LOGGER_TAG} Download removal triggered for download " +
                        "${expiredDownload.mediaURL} when license expired at " +
                        epochTimeToIso8601UTCDate(expiredDownload.expiration)
                }
                downloadManager.purgeDownload(expiredDownload)
            }
        }
    }
}

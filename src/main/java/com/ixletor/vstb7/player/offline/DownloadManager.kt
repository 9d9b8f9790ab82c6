package com.ixletor.vstb7.player.offline

import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.drm.DRMDelegate
import com.ixletor.vstb7.player.offline.legacy.ExoDownloadManagerAdapter
import com.ixletor.vstb7.player.offline.model.DownloadProperties
import com.ixletor.vstb7.player.offline.model.DownloadRequest
import com.ixletor.vstb7.player.offline.model.LicenseInfo
import org.json.JSONException

/**
 * The DownloadManager coordinates and manages a set of downloads.
 */
interface DownloadManager {

    /**
     * Defines listener methods for download management related events.
     */
    interface Listener {

        /**
         * Called when the download state has changed.
         */
        fun onDownloadStateChanged(download: Download) {}

        /**
         * Called when there is a download progress update.
         */
        fun onDownloadProgress(download: Download) {}

        /**
         * Called when the download is completely removed.
         */
        fun onDownloadRemoved(download: Download) {}


        /**
         * Called when the waiting-for-requirements status of the queued
         * downloads has changed.
         */
        fun onWaitingForRequirementsChanged()  {}

        /**
         * Called when the download expiry has changed.
         */
        fun onDownloadExpiryChanged(download: Download) {}
    }

    /**
     *  Contains configuration for download/downloader tuning.
     */
    var downloadProperties: DownloadProperties

    /**
     * Holds the instance of DRMDelegate to be used.
     */
    var drmDelegate: DRMDelegate

    /**
     * Information about the license of a download.
     */
    suspend fun requestLicenseInfo(download: Download): Result <LicenseInfo, Error>

    /**
     * Returns the a list of active Downloads.
     */
    val currentDownloads: List<Download>

    /**
     * Return the entire active Download collection.
     */
    val allDownloads: List <Download>

    /**
     * Returns true if the DownloadManager is initialized.
     */
    val isInitialized: Boolean


    /**
     * Listener registration exposes no ordering or duplicate rules here; callbacks have empty
     * defaults, so a listener overrides only the events it needs.
     */
    fun addListener(listener: Listener)

    fun removeListener(listener: Listener)

    /**
     * Initiates an asynchronous DownloadManager shutdown proceedure.
     */
    suspend fun shutdown()

    /**
     * Create and start a new download.
     */
    suspend fun enqueueDownload(request: DownloadRequest): Result <Download, Error>

    /**
     * Renews the license of a download.
     */
    @Throws (JSONException::class)
    /**
     * Beyond the Error result, this may also throw JSONException, so callers must handle both
     * paths.
     */
    suspend fun renewLicense(download: Download): Result <Unit, Error>

    /**
     *  This call will delete a Download.
     */
    suspend fun purgeDownload(download: Download)

    /**
     * Purges only the license of a download.
     */
    suspend fun purgeLicense(download: Download): Result <Unit, Error>

    /**
     * Resumes a paused download.
     */
    fun resumeDownload(download: Download)

    /**
     * Resume all active downloads.
     */
    fun resumeDownloads()

    /**
     * Temporarily pause all the queued downloads.
     */
    fun pauseDownloads()

    /**
     * Pauses an active download.
     */
    fun pauseDownload(download: Download)

    /**
     * Gets a Download by the unique ID.
     */
    fun getDownloadById(id: String): Download?

    /**
     * Updates the ability of a download to be automatically purged upon expiry.
     */
    fun updateDownloadsAutoPurgeOnExpiry(autoPurgeOnExpiry: Boolean)

    companion object {
        private const val DOWNLOADER_TAG = "DOWNLOAD_MANAGER"
        // Built on first use, so creating the logger factory is deferred until a log call or
        // create() needs it. Messages carry the DOWNLOAD_MANAGER tag and call-site info.
        private val  defaultLogger: Logger by lazy {
            FoundationFactory.defaultPlatformFactory().loggerWith {
                tag(DOWNLOADER_TAG)
                prefixCallSiteInfo(true)
                maxVerboseLevel (Logger.DEFAULT_LOGGER_LEVEL)
            }
        }

        // Null until create() runs. After that it is never reset, so the single instance lives for
        // the rest of the process.
        private var internalInstance: DownloadManager? = null
        val instance: DownloadManager?
            get() =  internalInstance

        // Internal accessor, so the lazy logger can serve as a default argument in create().
        internal fun getDefaultLogger(): Logger = defaultLogger

        // Only one manager may exist per process. A second call throws IllegalStateException, even
        // if the arguments differ.
        fun create(context: Any?, logger: Logger = getDefaultLogger(), drmDelegate: DRMDelegate, downloadProperties: DownloadProperties = DownloadProperties()) : DownloadManager {
            if (internalInstance != null) {
                throw IllegalStateException("DownloadManager can be built only once.")
            }
            // The concrete type is always ExoDownloadManagerAdapter. ExpiredDownloadWorker casts
            // instance to that type to reach its logger.
            internalInstance = ExoDownloadManagerAdapter(context, logger, drmDelegate, downloadProperties)
            return internalInstance!!
        }
    }
}

package com.ixletor.vstb7.player.offline.legacy

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.util.ArrayMap
import android.util.Log
import androidx.media3.common.util.Util
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.RenderersFactory
import androidx.media3.exoplayer.offline.DefaultDownloadIndex
import androidx.media3.exoplayer.offline.DefaultDownloaderFactory
import androidx.media3.exoplayer.offline.DownloadHelper
import androidx.media3.exoplayer.offline.DownloadIndex
import androidx.media3.exoplayer.scheduler.Requirements
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.drm.DRMDelegate
import com.ixletor.vstb7.player.model.DRMScheme
import com.ixletor.vstb7.player.model.MediaType
import com.ixletor.vstb7.player.offline.Download
import com.ixletor.vstb7.player.offline.DownloadManager
import com.ixletor.vstb7.player.offline.internal.ExpiredDownloadTaskProcessor
import com.ixletor.vstb7.player.offline.internal.exo.APP_EXPIRATION
import com.ixletor.vstb7.player.offline.internal.exo.ExoDownloadAdapter
import com.ixletor.vstb7.player.offline.legacy.license.DefaultDownloadLicenseHandlerFactory
import com.ixletor.vstb7.player.offline.legacy.license.DownloadLicenseHandlerFactory
import com.ixletor.vstb7.player.offline.model.DownloadProperties
import com.ixletor.vstb7.player.offline.model.DownloadRequest
import com.ixletor.vstb7.player.offline.model.DownloadRequirements
import com.ixletor.vstb7.player.offline.model.DownloadState
import com.ixletor.vstb7.player.offline.model.LicenseInfo
import com.ixletor.vstb7.player.offline.util.DownloadUtil
import com.ixletor.vstb7.store.KeyValueStore
import com.ixletor.vstb7.store.internal.AndroidKeyValueStore
import com.ixletor.vstb7.util.epochTimeToIso8601UTCDate
import com.ixletor.vstb7.util.stackTraceString
import com.ixletor.vstb7.util.toBase64
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONException
import org.json.JSONObject
import androidx.media3.exoplayer.offline.Download as ExoDownload
import androidx.media3.exoplayer.offline.DownloadManager as ExoDownloadManager
import androidx.media3.exoplayer.offline.DownloadRequest as ExoDownloadRequest

/**
 * Exoplayer based download manager
 */

class ExoDownloadManagerAdapter internal constructor(
    private val platformContext: Any?,
    internal val downloadLogger: Logger,
    override var drmDelegate: DRMDelegate,
    override var downloadProperties: DownloadProperties
) : ExoDownloadListenerCompat(downloadLogger), DownloadManager {
    companion object {
        const val DUAL_LICENSE_EXPIRY_FLOW_TAG = "DUAL LICENSE EXPIRY: "

        private const val RENTALS_LICENSE_EXPIRY_STORE = "rentalsLicenseExpiry"
        private const val RENTALS_PLAYBACK_REMAINING_STORE = "rentalsPlaybackRemaining"

        private const val STREAMS_SELECTION_TIMEOUT_MS = 5000L
    }

    /**
     * The constructor throws ClassCastException unless platformContext is an Application.
     */
    private val appContext = platformContext as Application
    /**
     * With SupervisorJob, one failing coroutine does not cancel the others launched here.
     */
    internal val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    internal val preparedDownloadHelpers: MutableMap<String, DownloadHelper> = ArrayMap()
    internal val exoDownloads = ArrayMap<String, ExoDownload>()
    private val exoProgressUpdater = ExoDownloadProgressUpdater(this)
    /**
     * Listeners are held weakly, so registering one does not keep it alive. The copy-on-write set
     * lets callbacks iterate while listeners are added or removed.
     */
    private val listeners = CopyOnWriteArraySet<WeakReference<DownloadManager.Listener>>()
    internal val licenseHandlerFactory: DownloadLicenseHandlerFactory =
        DefaultDownloadLicenseHandlerFactory(drmDelegate, downloadLogger)
    /**
     * The pool size must be positive, or newFixedThreadPool throws IllegalArgumentException during
     * construction.
     */
    private val downloadExecutor: ExecutorService = Executors.newFixedThreadPool(downloadProperties.maxDownloadTasks)
    private val rentalsLicenseExpiryDataStore: KeyValueStore =
        AndroidKeyValueStore.keyValueStoreFor(platformContext, RENTALS_LICENSE_EXPIRY_STORE)
    private val rentalsPlaybackRemainingDataStore: KeyValueStore =
        AndroidKeyValueStore.keyValueStoreFor(platformContext, RENTALS_PLAYBACK_REMAINING_STORE)
    internal var allDownloadsLoaded = false
    internal var downloadsAutoPurgeOnExpiry = false

    // Channel used to synchronise download request coroutine execution
    // until track selection taking place in 'Main' thread is completed
    // This Channel is used by track selection call back to notify
    // once the download request coroutine can continue further.
    internal val downloadEnqueuContinuation = Channel<Boolean>(Channel.CONFLATED)

    internal val renderersFactory: RenderersFactory
    internal val downloadDataSourceFactory: DataSource.Factory
    internal val exoDownloadManager: ExoDownloadManager
    internal val downloadIndex: DownloadIndex

    init {
        downloadsAutoPurgeOnExpiry = downloadProperties.downloadsAutoPurgeOnExpiry

        val defaultDownloadIndex = DefaultDownloadIndex(databaseProvider(appContext))
        renderersFactory = DefaultRenderersFactory(appContext).setExtensionRendererMode(0)
        downloadDataSourceFactory =
            buildDataSourceFactory(appContext, DownloadUtil.getDownloadCache()) as CacheDataSource.Factory
        exoDownloadManager = ExoDownloadManager(
            appContext,
            defaultDownloadIndex,
            DefaultDownloaderFactory(downloadDataSourceFactory as CacheDataSource.Factory, downloadExecutor)
        )

        // Set up download manager configuration
        exoDownloadManager.maxParallelDownloads = downloadProperties.maxParallelDownloads
        exoDownloadManager.minRetryCount = downloadProperties.minRetryCount

        // All the provided download requirements are or-ed together into a single exo requirements flag.
        val requirements: List<DownloadRequirements> = downloadProperties.requirements
        // first() throws NoSuchElementException when no requirements are configured. The first
        // element is or-ed in again by the loop, which is harmless. For example, flags 1 and 4
        // give 5.
        var requirementsList: Int = requirements.first().toExoRequirement()
        for (downloadRequirements in requirements) {
            requirementsList = requirementsList or downloadRequirements.toExoRequirement()
        }
        exoDownloadManager.requirements = Requirements(requirementsList)
        // Register this class instance for download listener callbacks
        exoDownloadManager.addListener(this)
        // The download index holds the available downloads and their states
        downloadIndex = exoDownloadManager.downloadIndex

        // Exoplayer needs to be initialized asynchronously i.e. maintain a boolean flag
        // for the status. The following operation starts acquiring all current downloads with
        // their relevant statuses.
        loadDownloads()
    }

    override val allDownloads: List<Download>
        get() {
            // A JSONException from any one download makes the whole result empty. This getter does
            // not check initialization and only reflects entries already posted to the map.
            try {
                val downloads = mutableListOf<ExoDownloadAdapter>()
                exoDownloads.filterValues { it != null }.values.forEach { exoDownload ->
                    val exoDownloadAdapter = ExoDownloadAdapter(exoDownload, downloadLogger)
                    // Retrieve the persisted license expiry time from its data store & set it
                    // onto the the current download object
                    val licenseExpiry = retrieveLicenseExpiry(exoDownloadAdapter.mediaURL)
                    exoDownloadAdapter.expiration = licenseExpiry
                    downloads.add(exoDownloadAdapter)
                }
                return downloads
            } catch (e: JSONException) {
                downloadLogger.error { "Download parsing failed: $e. Returning empty list." }
                return listOf()
            }
        }

    override val currentDownloads: List<Download>
        get() {
        verifyInitialized {
            // Note: exoDownloadManager.currentDownloads gives the ongoing/active downloads
            val downloads = mutableListOf<Download>()
            try {
                exoDownloadManager.currentDownloads.forEach { exoDownload ->
                    val exoDownloadAdapter = ExoDownloadAdapter(exoDownload, downloadLogger)
                    // Retrieve the persisted license expiry time from its data store & set it
                    // onto the the current download object
                    val licenseExpiry = retrieveLicenseExpiry(exoDownloadAdapter.mediaURL)
                    exoDownloadAdapter.expiration = licenseExpiry
                    downloads.add(exoDownloadAdapter)
                }
                return downloads
            } catch (e: JSONException) {
                downloadLogger.error { "Download parsing failed $e. Returning empty list." }
                return listOf()
            }
        }
    }

    override fun getDownloadById(id: String): Download? {
        // Adapters are rebuilt on every call. Returns null when the id is unknown or parsing
        // fails.
        return allDownloads.find { it.id == id }
    }

    override val isInitialized: Boolean
        get() {
        // Both conditions are required: the map loaded here and the state reported by
        // exoDownloadManager.
        return allDownloadsLoaded && exoDownloadManager.isInitialized
    }

    override fun pauseDownload(download: Download) {
        verifyInitialized {
            // Work is launched and the call returns at once, so callers get no result or error.
            coroutineScope.launch(Dispatchers.IO) {
                exoDownloadManager.setStopReason(download.id, 1)
            }
        }
    }

    /**
     * Not guarded by verifyInitialized, unlike the single-download variant.
     */
    override fun pauseDownloads() = exoDownloadManager.pauseDownloads()

    override fun resumeDownload(download: Download) {
        verifyInitialized {
            coroutineScope.launch(Dispatchers.IO) {
                when (download.state) {
                    // No action for completed Download
                    DownloadState.COMPLETED -> {}
                    // A failed Download is added again with a rebuilt request
                    DownloadState.FAILED -> {
                        try {
                            // A Download not created by this class fails the cast, and the
                            // RuntimeException catch below logs it. The request is rebuilt from
                            // the stored request fields and added again.
                            val exoDownload = (download as ExoDownloadAdapter).download
                            val request = ExoDownloadRequest.Builder(exoDownload.request.id, exoDownload.request.uri)
                                .setStreamKeys(exoDownload.request.streamKeys)
                                .setData(exoDownload.request.data)
                                .setCustomCacheKey(exoDownload.request.customCacheKey)
                                .setMimeType(exoDownload.request.mimeType)
                                .build()
                            exoDownloadManager.addDownload(request)
                        } catch (e: RuntimeException) {
                            downloadLogger.error { "Resume failed : ${e.stackTraceString()}" }
                        } catch (e: JSONException) {
                            downloadLogger.error { "Download parsing failed: $e" }
                        }
                    }
                    else -> exoDownloadManager.setStopReason(download.id, 0)
                }
            }
        }
    }

    /**
     * Not guarded by verifyInitialized, unlike the single-download variant.
     */
    override fun resumeDownloads() = exoDownloadManager.resumeDownloads()

    override suspend fun enqueueDownload(request: DownloadRequest): Result<Download, Error> {
        verifyInitialized {
            return withContext(Dispatchers.IO) {
                try {
                    // Prepare Downloads and set up track selection.
                    val downloadHelper = prepareContent(appContext, request)
                    // Fetch the offline license
                    val licenseResult = downloadLicense(request, downloadHelper)
                    if (licenseResult is Result.Failure)
                        return@withContext Result.Failure(licenseResult.value)
                    // Cast result into keySetId
                    val keySetID = (licenseResult as Result.Success<ByteArray, Error>).value
                    downloadLogger.info { "keySetID " + keySetID.toBase64() }

                    // if the selection was requested then do not proceed until required track selection done
                    // first track selection required for vod content. Also add timeout of 5 seconds in case
                    // track selection doesn't complete within 5 seconds

                    var trackSelectionAvailable = true

                    if (request.mediaType != MediaType.OTHER) {
                        val mainLooper = Looper.getMainLooper()
                        // On the main thread the streams are chosen synchronously, and the channel
                        // is not used.
                        if (Looper.myLooper() == mainLooper) {
                            chooseStreams(appContext, request, downloadHelper)
                        } else {
                            // Drop any late signal left from an earlier selection
                            downloadEnqueuContinuation.tryReceive()
                            Handler(mainLooper).post {
                                // Streams Selection to be done on 'Main' thread
                                chooseStreams(appContext, request, downloadHelper)
                                // Send a notification
                                downloadEnqueuContinuation.trySend(true)
                            }
                            // wait for the track selection if this call is not made from Main thread
                            trackSelectionAvailable = withTimeoutOrNull(STREAMS_SELECTION_TIMEOUT_MS) {
                                downloadEnqueuContinuation.receive()
                            } == true
                        }

                        if (!trackSelectionAvailable) return@withContext Result.Failure(
                            Error(8389122, "Unable to Enqueue Download")
                        )
                    }
                    // Metadata, expiration and keySetId are added onto the download request data.
                    val exoDownload = addDownload(request, downloadHelper, keySetID)
                    updateDownload(exoDownload)
                    try {
                        val download = ExoDownloadAdapter(exoDownload, downloadLogger)
                        // Update the download expiry
                        updateDownloadExpiry(request, exoDownload, download)
                        return@withContext Result.Success(download)
                    } catch (e: JSONException) {
                        return@withContext Result.Failure(
                            Error(8389121, "Download parsing failed", e)
                        )
                    }
                } catch (e: Exception) {
                    return@withContext Result.Failure(
                        Error(8389121, "Unable to Enqueue Download", e)
                    )
                } finally {
                    // The prepared helper is disposed once the request has been built from it, or
                    // once a step has failed.
                    disposeContent(request)
                }
            }
        }
    }

    /**
     * Purge a [Download] from the disk cache.
     * - Use this API to update the disk cache and remove media that is no longer valid for playback.
     * - A scheduled expiry task of the [Download] is cancelled when auto purge on expiry is enabled.
     */
    override suspend fun purgeDownload(download: Download) {
        // The expiry task is cancelled before removal starts, so it is cancelled even if removal
        // never completes.
        if (downloadsAutoPurgeOnExpiry) {
            ExpiredDownloadTaskProcessor.cancelExpiryTask(appContext, download, downloadLogger)
        }

        val downloadId = download.id
        // Suspends until a removal is reported for this id. The listener is registered before
        // removal starts, so the event cannot be missed. If no removal event arrives for the id,
        // the coroutine never resumes.
        suspendCoroutine<Unit> { continuation ->
            val oneTimeListener = object : ExoDownloadListenerCompat(downloadLogger) {
                override fun onDownloadRemoved(downloadManager: ExoDownloadManager, download: ExoDownload) {
                    if (download.request.id == downloadId) {
                        exoDownloadManager.removeListener(this)
                        continuation.resume(Unit)
                    }
                }
            }

            exoDownloadManager.addListener(oneTimeListener)
            exoDownloadManager.removeDownload(download.id)
        }
    }

    /**
     * Purges the offline license of a [Download] through a license handler created for its
     * media type and DRM scheme.
     */
    override suspend fun purgeLicense(download: Download): Result<Unit, Error> {
        // Throws IllegalStateException for a Download from another manager.
        check(download is ExoDownloadAdapter) { "The Download passed is not compatible with ExoDownloadMgr" }

        return licenseHandlerFactory.createLicenseHandler(
                downloadRequestTypeToMediaType(Util.inferContentTypeForUriAndMimeType(download.download.request.uri, download.download.request.mimeType)),
                if (download.keySetID.isNotEmpty()) DRMScheme.WIDEVINE else DRMScheme.NONE
            ).purgeLicense(download)
    }

    /**
     * Renew the offline license for a completed [Download].
     *
     * On success the stored download is updated.
     */
    override suspend fun renewLicense(download: Download): Result<Unit, Error> {
        check(download is ExoDownloadAdapter) { "The Download passed is not compatible with ExoDownloadMgr." }
        // Renewal is rejected with IllegalStateException for any state other than COMPLETED.
        check(download.state == DownloadState.COMPLETED) { "Can renew license only on completed downloads." }

        val exoDownload = JSONObject()
        exoDownload.put("com.ixletor.vstb7.download.APP_METADATA", download.metadata)

        if (download.keySetID.isNotEmpty())
            exoDownload.put("com.ixletor.vstb7.downlaod.OFFLINE_KEYSET_ID", download.keySetID.toBase64())

        val result = licenseHandlerFactory.createLicenseHandler(
            downloadRequestTypeToMediaType(Util.inferContentTypeForUriAndMimeType(download.download.request.uri, download.download.request.mimeType)),
            if (download.keySetID.isNotEmpty()) DRMScheme.WIDEVINE else DRMScheme.NONE
        ).renewLicense(download)

        when (result) {
            // Update the download request
            is Result.Success -> {
                exoDownload.put("com.ixletor.vstb7.downlaod.OFFLINE_KEYSET_ID", result.value.toBase64())
                withContext(Dispatchers.IO) {
                    val request = download.download.request
                    // The stored expiration stays as enqueueDownload wrote it.
                    exoDownload.putOpt(APP_EXPIRATION, JSONObject(String(request.data)).opt(APP_EXPIRATION))
                    val req = ExoDownloadRequest.Builder(request.id, request.uri)
                        .setStreamKeys(request.streamKeys)
                        .setData(exoDownload.toString().toByteArray())
                        .setCustomCacheKey(request.customCacheKey)
                        .setMimeType(request.mimeType)
                        .build()
                    val renewed = download.download.copyWith(req)
                    (downloadIndex as DefaultDownloadIndex).putDownload(renewed)
                    updateDownload(renewed)
                }
            }
            is Result.Failure -> return Result.Failure(result.value)
        }
        return Result.Success(Unit)
    }

    /**
     * Requests for the current License information of the [Download]
     *
     * Success -> returns [LicenseInfo] Result object
     * Failure -> returns [Error] Result object
     */
    override suspend fun requestLicenseInfo(download: Download): Result<LicenseInfo, Error> {
        check(download is ExoDownloadAdapter) { "The Download passed is not compatible with ExoDownloadMgr" }

        return licenseHandlerFactory.createLicenseHandler(
            downloadRequestTypeToMediaType(Util.inferContentTypeForUriAndMimeType(download.download.request.uri, download.download.request.mimeType)),
            if (download.keySetID.isNotEmpty()) DRMScheme.WIDEVINE else DRMScheme.NONE
        ).requestLicenseInfo(download)
    }

    private suspend fun updateDownloadExpiry(
        request: DownloadRequest,
        exoDownload: ExoDownload,
        download: Download
    ) {
        val expirationTimestamp = epochTimeToIso8601UTCDate(request.expiration)
        downloadLogger.info { "${DUAL_LICENSE_EXPIRY_FLOW_TAG} License expiry returned by content authorization: $expirationTimestamp" }

        val downloadURL = exoDownload.request.uri.toString()
        // Failure to get license info is not propagated. The content authorization values are used
        // instead.
        when (val result = requestLicenseInfo(download)) {
            is Result.Success -> {
                val downloadStartTime = epochTimeToIso8601UTCDate(exoDownload.startTimeMs)
                downloadLogger.trace { "${DUAL_LICENSE_EXPIRY_FLOW_TAG} Download start time: $downloadStartTime" }
                downloadLogger.trace { "${DUAL_LICENSE_EXPIRY_FLOW_TAG} Remaining license duration (sec): ${result.value.remainingLicenseDurationInSec}" }
                downloadLogger.trace { "${DUAL_LICENSE_EXPIRY_FLOW_TAG} Remaining playback duration (sec): ${result.value.remainingPlaybackDurationInSec}" }

                // Calculate the license expiry by adding the remaining license duration to download start time
                val licenseExpiryMs =
                    exoDownload.startTimeMs + TimeUnit.SECONDS.toMillis(result.value.remainingLicenseDurationInSec)

                val licenseExpiryTimestamp = epochTimeToIso8601UTCDate(licenseExpiryMs)
                downloadLogger.trace { "${DUAL_LICENSE_EXPIRY_FLOW_TAG} License expiry returned by license info request: $licenseExpiryTimestamp" }

                // Values are keyed by download URL, so downloads sharing a URL share one stored
                // expiry and playback value.
                storeLicenseExpiry(downloadURL, licenseExpiryMs)
                storePlaybackRemaining(downloadURL, result.value.remainingPlaybackDurationInSec)
                download.expiration = licenseExpiryMs
            }
            is Result.Failure -> {
                // Set the content authorization license expiry on error
                storeLicenseExpiry(downloadURL, request.expiration)
                // This stores the value from the request when license info is not available.
                storePlaybackRemaining(downloadURL, request.playbackExpiryDuration)
                download.expiration = request.expiration
                downloadLogger.error { "${DUAL_LICENSE_EXPIRY_FLOW_TAG} Error during license info fetch: ${result.value}" }
            }
        }
    }

    private suspend fun addDownload(
        request: DownloadRequest,
        helper: DownloadHelper,
        keySetId: ByteArray
    ): ExoDownload {
        // Metadata stored as data of the exo download request.
        val exoDownload = JSONObject()
        exoDownload.put("com.ixletor.vstb7.download.APP_METADATA", request.metadata)
        if (keySetId.isNotEmpty()) {
            // These key literals are also used in renewLicense, and stored downloads are read back
            // with them. Changing one spelling separates the writers from the readers.
            exoDownload.put("com.ixletor.vstb7.downlaod.OFFLINE_KEYSET_ID", keySetId.toBase64())
        }
        exoDownload.put("com.ixletor.vstb7.downlaod.APP_EXPIRATION", request.expiration)

        // Add the download onto Exoplayer and wait until Exoplayer reports the download
        // for this request.
        return suspendCoroutine { continuation ->
            val oneTimeListener = object : ExoDownloadListenerCompat(downloadLogger) {
                override fun onDownloadChanged(downloadManager: ExoDownloadManager, download: ExoDownload, exception: Exception?) {
                    if (download.request.id == request.id) {
                        // The listener removes itself before resuming, so the continuation is
                        // resumed only once. A second resume would throw IllegalStateException.
                        exoDownloadManager.removeListener(this)
                        continuation.resume(download)
                    }
                }
            }

            exoDownloadManager.addListener(oneTimeListener)
            // Kotlin's toByteArray encodes as UTF-8.
            val metaData = exoDownload.toString().toByteArray()
            exoDownloadManager.addDownload(helper.getDownloadRequest(request.id, metaData))
        }
    }

    private fun updateDownload(exoDownload: ExoDownload, removed: Boolean = false) {
        // Every write to exoDownloads is posted to Main, so the map is changed from a single
        // thread. The caller returns before the change is visible.
        coroutineScope.launch(Dispatchers.Main) {
            if (removed) exoDownloads.remove(exoDownload.request.id)
            else exoDownloads[exoDownload.request.id] = exoDownload
        }
    }

    /**
     * Inline is required: enqueueDownload and getCurrentDownloads return from inside the block,
     * and that non-local return only compiles because the lambda is inlined. When not initialized,
     * this throws IllegalStateException before the block runs.
     */
    private inline fun <R> verifyInitialized(block: () -> R): R {
        check(isInitialized) { "DownloadManager Not Initialized" }
        return block()
    }

    internal fun invalidateDownloadExpiry(download: Download) {
        updateDownloadExpiry(download)

        // Refresh the scheduled expiry tasks if the feature is enabled
        if (downloadsAutoPurgeOnExpiry) {
            // Cancelling before scheduling replaces any existing task instead of adding a second
            // one.
            ExpiredDownloadTaskProcessor.cancelExpiryTask(appContext, download, downloadLogger)
        }
        if (downloadsAutoPurgeOnExpiry) {
            ExpiredDownloadTaskProcessor.scheduleExpiryTask(appContext, download, downloadLogger)
        }

        // Listeners that have been garbage collected are skipped through the null check.
        listeners.forEach {
            it.get()?.onDownloadExpiryChanged(download)
        }
    }

    private fun updateDownloadExpiry(download: Download) {
        // Retrieve the persisted license expiry time from its data store & set it onto the current download object
        val licenseExpiry = retrieveLicenseExpiry(download.mediaURL)
        download.expiration = licenseExpiry
        downloadLogger.info { "${DUAL_LICENSE_EXPIRY_FLOW_TAG} Updated license expiry ${epochTimeToIso8601UTCDate(licenseExpiry)}" }
    }

    private fun loadDownloads() {
        coroutineScope.launch(Dispatchers.IO) {
            try {
                val downloads = mutableListOf<ExoDownload>()
                // use closes the cursor even when reading throws.
                downloadIndex.getDownloads().use { cursor ->
                    while (cursor.moveToNext()) {
                        val download = cursor.download
                        // Entries that cannot be read are skipped rather than failing the whole
                        // load.
                        if (download != null) downloads.add(download)
                    }
                }

                // The map is filled on Main, keeping writes on the same thread as updateDownload.
                withContext(Dispatchers.Main) {
                    for (download in downloads) {
                        // Downloads that were in progress are stored with a reset state
                        exoDownloads[download.request.id] =
                            if (download.state == 2) download.copyWith(state = 0)
                            else download
                    }
                    // This is set only after the map is filled, so isInitialized never reports
                    // true with a partly loaded map.
                    allDownloadsLoaded = true

                    // Process the current downloads for license expiry (only when the feature is enabled)
                    if (downloadsAutoPurgeOnExpiry) {
                        ExpiredDownloadTaskProcessor.processAllDownloadsForExpiry(
                            appContext,
                            this@ExoDownloadManagerAdapter,
                            downloadLogger
                        )
                    }
                }
            } catch (e: IOException) {
                downloadLogger.warn {
                    "Failed to query downloads ${Log.getStackTraceString(e)}"
                }
            }
        }
    }

    override fun addListener(listener: DownloadManager.Listener) {
        // WeakReference uses identity equality, so adding the same listener twice creates two
        // entries and two notifications.
        listeners.add(WeakReference(listener))
    }

    override fun removeListener(listener: DownloadManager.Listener) {
        // Besides removing the given listener, this also prunes references whose listener has been
        // collected.
        listeners.removeAll(
            listeners.filter { it.get() == null || it.get() == listener }
        )
    }

    // Notify the listeners about a removed download and clear its persisted data
    override fun onDownloadRemoved(downloadManager: ExoDownloadManager, download: ExoDownload) {
        val downloadAdapter = ExoDownloadAdapter(download, downloadLogger)

        listeners.forEach {
            it.get()?.onDownloadRemoved(downloadAdapter)
        }

        // Listeners are notified before the map entry is removed, and the removal itself runs
        // later on Main.
        updateDownload(download, true)

        try {
            // Clear any persisted data if exists
            deleteLicenseExpiry(downloadAdapter.mediaURL)
            deletePlaybackRemaining(downloadAdapter.mediaURL)

            // Clear the cached value in the downloaded item
            downloadAdapter.expiration = 0
            listeners.forEach {
                it.get()?.onDownloadStateChanged(downloadAdapter)
            }
        } catch (e: JSONException) {
            downloadLogger.error { "Download parsing failed: $e" }
        }
    }

    // If a download has changed, start the progress update if in progress
    override fun onDownloadChanged(downloadManager: ExoDownloadManager, download: ExoDownload, exception: Exception?) {
        // Failed download
        if (download.state == 4 && exception != null) downloadLogger.warn {
            "Download failed: ${Log.getStackTraceString(exception)}"
        }
        // Download in progress
        if (download.state == 2) startDownloadProgressUpdate()
        // Updating the map before building the adapter keeps the map current even when parsing
        // fails below.
        updateDownload(download)
        try {
            val downloadAdapter = ExoDownloadAdapter(download, downloadLogger)
            // Completed download
            if (download.state == 3) {
                // Retrieve the persisted license expiry time from its data store
                val licenseExpiry = retrieveLicenseExpiry(downloadAdapter.mediaURL)
                // Update the current download object with the retrieved license expiry
                downloadAdapter.expiration = licenseExpiry
                // schedule the expiry check if the feature is enabled
                if (downloadsAutoPurgeOnExpiry) {
                    ExpiredDownloadTaskProcessor.scheduleExpiryTask(
                        appContext,
                        downloadAdapter,
                        downloadLogger
                    )
                }
            }
            // Listeners are notified on every change, not only on completion.
            listeners.forEach {
                it.get()?.onDownloadStateChanged(downloadAdapter)
            }
        } catch (e: JSONException) {
            downloadLogger.error { "Download parsing failed: $e" }
        }
    }

    internal fun onDownloadProgressChanged(download: ExoDownload) {
        updateDownload(download)
        try {
            val downloadAdapter = ExoDownloadAdapter(download, downloadLogger)
            listeners.forEach {
                it.get()?.onDownloadStateChanged(downloadAdapter)
            }
        } catch (e: JSONException) {
            downloadLogger.error { "Download parsing failed: $e" }
        }
    }

    override fun onWaitingForRequirementsChanged(
        downloadManager: ExoDownloadManager,
        requirementsMet: Boolean
    ) {
        listeners.forEach {
            it.get()?.onWaitingForRequirementsChanged()
        }
    }

    // If Download is Idle, there is no active download happening at all, so stop the progress update.
    override fun onIdle(downloadManager: ExoDownloadManager) = stopDownloadProgressUpdate()

    // If Exoplayer is Initialized, start download progress update if in progress
    override fun onInitialized(downloadManager: ExoDownloadManager) = startDownloadProgressUpdate()

    private fun startDownloadProgressUpdate() = exoProgressUpdater.start()

    private fun stopDownloadProgressUpdate() = exoProgressUpdater.stop()

    override suspend fun shutdown() {
        // This returns without waiting. The updater stops first, then the download threads, then
        // exoDownloadManager.
        coroutineScope.launch {
            exoProgressUpdater.shutdown()
            downloadExecutor.shutdown()
            exoDownloadManager.release()
        }
    }

    override fun updateDownloadsAutoPurgeOnExpiry(autoPurgeOnExpiry: Boolean) {
        // A repeated value is a no-op, so tasks are not rescheduled or cancelled twice.
        if (downloadsAutoPurgeOnExpiry != autoPurgeOnExpiry) {
            if (autoPurgeOnExpiry) {
                downloadsAutoPurgeOnExpiry = true

                // Download expiry processing gets rescheduled on enabling the feature
                ExpiredDownloadTaskProcessor.processAllDownloadsForExpiry(
                    appContext,
                    this@ExoDownloadManagerAdapter,
                    downloadLogger
                )
            } else {
                downloadsAutoPurgeOnExpiry = false

                // Disabling the feature will cancel all the scheduled expiry tasks
                ExpiredDownloadTaskProcessor.cancelAllExpiryTasks(
                    appContext,
                    this@ExoDownloadManagerAdapter,
                    downloadLogger
                )

                downloadLogger.trace { "${DUAL_LICENSE_EXPIRY_FLOW_TAG} Disabling downloads expiry processing" }
            }
        }
    }

    internal fun storeLicenseExpiry(downloadURL: String, downloadExpiryMs: Long) {
        rentalsLicenseExpiryDataStore.putLong(downloadURL, downloadExpiryMs)
    }

    internal fun retrieveLicenseExpiry(downloadURL: String): Long {
        // Returns 0 when no expiry has been stored for the URL.
        return rentalsLicenseExpiryDataStore.getLong(downloadURL, 0L)
    }

    internal fun deleteLicenseExpiry(downloadURL: String) {
        rentalsLicenseExpiryDataStore.remove(downloadURL)
    }

    internal fun storePlaybackRemaining(downloadURL: String, playbackRemaining: Long) {
        rentalsPlaybackRemainingDataStore.putLong(downloadURL, playbackRemaining)
    }

    internal fun retrievePlaybackRemaining(downloadURL: String): Long {
        // Returns 0 when no playback value has been stored for the URL.
        return rentalsPlaybackRemainingDataStore.getLong(downloadURL, 0L)
    }

    internal fun deletePlaybackRemaining(downloadURL: String) {
        rentalsPlaybackRemainingDataStore.remove(downloadURL)
    }
}

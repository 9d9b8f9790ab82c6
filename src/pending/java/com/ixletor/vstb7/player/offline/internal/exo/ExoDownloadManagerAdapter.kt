/*
 * Adapts the ExoPlayer download manager to the app's DownloadManager interface, wrapping each
 * ExoDownload in an ExoDownloadAdapter before handing it to callers or listeners. Construction
 * builds the cache, data source, downloader factory and ExoPlayer manager, then loads the stored
 * downloads on an IO coroutine into an in-memory map; that load, together with the ExoPlayer
 * manager's own readiness, gates the public operations. Enqueueing prepares content, fetches an
 * offline license, selects streams and adds the request, then records license expiry and remaining
 * playback time in two key-value stores keyed by media URL. ExoPlayer callbacks keep the map
 * current, drive a progress updater, feed an optional expiry monitor and fan out to weakly held
 * listeners.
 */
package com.ixletor.vstb7.player.offline.internal.exo

import android.app.Application
import android.util.ArrayMap
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.RenderersFactory
import com.google.android.exoplayer2.offline.DefaultDownloadIndex
import com.google.android.exoplayer2.offline.DefaultDownloaderFactory
import com.google.android.exoplayer2.offline.DownloadHelper
import com.google.android.exoplayer2.offline.DownloadIndex
import com.google.android.exoplayer2.scheduler.Requirements
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.cache.Cache
import com.google.android.exoplayer2.upstream.cache.CacheDataSource
import com.google.android.exoplayer2.util.Util
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.drm.DRMDelegate
import com.ixletor.vstb7.player.model.DRMScheme
import com.ixletor.vstb7.player.model.MediaType
import com.ixletor.vstb7.player.offline.Download
import com.ixletor.vstb7.player.offline.DownloadManager
import com.ixletor.vstb7.player.offline.ExpiredDownloadsMonitor
import com.ixletor.vstb7.player.offline.model.DownloadProperties
import com.ixletor.vstb7.player.offline.model.DownloadRequest
import com.ixletor.vstb7.player.offline.model.DownloadState
import com.ixletor.vstb7.player.offline.model.LicenseInfo
import com.ixletor.vstb7.store.KeyValueStore
import com.ixletor.vstb7.store.internal.AndroidKeyValueStore
import com.ixletor.vstb7.util.epochTimeToIso8601UTCDate
import com.ixletor.vstb7.util.toBase64
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import com.google.android.exoplayer2.offline.Download as ExoDownload
import com.google.android.exoplayer2.offline.DownloadManager as ExoDownloadManager

/**
 * [Exo](https://github.com/google/ExoPlayer) specific [DownloadManager] implementation.
 */
internal class ExoDownloadManagerAdapter(
  private val platformContext: Any?,
  internal val downloadLogger: Logger,
  override var drmDelegate: DRMDelegate,
  override var downloadProperties: DownloadProperties
) : DownloadManager, ExoDownloadListenerCompat(downloadLogger) {

  /**
   * The supervisor job keeps one failed child coroutine from cancelling the others launched here.
   * IO is the default dispatcher, and map writes switch to Main.
   */
  internal val coroutineScope = CoroutineScope(
    SupervisorJob() + Dispatchers.IO)

  /**
   * Set to true only after loadDownloads has copied the download index into exoDownloads, so
   * isInitialized stays false until then.
   */
  private var allDownloadsLoaded = false

  /**
   * Throws ClassCastException during construction if platformContext is not an Application.
   */
  private val appContext = platformContext as Application
  internal val preparedDownloadHelpers: MutableMap<String, DownloadHelper> = ArrayMap()
  /**
   * In-memory mirror of downloads, keyed by request id. It is written only on the Main dispatcher,
   * through updateDownload and loadDownloads, and it is read by getAllDownloads.
   */
  private val exoDownloads = ArrayMap<String, ExoDownload>()

  /**
   * Started in onInitialized and on every STATE_DOWNLOADING change, stopped in onIdle, and shut
   * down in shutdown.
   */
  private var exoProgressUpdater: ExoDownloadProgressUpdater = ExoDownloadProgressUpdater(this)
  /**
   * Listeners are held weakly, so registering one does not keep it alive. Cleared references are
   * skipped when notifying and pruned in removeListener. The copy-on-write set allows iteration
   * while another thread adds or removes entries.
   */
  private val listeners = CopyOnWriteArraySet<WeakReference<DownloadManager.Listener>>()

  /**
   * Built from the drmDelegate value passed at construction, so a later reassignment of the
   * drmDelegate property does not reach this factory.
   */
  internal val licenseHandlerFactory: LicenseHandlerFactory = DefaultLicenseHandlerFactory(
    drmDelegate,
    downloadLogger
  )

  /**
   * Thread pool sized by maxDownloadTasks at construction. The downloader factory runs downloads
   * on it, and shutdown shuts it down.
   */
  private val downloadExecutor: ExecutorService = Executors.newFixedThreadPool(downloadProperties.maxDownloadTasks)

  /**
   * Maps a media URL to the license expiry in epoch milliseconds. A missing entry reads back as 0.
   */
  private val rentalsLicenseExpiryDataStore: KeyValueStore =
    AndroidKeyValueStore.keyValueStoreFor(platformContext, RENTALS_LICENSE_EXPIRY_STORE)

  /**
   * Maps a media URL to the remaining playback duration in seconds, written from the license info
   * in enqueueDownload.
   */
  private val rentalsPlaybackRemainingDataStore: KeyValueStore =
    AndroidKeyValueStore.keyValueStoreFor(platformContext, RENTALS_PLAYBACK_REMAINING_STORE)

  /**
   * Non-null only while auto purge on expiry is enabled. Every use goes through a safe call, so
   * monitoring calls are skipped while it is null.
   */
  private var expiredDownloadsMonitor: ExpiredDownloadsMonitor? = null

  private var downloadsAutoPurgeOnExpiry = false

  internal val renderersFactory: RenderersFactory

  internal val downloadCache: Cache
  internal val downloadDataSourceFactory: DataSource.Factory
  /**
   * Assigned in init, and it must be set before downloadIndex, which is read from it.
   */
  internal val exoDownloadManager: ExoDownloadManager
  private val downloadIndex: DownloadIndex

  /**
   * Suspends until the ExoPlayer manager reports a change for this request id, then returns that
   * download. The request carries JSON metadata holding the app metadata, the expiration and, only
   * when present, the Base64 key set id.
   */
  private suspend fun addDownload(
    request: DownloadRequest,
    helper: DownloadHelper,
    keySetId: ByteArray
  ): ExoDownload = suspendCoroutine { cont ->
    val metadata = JSONObject().also { json ->
      json.put("com.ixletor.vstb7.download.APP_METADATA", request.metadata)
      // An empty key set id is left out of the metadata entirely.
      if (keySetId.isNotEmpty()) {
        json.put("com.ixletor.vstb7.downlaod.OFFLINE_KEYSET_ID", keySetId.toBase64())
      }
      json.put("com.ixletor.vstb7.downlaod.APP_EXPIRATION", request.expiration)
    }.toString().toByteArray()

    // Resumes once the download manager reports the newly added download
    val oneTimeListener = object : ExoDownloadListenerCompat(downloadLogger) {
      override fun onDownloadChanged(
        downloadManager: ExoDownloadManager,
        download: ExoDownload,
        finalException: Exception?
      ) {
        // Changes for other ids are ignored. The listener removes itself before resuming, so it
        // resumes the continuation only once.
        if (download.request.id == request.id) {
          exoDownloadManager.removeListener(this)
          cont.resume(download)
        }
      }
    }
    // Registered before addDownload so that the first change reported for this request cannot be
    // missed.
    exoDownloadManager.addListener(oneTimeListener)
    val exoDownloadRequest =
      helper.getDownloadRequest(request.id, metadata)
    exoDownloadManager.addDownload(exoDownloadRequest)

  }

  /**
   * Hops to Main so that every write to the ArrayMap, which is not thread-safe, happens on one
   * thread. The change therefore lands after this call returns.
   */
  private fun updateDownload(download: ExoDownload, delete: Boolean = false) {
    coroutineScope.launch(Dispatchers.Main) {
      val key = download.request.id
      if (delete) exoDownloads.remove(key) else exoDownloads.put(key, download)

    }
  }

  /**
   * Throws IllegalStateException instead of running block when not initialized. Because the
   * function is inline, a return inside block returns from the caller, which enqueueDownload
   * relies on.
   */
  private inline fun <R> verifyInitialized(block: () -> R): R {
    if (!isInitialized) {
      error("DownloadManager Not Initialized")
    }
    return block()
  }

  /**
   * The initialization check runs outside the try, so it throws. After it passes, the work runs on
   * IO, and a license failure or any caught exception comes back as a Failure result rather than
   * being thrown.
   */
  override suspend fun enqueueDownload(request: DownloadRequest): Result<Download, Error> {
    verifyInitialized {
      return withContext(Dispatchers.IO) {
        try {
          with(ExoDownloadMgrAdapterExt) {
            val downloadHelper = prepareContent(appContext, request)
            val download: ExoDownload = try {
            // A failed license returns before any stream selection or addDownload, and the finally
            // block still disposes the prepared content.
            val licenseResult = downloadLicense(request, downloadHelper)
            if (licenseResult is Result.Failure) {
              return@withContext Result.Failure(licenseResult.value)
            }
            val keySetId = (licenseResult as Result.Success<ByteArray, Error>).value
            downloadLogger.info { "Offline license downloaded, keySetId size: ${keySetId.size}" }
            /* No need to set Track Selection for [MediaType.OTHER]. */
            if (request.mediaType != MediaType.OTHER) {
              chooseStreams(appContext, request, downloadHelper)
            }
              // Becomes the value of the try expression: the first change the ExoPlayer manager
              // reports for this id.
              addDownload(request, downloadHelper, keySetId)
            } finally {
              // The prepared helper is disposed once the request has been built from it, or once a step has failed.
              disposeContent(request)
            }
            // The map update is asynchronous on Main, so getAllDownloads may not list this
            // download immediately after enqueueDownload returns.
            updateDownload(download)
            try {
              val downloadModel = ExoDownloadAdapter(download, downloadLogger)
              val expiryIso8601 = request.expiration.epochTimeToIso8601UTCDate()
              downloadLogger.info { "$DUAL_LICENSE_EXPIRY_FLOW_TAG Requested expiry: $expiryIso8601" }
              // License info decides the stored expiry. On success it is measured from the
              // download start time. On failure the requested expiration is stored as is, and no
              // playback remaining value is written.
              requestLicenseInfo(downloadModel).also { info ->
                when (info) {
                  is Result.Success -> info.value.apply {
                    val downloadStartIso8601 =
                      download.startTimeMs.epochTimeToIso8601UTCDate()
                    downloadLogger.trace { "$DUAL_LICENSE_EXPIRY_FLOW_TAG Download start time: $downloadStartIso8601" }
                    downloadLogger.trace { "$DUAL_LICENSE_EXPIRY_FLOW_TAG Remaining license duration (s): $remainingLicenseDurationInSec" }
                    downloadLogger.trace { "$DUAL_LICENSE_EXPIRY_FLOW_TAG Remaining playback duration (s): $remainingPlaybackDurationInSec" }
                    // For example, a start time of 1,000,000 ms with 3,600 s of license remaining
                    // gives 1,000,000 + 3,600,000 = 4,600,000 ms.
                    val downloadExpiryMs =
                      download.startTimeMs + TimeUnit.SECONDS.toMillis(remainingLicenseDurationInSec)
                    val downloadExpiryIso8601 = downloadExpiryMs.epochTimeToIso8601UTCDate()
                    downloadLogger.trace { "$DUAL_LICENSE_EXPIRY_FLOW_TAG License expiry: $downloadExpiryIso8601" }
                    // Update persistent storage
                    val downloadURL = download.request.uri.toString()
                    // Both stores are keyed by the request URI string. getAllDownloads,
                    // getCurrentDownloads and invalidateDownloadExpiry later read the expiry back
                    // through the download's mediaURL.
                    storeLicenseExpiry(downloadURL, downloadExpiryMs)
                    storePlaybackRemaining(downloadURL, remainingPlaybackDurationInSec)
                    // Update downloadModel with updated value
                    downloadModel.setExpiration(downloadExpiryMs)
                  }
                  is Result.Failure -> Unit.let {
                    // Update persistent storage
                    val downloadURL = download.request.uri.toString()
                    storeLicenseExpiry(downloadURL, request.expiration)
                    downloadModel.setExpiration(request.expiration)
                    downloadLogger.error { "$DUAL_LICENSE_EXPIRY_FLOW_TAG License info request failed: $info" }
                  }
                }
              }
              Result.Success(downloadModel)
            } catch (e: JSONException) {
              val error = Error(
                8389121,
                "Download parsing failed",
                e
              )
              Result.Failure(error)
            }
          }
        } catch (e: Exception) {
          val error = Error(
            8389121,
            "Unable to Enqueue Download",
            e
          )
          Result.Failure(error)
        }
      }
    }
  }

  override fun addListener(listener: DownloadManager.Listener) {
    listeners.add(WeakReference(listener))
  }

  internal fun deleteLicenseExpiry(downloadURL: String) {
    rentalsLicenseExpiryDataStore.remove(downloadURL)
  }

  internal fun deletePlaybackRemaining(downloadURL: String) {
    rentalsPlaybackRemainingDataStore.remove(downloadURL)
  }

  /**
   * Reads the in-memory map rather than the ExoPlayer manager and does not check initialization,
   * so it can be empty until loadDownloads finishes. Each entry gets its stored expiry, or 0 if
   * none is stored. One entry that fails to parse makes the whole result empty.
   */
  override fun getAllDownloads(): List<Download> = try {
    exoDownloads.filterValues { it != null }
      .map { ExoDownloadAdapter(it.value, downloadLogger).also { downloadModel ->
        // Update downloadModel with updated value
        downloadModel.setExpiration(retrieveLicenseExpiry(downloadModel.mediaURL))
      }
      }
  } catch (e: JSONException) {
    downloadLogger.error { "Failed to parse downloads, returning empty list: ${e.message}" }
    emptyList()
  }

  /**
   * Unlike getAllDownloads, this asks the ExoPlayer manager directly and requires initialization.
   * The IllegalStateException from verifyInitialized is not caught by this catch.
   */
  override fun getCurrentDownloads(): List<Download> = try {
    verifyInitialized {
      val currentExoDownloads = exoDownloadManager.currentDownloads
      currentExoDownloads.map { ExoDownloadAdapter(it, downloadLogger).also { downloadModel ->
        // Update downloadModel with updated value
        downloadModel.setExpiration(retrieveLicenseExpiry(downloadModel.mediaURL))
      }
      }
    }
  } catch (e: JSONException) {
    downloadLogger.error { "Failed to parse current downloads, returning empty list: ${e.message}" }
    emptyList()
  }

  /**
   * Re-reads the stored expiry, restarts monitoring with it and notifies listeners. It only reads
   * the store, so the new expiry must already be stored before this is called.
   */
  internal fun invalidateDownloadExpiry(download: Download) {
    expiredDownloadsMonitor?.cancelMonitoring(download)
    val downloadExpiryMs = retrieveLicenseExpiry(download.mediaURL)
    download.setExpiration(downloadExpiryMs)
    downloadLogger.info { "$DUAL_LICENSE_EXPIRY_FLOW_TAG Download expiry updated: $downloadExpiryMs" }
    expiredDownloadsMonitor?.startMonitoring(download)
    listeners.forEach { listener ->
      listener.get()?.onDownloadExpiryChanged(download)
    }
  }

  /**
   * True only when the index load has finished and the ExoPlayer manager reports itself
   * initialized.
   */
  override val isInitialized: Boolean
    get() = allDownloadsLoaded && exoDownloadManager.isInitialized

  /**
   * Runs on every state change. The map update is queued before listeners are notified, progress
   * polling starts while a download is downloading, and completed downloads get their stored
   * expiry and begin expiry monitoring.
   */
  override fun onDownloadChanged(
    downloadManager: ExoDownloadManager,
    download: ExoDownload,
    finalException: Exception?
  ) {
    // Only failures that carry a reported exception are logged.
    if (download.state == ExoDownload.STATE_FAILED && finalException != null) {
      downloadLogger.warn { "Download failed: ${finalException.message}" }
    }
    if (download.state == ExoDownload.STATE_DOWNLOADING) {
      startDownloadProgressUpdate()
    }
    updateDownload(download)
    try {
      val exoDownloadAdapter = ExoDownloadAdapter(download, downloadLogger)

      if(download.state == ExoDownload.STATE_COMPLETED) {
        exoDownloadAdapter.setExpiration(retrieveLicenseExpiry(exoDownloadAdapter.mediaURL))
        // Monitoring starts on completion here; loadDownloads also starts it for every indexed
        // download at startup.
        expiredDownloadsMonitor?.startMonitoring(exoDownloadAdapter)
      }

      listeners.forEach { listener ->
        listener.get()?.onDownloadStateChanged(exoDownloadAdapter)
      }
    } catch (e: JSONException) {
      downloadLogger.error { "Failed to parse changed download: ${e.message}" }
    }
  }

  internal fun onDownloadProgressChanged(download: ExoDownload) {
    updateDownload(download)
    try {
      val exoDownloadAdapter = ExoDownloadAdapter(download, downloadLogger)
      listeners.forEach { listener ->
        listener.get()?.onDownloadStateChanged(exoDownloadAdapter)
      }
    } catch (e: JSONException) {
      downloadLogger.error { "Failed to parse download progress: ${e.message}" }
    }
  }

  /**
   * Listeners first receive onDownloadRemoved with the adapter as built from the download. They
   * then receive onDownloadStateChanged after the stored license expiry is deleted and the
   * expiration is set to 0.
   */
  override fun onDownloadRemoved(downloadManager: ExoDownloadManager, download: ExoDownload) {
    val exoDownloadAdapter = ExoDownloadAdapter(download, downloadLogger)
    listeners.forEach { listener ->
      listener.get()?.onDownloadRemoved(exoDownloadAdapter)
    }
    updateDownload(download, true)
    try {
      deleteLicenseExpiry(exoDownloadAdapter.mediaURL)
      exoDownloadAdapter.setExpiration(0L)
      listeners.forEach { listener ->
        listener.get()?.onDownloadStateChanged(exoDownloadAdapter)
      }
    } catch (e: JSONException) {
      downloadLogger.error { "Failed to parse removed download: ${e.message}" }
    }
  }

  /**
   * Polling stops when the ExoPlayer manager goes idle. It restarts on initialization or on the
   * next downloading state.
   */
  override fun onIdle(downloadManager: ExoDownloadManager) {
    stopDownloadProgressUpdate()
  }

  override fun onInitialized(downloadManager: ExoDownloadManager) {
    startDownloadProgressUpdate()
  }

  /**
   * The waitingForRequirements value itself is not forwarded to listeners.
   */
  override fun onWaitingForRequirementsChanged(downloadManager: ExoDownloadManager, waitingForRequirements: Boolean) {
    listeners.forEach { listener ->
      listener.get()?.onWaitingForRequirementsChanged()
    }
  }

  /**
   * Cancels expiry monitoring for the download, then suspends until the ExoPlayer manager reports
   * the removal of this id.
   */
  override suspend fun purgeDownload(download: Download) {
    expiredDownloadsMonitor?.cancelMonitoring(download)
    val id = download.id
    suspendCoroutine<Unit> { cont ->
      // Resumes once the download manager reports the removal
      val oneTimeListener = object : ExoDownloadListenerCompat(downloadLogger) {
        override fun onDownloadRemoved(downloadManager: ExoDownloadManager, download: ExoDownload) {
          if (download.request.id == id) {
            exoDownloadManager.removeListener(this)
            cont.resume(Unit)
          }
        }
      }
      exoDownloadManager.addListener(oneTimeListener)
      exoDownloadManager.removeDownload(download.id)
    }
  }

  /**
   * Accepts only ExoDownloadAdapter instances; anything else throws IllegalStateException. The
   * handler is chosen from the content type inferred from the URI and MIME type, using Widevine
   * when a key set id exists and no DRM otherwise.
   */
  override suspend fun purgeLicense(download: Download): Result<Unit, Error> {
    if (download !is ExoDownloadAdapter) {
      error("The Download passed is not compatible with ExoDownloadMgr")
    }

    val downloadRequestType = Util.inferContentTypeForUriAndMimeType(
      download.download.request.uri, download.download.request.mimeType
    ).downloadRequestTypeToMediaType()

    val drmScheme = if (download.keySetID.isNotEmpty()) DRMScheme.WIDEVINE else DRMScheme.NONE

    return licenseHandlerFactory.createLicenseHandler(
      downloadRequestType, drmScheme
    ).purgeLicense(download)
  }

  /**
   * Requires a completed download, otherwise check throws IllegalStateException. On success,
   * invalidateDownloadExpiry runs on IO to re-read the expiry, restart monitoring and notify
   * listeners. A handler failure is passed through unchanged.
   */
  override suspend fun renewLicense(download: Download): Result<Unit, Error> {
    if (download !is ExoDownloadAdapter) {
      error("The Download passed is not compatible with ExoDownloadMgr.")
    }

    check(download.state == DownloadState.COMPLETED) {
      "Can renew license only on completed downloads."
    }

    val metadata = JSONObject().apply {
      // TODO: Do we really need to preserve older metadata
      put("com.ixletor.vstb7.download.APP_METADATA", download.metadata)
      if (download.keySetID.isNotEmpty()) {
        put("com.ixletor.vstb7.downlaod.OFFLINE_KEYSET_ID", download.keySetID.toBase64())
      }
    }
    val downloadRequestType = Util.inferContentTypeForUriAndMimeType(
      download.download.request.uri, download.download.request.mimeType
    ).downloadRequestTypeToMediaType()
    val drmScheme = if (download.keySetID.isNotEmpty()) DRMScheme.WIDEVINE else DRMScheme.NONE
    val licenseHandler = licenseHandlerFactory.createLicenseHandler(
      downloadRequestType, drmScheme
    )
    return when (val result = licenseHandler.renewLicense(download)) {
      is Result.Success -> {
        metadata.put("com.ixletor.vstb7.downlaod.OFFLINE_KEYSET_ID", result.value.toBase64())
        withContext(Dispatchers.IO) {
          invalidateDownloadExpiry(download)
        }
        Result.Success(Unit)
      }

      is Result.Failure -> Result.Failure(result.value)
    }
  }

  /**
   * Uses the same handler selection as purgeLicense. enqueueDownload calls this right after adding
   * a download to obtain the license and playback durations.
   */
  override suspend fun requestLicenseInfo(download: Download): Result<LicenseInfo, Error> {
    if (download !is ExoDownloadAdapter) {
      error("The Download passed is not compatible with ExoDownloadMgr")
    }

    val downloadRequestType = Util.inferContentTypeForUriAndMimeType(
      download.download.request.uri, download.download.request.mimeType
    ).downloadRequestTypeToMediaType()

    val drmScheme = if (download.keySetID.isNotEmpty()) DRMScheme.WIDEVINE else DRMScheme.NONE

    return licenseHandlerFactory.createLicenseHandler(
      downloadRequestType, drmScheme
    ).requestLicenseInfo(download)
  }

  /**
   * Returns immediately, because the release work is launched in coroutineScope and not awaited.
   * The trailing let turns the Job into Unit.
   */
  override suspend fun shutdown() = coroutineScope.launch {
    exoProgressUpdater.shutdown()
    downloadExecutor.shutdown()
    exoDownloadManager.release()
  }.let { }


  /**
   * Reads the persistent index on IO, then publishes the results on Main so exoDownloads is
   * written only from Main. Setting allDownloadsLoaded there is what allows isInitialized to
   * become true, and listeners get onInitialized right after.
   */
  private fun loadDownloads() {
    coroutineScope.launch(Dispatchers.IO) {
      try {
        val downloads = ArrayList<ExoDownload>()
        // use closes the cursor even if reading throws, and null entries are skipped.
        downloadIndex.getDownloads().use { cursor ->
          while (cursor.moveToNext()) {
            cursor.download?.let { downloads.add(it) }
          }
        }
        withContext(Dispatchers.Main) {

          downloads.forEach {
            val key = it.request.id
            exoDownloads[key] = it
            /* Update expiredDownloadsMonitor */
            expiredDownloadsMonitor?.startMonitoring(ExoDownloadAdapter(it, downloadLogger))
          }
          allDownloadsLoaded = true
          listeners.forEach { listener ->
            listener.get()?.onInitialized()
          }
        }
      } catch (ex: IOException) {
        downloadLogger.warn { "Failed to query downloads: ${ex.message}" }
      }
    }
  }

  private fun startDownloadProgressUpdate() {
    exoProgressUpdater.start()
  }

  private fun stopDownloadProgressUpdate() {
    exoProgressUpdater.stop()
  }

  override fun pauseDownload(download: Download) {
    verifyInitialized {
      coroutineScope.launch(Dispatchers.IO) {
        // A non-zero stop reason stops the download
        exoDownloadManager.setStopReason(download.id, 1)
      }
    }
  }

  /**
   * Unlike pauseDownload and resumeDownload, the bulk calls skip the initialization check and call
   * the ExoPlayer manager directly on the calling thread.
   */
  override fun pauseDownloads() = exoDownloadManager.pauseDownloads()

  /**
   * Removes every entry whose referent equals the listener or has been collected, so stale weak
   * references are pruned in the same pass.
   */
  override fun removeListener(listener: DownloadManager.Listener) {
    val removeListeners = mutableListOf<WeakReference<DownloadManager.Listener>>().also {
      listeners.forEach { weakListener ->
        if (weakListener.get() == null || weakListener.get() == listener) {
          it.add(weakListener)
        }
      }
    }
    listeners.removeAll(removeListeners)
  }

  /**
   * Clearing the stop reason lets the ExoPlayer manager restart the download once its requirements
   * are met.
   */
  override fun resumeDownload(download: Download) {
    verifyInitialized {
      coroutineScope.launch(Dispatchers.IO) {
        exoDownloadManager.setStopReason(download.id, ExoDownload.STOP_REASON_NONE)
      }
    }
  }

  override fun resumeDownloads() = exoDownloadManager.resumeDownloads()

  /**
   * Returns 0 when no expiry is stored for the URL.
   */
  internal fun retrieveLicenseExpiry(downloadURL: String): Long {
    val downloadExpiryMs = rentalsLicenseExpiryDataStore.getLong(downloadURL, 0L)
    return downloadExpiryMs
  }

  internal fun retrievePlaybackRemaining(downloadURL: String): Long {
    val playbackRemaining = rentalsPlaybackRemainingDataStore.getLong(downloadURL, 0L)
    return playbackRemaining
  }

  internal fun storeLicenseExpiry(downloadURL: String, downloadExpiryMs: Long) {
    rentalsLicenseExpiryDataStore.putLong(downloadURL, downloadExpiryMs)
  }

  internal fun storePlaybackRemaining(downloadURL: String, playbackRemaining: Long) {
    rentalsPlaybackRemainingDataStore.putLong(downloadURL, playbackRemaining)
  }

  /**
   * Enabling creates a fresh monitor and calls maybeStartMonitoring on it. Disabling cancels all
   * of its monitoring and clears the reference.
   */
  override fun updateDownloadsAutoPurgeOnExpiry(downloadsAutoPurgeOnExpiry: Boolean) {

    if (this.downloadsAutoPurgeOnExpiry == downloadsAutoPurgeOnExpiry) {
      // No change; do nothing and return

      return
    }

    if (downloadsAutoPurgeOnExpiry) {
      this.downloadsAutoPurgeOnExpiry = true
      downloadLogger.trace { "$DUAL_LICENSE_EXPIRY_FLOW_TAG Creating ExpiredDownloadsMonitor" }
      ExpiredDownloadsMonitor(
        appContext, this, downloadLogger
      ).also { expiredDownloadsMonitor = it }.maybeStartMonitoring()
    } else {
      this.downloadsAutoPurgeOnExpiry = false
      downloadLogger.trace { "$DUAL_LICENSE_EXPIRY_FLOW_TAG Cancelling pending expiry monitors" }
      expiredDownloadsMonitor?.cancelMonitoring()
      downloadLogger.trace { "$DUAL_LICENSE_EXPIRY_FLOW_TAG Disabling expiry monitoring" }
      expiredDownloadsMonitor = null
    }
  }

  companion object {
    /**
     * Prefix shared by every expiry-related log line in this class.
     */
    const val DUAL_LICENSE_EXPIRY_FLOW_TAG = "DUAL LICENSE EXPIRY: "
    private const val RENTALS_LICENSE_EXPIRY_STORE = "rentalsLicenseExpiry"
    private const val RENTALS_PLAYBACK_REMAINING_STORE = "rentalsPlaybackRemaining"
  }

  /**
   * Runs after every property initializer above, since Kotlin runs them in textual order. The
   * monitor created here is not started, unlike in updateDownloadsAutoPurgeOnExpiry; loadDownloads
   * hands it each stored download.
   */
  init {
    this.downloadsAutoPurgeOnExpiry = downloadProperties.downloadsAutoPurgeOnExpiry
    if (this.downloadProperties.downloadsAutoPurgeOnExpiry) {
      downloadLogger.trace { "$DUAL_LICENSE_EXPIRY_FLOW_TAG Creating ExpiredDownloadsMonitor" }
      expiredDownloadsMonitor = ExpiredDownloadsMonitor(
        appContext, this, downloadLogger
      )
    }

    val defaultDownloadIndex = DefaultDownloadIndex(databaseProvider(appContext))

    this.renderersFactory =
      DefaultRenderersFactory(appContext)
        .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF)

    this.downloadCache = downloadCache(appContext)

    // The cast requires buildDataSourceFactory to return a CacheDataSource.Factory, otherwise
    // construction fails with ClassCastException.
    this.downloadDataSourceFactory =
      buildDataSourceFactory(appContext, downloadCache) as CacheDataSource.Factory

    val downloaderFactory =
      DefaultDownloaderFactory(downloadDataSourceFactory as CacheDataSource.Factory, downloadExecutor)

    // Passing defaultDownloadIndex here makes it the index read back as downloadIndex below.
    exoDownloadManager = ExoDownloadManager(appContext, defaultDownloadIndex, downloaderFactory)

    exoDownloadManager.apply {
      maxParallelDownloads = this@ExoDownloadManagerAdapter.downloadProperties.maxParallelDownloads
      minRetryCount = this@ExoDownloadManagerAdapter.downloadProperties.minRetryCount
      val downloadRequirements = this@ExoDownloadManagerAdapter.downloadProperties.requirements
      // Combines the requirement flags with bitwise or. The list must not be empty, because
      // first() throws on an empty list. Starting the fold from the first element and then or-ing
      // it again leaves the result unchanged.
      requirements = Requirements(
        downloadRequirements.fold(downloadRequirements.first().toExoRequirement()) { acc, requirement ->
          acc or requirement.toExoRequirement()
        }
      )
      // Routes every ExoPlayer callback to the overrides in this class.
      addListener(this@ExoDownloadManagerAdapter)
    }

    downloadIndex = exoDownloadManager.downloadIndex

    // Called last, once exoDownloadManager and downloadIndex are assigned, because the launched
    // coroutine reads downloadIndex.
    loadDownloads()
  }
}

/*
 * Manages Widevine licenses for offline DASH downloads through Media3's OfflineLicenseHelper. Each
 * public operation builds a new helper for a license URL, using request headers from the DRM
 * delegate. It runs the blocking helper call on the IO dispatcher and releases the helper in a
 * finally block. Downloading a license loads the DRM init data from the manifest's first period,
 * then exchanges it for a key set ID. Purge, renew and info queries reuse the key set ID held by
 * the download adapter; their DRM failures come back as Result.Failure, while downloadLicense
 * throws.
 */
package com.ixletor.vstb7.player.offline.legacy.license

import androidx.media3.common.Format
import androidx.media3.common.util.Util
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.dash.DashUtil
import androidx.media3.exoplayer.dash.manifest.DashManifest
import androidx.media3.exoplayer.drm.DrmSession
import androidx.media3.exoplayer.drm.DrmSessionEventListener
import androidx.media3.exoplayer.drm.OfflineLicenseHelper
import androidx.media3.exoplayer.offline.DownloadHelper
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.drm.DRMDelegate
import com.ixletor.vstb7.player.model.DRMScheme
import com.ixletor.vstb7.player.offline.Download
import com.ixletor.vstb7.player.offline.internal.exo.ExoDownloadAdapter
import com.ixletor.vstb7.player.offline.legacy.buildHttpDataSourceFactory
import com.ixletor.vstb7.player.offline.model.DownloadRequest
import com.ixletor.vstb7.player.offline.model.LicenseInfo
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import android.util.Log

internal class DashWidevineDownloadLicenseHandler(
    private val drmDelegate: DRMDelegate,
    internal val logger: Logger
) : DownloadLicenseHandler {

    /**
     * Delegate headers are set as default request properties only when there are any. Session
     * events go to DashWidevineDrmSessionEventListener on the calling thread's looper, or the main
     * looper if that thread has none.
     */
    private suspend fun getOfflineLicenseHelper(url: String): OfflineLicenseHelper {
        // DRM SOURCE
        val drmHttpDataSourceFactory: HttpDataSource.Factory = buildHttpDataSourceFactory()
        val drmLicenseRequestHeaders: Map<String, String> = drmDelegate.getDRMLicenseHeaders()
        if (drmLicenseRequestHeaders.isNotEmpty()) {
            drmHttpDataSourceFactory.setDefaultRequestProperties(drmLicenseRequestHeaders)
        }
        val eventDispatcher = DrmSessionEventListener.EventDispatcher()
        eventDispatcher.addEventListener(Util.createHandlerForCurrentOrMainLooper(), DashWidevineDrmSessionEventListener(logger))
        return OfflineLicenseHelper.newWidevineInstance(
            url,
            drmHttpDataSourceFactory,
            eventDispatcher
        )
    }

    /**
     * The blocking load runs on whichever thread enters this block. Cancelling interrupts that
     * thread, so a stalled read can end in InterruptedException, which is passed on to the caller
     * like an IOException.
     */
    private suspend fun downloadDRMInitData(dataSourceFactory: DataSource, manifest: DashManifest): Format =
        suspendCancellableCoroutine { runningThread ->
            val currentThread = Thread.currentThread()
            runningThread.invokeOnCancellation {
                currentThread.interrupt()
            }
            try {
                // Only period 0 is read. If no format with DRM init data is found, requireNotNull
                // throws IllegalArgumentException, which neither catch clause handles, so it
                // propagates straight out.
                val drmInitData: Format = requireNotNull(DashUtil.loadFormatWithDrmInitData(dataSourceFactory, manifest.getPeriod(0)))
                runningThread.resume(drmInitData)
            } catch (e: IOException) {
                runningThread.resumeWithException(e)
            } catch (e: InterruptedException) {
                runningThread.resumeWithException(e)
            }
        }

    /**
     * Uses the same interrupt-on-cancel pattern as downloadDRMInitData. Only DrmSessionException
     * is forwarded explicitly; the returned bytes are the key set ID that later purge, renew and
     * info calls need.
     */
    private suspend fun acquireLicense(drmInitData: Format, offlineLicenseHelper: OfflineLicenseHelper): ByteArray =
        suspendCancellableCoroutine<ByteArray> { runningThread ->
            val currentThread = Thread.currentThread()

            runningThread.invokeOnCancellation {
                currentThread.interrupt()
            }
            try {
                val keySetId = offlineLicenseHelper.downloadLicense(drmInitData)

                runningThread.resume(keySetId)
            } catch (e: DrmSession.DrmSessionException) {
                runningThread.resumeWithException(e)
            }
        }

    /**
     * Includes the full stack trace so the log keeps the cause chain.
     */
    private fun ioErrorMessage(e: IOException) : String = "An IO Exception Occurred: ${Log.getStackTraceString(e)}"


    /**
     * Fails with IllegalStateException via error() if the license URL is missing, the manifest is
     * not DASH, or the scheme is not Widevine. All of these checks run before any network work.
     */
    override suspend fun downloadLicense(request: DownloadRequest, manifestSource: DownloadHelper): ByteArray {
        val drmLicenseURL = request.drmLicenseURL ?: error("DRM License URL is null")
        val dashManifest = manifestSource.manifest
        if (dashManifest !is DashManifest) error("Invalid Manifest! Expected Dash")

        if (request.drmScheme != DRMScheme.WIDEVINE) error("Invalid DRMScheme ${request.drmScheme}")

        // DRM SOURCE
        val drmHttpDataSourceFactory = buildHttpDataSourceFactory()
        // This source reads the init data from the media. It is built without the delegate's
        // license headers, which apply only to the helper's license requests.
        val dataSourceFactory = drmHttpDataSourceFactory.createDataSource()

        // The helper is created before switching to IO, so its event handler binds to the caller's
        // looper rather than an IO worker.
        val offlineLicenseHelper = getOfflineLicenseHelper(drmLicenseURL)
        return withContext(Dispatchers.IO) {
            var keySetId: ByteArray?
            try {
                val drmInitData = downloadDRMInitData(dataSourceFactory, dashManifest)
                keySetId = acquireLicense(drmInitData, offlineLicenseHelper)
            } catch (e: IOException) {
                logger.error { ioErrorMessage(e) }
                // Rethrown after logging, and the finally block still releases the helper. Other
                // exceptions pass through without being logged.
                throw e
            } finally {
                offlineLicenseHelper.release()
            }

            return@withContext keySetId
        }
    }

    /**
     * The helper is built from the download's mediaURL. The cast throws ClassCastException for any
     * Download that is not an ExoDownloadAdapter.
     */
    override suspend fun purgeLicense(download: Download): Result<Unit, Error> {
        val offlineLicenseHelper = getOfflineLicenseHelper(download.mediaURL)
        val adapter = download as ExoDownloadAdapter
        return withContext(Dispatchers.IO) {
            try {
                offlineLicenseHelper.releaseLicense(adapter.keySetID)
                Result.Success(Unit)
            } catch (e: DrmSession.DrmSessionException) {
                Result.Failure(Error(517, "Failed to release License Info: $e"))
            } finally {
                offlineLicenseHelper.release()
            }
        }
    }

    /**
     * Returns the key set ID the helper produces on renewal. The adapter's stored keySetID is not
     * changed here, so callers must keep the new value themselves.
     */
    override suspend fun renewLicense(download: Download): Result<ByteArray, Error> {
        val offlineLicenseHelper = getOfflineLicenseHelper(download.mediaURL)
        val adapter = download as ExoDownloadAdapter
        return withContext(Dispatchers.IO) {
            try {
                val licenseInfo = offlineLicenseHelper.renewLicense(adapter.keySetID)
                Result.Success(licenseInfo)
            } catch (e: DrmSession.DrmSessionException) {
                Result.Failure(Error(8389125, "Failed to renew License Info: $e"))
            } finally {
                offlineLicenseHelper.release()
            }
        }
    }

    override suspend fun requestLicenseInfo(download: Download): Result<LicenseInfo, Error> {
        val offlineLicenseHelper = getOfflineLicenseHelper(download.mediaURL)
        val adapter = download as ExoDownloadAdapter
        return withContext(Dispatchers.IO) {
            try {
                // The pair holds license and playback seconds remaining, and it is copied into
                // LicenseInfo in that order.
                val remaining = offlineLicenseHelper.getLicenseDurationRemainingSec(adapter.keySetID)
                val licenseInfo = LicenseInfo(remaining.first, remaining.second)
                Result.Success(licenseInfo)
            } catch (e: DrmSession.DrmSessionException) {
               Result.Failure(Error(8389125, "Failed to fetch License Info: $e"))
            } finally {
                offlineLicenseHelper.release()
            }
        }
    }

}

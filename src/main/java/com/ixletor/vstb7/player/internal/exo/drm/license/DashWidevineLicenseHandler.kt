/*
 * Fetches, inspects, renews and releases offline Widevine licenses for DASH downloads using
 * Media3's OfflineLicenseHelper. Each public operation first builds a fresh helper through
 * getOfflineLicenseHelper, then does its blocking work on Dispatchers.IO and releases the helper
 * in a finally block. Downloading a license is two steps: downloadDRMInitData loads the DRM init
 * data from the manifest's first period, then acquireLicense exchanges it for key-set bytes. The
 * other operations cast the Download to ExoDownloadAdapter to reach its keySetID and turn
 * DrmSessionException into Result.Failure.
 */
package com.ixletor.vstb7.player.internal.exo.drm.license

import android.util.Log
import androidx.media3.common.Format
import androidx.media3.common.util.Util
import androidx.media3.datasource.DataSource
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
import com.ixletor.vstb7.player.offline.model.DownloadRequest
import com.ixletor.vstb7.player.offline.model.LicenseInfo
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class DashWidevineLicenseHandler(
    private val drmDelegate: DRMDelegate,
    private val logger: Logger
) : LicenseHandler {

    /**
     * Returns the raw offline license bytes. Any precondition failure below throws
     * IllegalStateException before network work starts.
     */
    override suspend fun downloadLicense(
        request: DownloadRequest,
        downloadHelper: DownloadHelper
    ): ByteArray {
        val drmLicenseURL = checkNotNull(request.drmLicenseURL) { "DRM License URL is null" }
        val manifest = downloadHelper.manifest as? DashManifest
            ?: error("Invalid Manifest! Expected Dash")
        check(request.drmScheme == DRMScheme.WIDEVINE) {
            "Invalid DRMScheme ${request.drmScheme}"
        }

        // This plain data source only loads the init data. License requests go through the
        // separate factory built in getOfflineLicenseHelper, which may carry the delegate's
        // headers.
        val httpDataSource =
            DefaultLicenseHandlerFactory.initHttpDataSourceFactory().createDataSource()

        // The helper is created on the caller's context, before the switch to IO. The finally
        // below releases it on success and on failure alike.
        val licenseHelper = getOfflineLicenseHelper(drmLicenseURL)
        return withContext(Dispatchers.IO) {
            try {
                val drmInitData = downloadDRMInitData(httpDataSource, manifest)
                acquireLicense(drmInitData, licenseHelper)
            } catch (ioException: IOException) {
                // Only IOException is logged, with its stack trace, and then rethrown. A
                // DrmSessionException from acquireLicense propagates without being logged here.
                logger.error { describeIoException(ioException) }
                throw ioException
            } finally {
                licenseHelper.release()
            }
        }
    }

    /**
     * Builds a new helper on each call, so callers own it and must release it. Headers are read
     * from the delegate every time.
     */
    private suspend fun getOfflineLicenseHelper(drmLicenseURL: String): OfflineLicenseHelper {
        val httpDataSourceFactory =
            DefaultLicenseHandlerFactory.initHttpDataSourceFactory()
        val drmHeaders = drmDelegate.getDRMLicenseHeaders()

        // An empty header map leaves the factory's default request properties untouched.
        if (drmHeaders.isNotEmpty()) {
            httpDataSourceFactory.setDefaultRequestProperties(drmHeaders)
        }

        val eventDispatcher = DrmSessionEventListener.EventDispatcher()
        // The handler comes from the looper of the calling thread, or the main looper if that
        // thread has none. Session events reach DashWidevineDrmSessionEventListener on that
        // thread.
        eventDispatcher.addEventListener(
            Util.createHandlerForCurrentOrMainLooper(),
            DashWidevineDrmSessionEventListener(logger)
        )

        return OfflineLicenseHelper.newWidevineInstance(
            drmLicenseURL, httpDataSourceFactory, eventDispatcher
        )
    }

    override suspend fun requestLicenseInfo(download: Download): Result<LicenseInfo, Error> {
        val licenseHelper = getOfflineLicenseHelper(download.mediaURL)
        // The cast requires an ExoDownloadAdapter and throws ClassCastException for any other
        // Download.
        val exoDownloadAdapter = download as ExoDownloadAdapter
        return withContext(Dispatchers.IO) {
            try {
                // The pair's first element becomes LicenseInfo's first argument and its second
                // element the second argument.
                val durations = licenseHelper.getLicenseDurationRemainingSec(exoDownloadAdapter.keySetID)
                val playback = durations.first
                val renew = durations.second
                Result.Success(
                    LicenseInfo(
                        playback,
                        renew
                    )
                )
            } catch (drmException: DrmSession.DrmSessionException) {
                // Only DrmSessionException becomes a Failure. Any other exception thrown by the
                // helper propagates to the caller.
                Result.Failure(
                    Error(
                        8389125,
                        "Failed to fetch License Info"
                    )
                )
            } finally {
                licenseHelper.release()
            }
        }
    }

    override suspend fun renewLicense(download: Download): Result<ByteArray, Error> {
        val licenseHelper = getOfflineLicenseHelper(download.mediaURL)
        val exoDownloadAdapter = download as ExoDownloadAdapter
        return withContext(Dispatchers.IO) {
            try {
                Result.Success(licenseHelper.renewLicense(exoDownloadAdapter.keySetID))
            } catch (drmException: DrmSession.DrmSessionException) {
                Result.Failure(
                    Error(
                        8389125,
                        "Failed to renew License Info"
                    )
                )
            } finally {
                licenseHelper.release()
            }
        }
    }

    override suspend fun purgeLicense(download: Download): Result<Unit, Error> {
        val licenseHelper = getOfflineLicenseHelper(download.mediaURL)
        val exoDownloadAdapter = download as ExoDownloadAdapter
        return withContext(Dispatchers.IO) {
            try {
                // releaseLicense returns Unit, which becomes the Success value.
                Result.Success(licenseHelper.releaseLicense(exoDownloadAdapter.keySetID))
            } catch (drmException: DrmSession.DrmSessionException) {
                Result.Failure(
                    Error(
                        517,
                        "Failed to release License Info"
                    )
                )
            } finally {
                licenseHelper.release()
            }
        }
    }

    private suspend fun acquireLicense(
        drmInitData: Format,
        licenseHelper: OfflineLicenseHelper
    ): ByteArray =
        suspendCancellableCoroutine { continuation ->
            // Interrupt the thread blocked in the license request when the coroutine is cancelled
            val thread = Thread.currentThread()
            continuation.invokeOnCancellation { thread.interrupt() }
            try {
                // downloadLicense blocks this IO thread until the license server answers. The
                // continuation is resumed before the builder returns, so no actual suspension
                // happens.
                continuation.resume(licenseHelper.downloadLicense(drmInitData))
            } catch (drmException: DrmSession.DrmSessionException) {
                // Exceptions other than DrmSessionException escape the builder block directly
                // instead of going through the continuation.
                continuation.resumeWithException(drmException)
            }
        }


    private fun describeIoException(ioException: IOException) =
        "An IO Exception Occurred: ${Log.getStackTraceString(ioException)}"

    private suspend fun downloadDRMInitData(
        httpDataSource: DataSource,
        manifest: DashManifest
    ) =
        suspendCancellableCoroutine<Format> { continuation ->
            // Interrupt the thread blocked in the manifest load when the coroutine is cancelled
            val thread = Thread.currentThread()
            continuation.invokeOnCancellation { thread.interrupt() }
            try {
                // Only period 0 is inspected, so DRM init data in later periods is not considered.
                // A null format makes requireNotNull throw IllegalArgumentException, which neither
                // catch below handles.
                continuation.resume(
                    requireNotNull(
                        DashUtil.loadFormatWithDrmInitData(
                            httpDataSource,
                            manifest.getPeriod(0)
                        )
                    )
                )
            } catch (ioException: IOException) {
                continuation.resumeWithException(ioException)
            } catch (interruptedException: InterruptedException) {
                // An interrupt from the cancellation handler surfaces here and is rethrown to the
                // caller.
                continuation.resumeWithException(interruptedException)
            }
        }
}

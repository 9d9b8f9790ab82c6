/*
 * Fetches, renews, queries and releases Widevine offline licenses for DASH downloads through
 * ExoPlayer's OfflineLicenseHelper. downloadLicense checks the request, reads DRM init data from
 * the manifest's first period, then asks the helper for a license; the other three methods act on
 * the keySetID held by an ExoDownloadAdapter. Every public method builds a fresh helper through
 * getOfflineLicenseHelper and releases it in a finally block after its work on Dispatchers.IO. The
 * two private blocking steps let a cancelled coroutine interrupt the thread doing the work.
 */
package com.ixletor.vstb7.player.offline.internal.exo

import android.util.Log
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.drm.DrmSession
import com.google.android.exoplayer2.drm.DrmSessionEventListener
import com.google.android.exoplayer2.drm.OfflineLicenseHelper
import com.google.android.exoplayer2.offline.DownloadHelper
import com.google.android.exoplayer2.source.dash.DashUtil
import com.google.android.exoplayer2.source.dash.manifest.DashManifest
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.util.Util
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.drm.DRMDelegate
import com.ixletor.vstb7.player.model.DRMScheme
import com.ixletor.vstb7.player.offline.Download
import com.ixletor.vstb7.player.offline.model.DownloadRequest
import com.ixletor.vstb7.player.offline.model.LicenseInfo
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

class DashWidevineLicenseHandler(
    private val drmDelegate: DRMDelegate,
    private val logger: Logger
) : LicenseHandler {

    private suspend fun acquireLicense(initData: Format, offlineLicenseHelper: OfflineLicenseHelper): ByteArray {
        return suspendCancellableCoroutine { cont ->
            val targetThread = Thread.currentThread()
            // The block runs synchronously on the calling thread, so that thread is the one
            // blocked in downloadLicense; interrupting it on cancellation is what lets the
            // blocking call stop.
            cont.invokeOnCancellation {
                targetThread.interrupt()
            }
            try {
                // Only DrmSessionException goes through resumeWithException; any other exception
                // thrown here escapes the block directly.
                cont.resume(offlineLicenseHelper.downloadLicense(initData))
            } catch (e: DrmSession.DrmSessionException) {
                cont.resumeWithException(e)
            }
        }
    }

    private suspend fun downloadDRMInitData(dataSource: DataSource, manifest: DashManifest): Format {
        return suspendCancellableCoroutine { cont ->
            val targetThread = Thread.currentThread()
            cont.invokeOnCancellation {
                targetThread.interrupt()
            }
            try {
                // Only the first period is read; requireNotNull throws IllegalArgumentException
                // when no format with DRM init data comes back.
                cont.resume(requireNotNull(DashUtil.loadFormatWithDrmInitData(dataSource, manifest.getPeriod(0 /* index */))))
            } catch (e: IOException) {
                cont.resumeWithException(e)
            } catch (e: InterruptedException) {
                cont.resumeWithException(e)
            }
        }
    }

    /**
     * Builds a new helper on each call; the caller owns it and must call release, which each
     * caller here does in finally.
     */
    private suspend fun getOfflineLicenseHelper(defaultLicenseUrl: String): OfflineLicenseHelper {
        val dataSourceFactory = buildHttpDataSourceFactory()
        val drmHeaders = drmDelegate.getDRMLicenseHeaders()
        // Headers are set only when present, so an empty map leaves the factory's default request
        // properties as built.
        if (drmHeaders.isNotEmpty()) {
            dataSourceFactory.setDefaultRequestProperties(drmHeaders)
        }
        val eventDispatcher = DrmSessionEventListener.EventDispatcher()
        eventDispatcher.addEventListener(Util.y(), DashWidevineDrmSessionEventListener(logger))

        return OfflineLicenseHelper.newWidevineInstance(
            defaultLicenseUrl,
            dataSourceFactory,
            eventDispatcher
        )
    }

    override suspend fun downloadLicense(downloadRequest: DownloadRequest, downloadHelper: DownloadHelper): ByteArray {
        // All checks run before any network work: a null license URL, a non-DASH manifest or a
        // scheme other than WIDEVINE each throw IllegalStateException.
        val drmLicenseURL = checkNotNull(downloadRequest.drmLicenseURL) { "DRM License URL is null" }
        val manifest = downloadHelper.manifest
        check(manifest is DashManifest) { "Invalid Manifest! Expected Dash" }
        check(downloadRequest.drmScheme == DRMScheme.WIDEVINE) { "Invalid DRMScheme ${downloadRequest.drmScheme}" }

        val dataSource = buildHttpDataSourceFactory().createDataSource()
        val offlineLicenseHelper = getOfflineLicenseHelper(drmLicenseURL)

        // Both blocking steps run on an IO thread, so cancellation interrupts that thread rather
        // than the caller's.
        return withContext(Dispatchers.IO) {
            try {
                val initData = downloadDRMInitData(dataSource, manifest)
                acquireLicense(initData, offlineLicenseHelper)
            } catch (e: IOException) {
                logger.error { "An IO Exception Occurred: ${Log.getStackTraceString(e)}" }
                throw e
            } finally {
                offlineLicenseHelper.release()
            }
        }
    }

    override suspend fun purgeLicense(download: Download): Result<Unit, Error> {
        val offlineLicenseHelper = getOfflineLicenseHelper(download.mediaURL)
        // The cast throws ClassCastException for any Download that is not an ExoDownloadAdapter,
        // which is where keySetID comes from.
        val exoDownload = download as ExoDownloadAdapter

        return withContext(Dispatchers.IO) {
            try {
                offlineLicenseHelper.releaseLicense(exoDownload.keySetID)
                Result.Success(Unit)
            } catch (e: DrmSession.DrmSessionException) {
                Result.Failure(Error(517, "Failed to release License Info"))
            } finally {
                offlineLicenseHelper.release()
            }
        }
    }

    override suspend fun renewLicense(download: Download): Result<ByteArray, Error> {
        val offlineLicenseHelper = getOfflineLicenseHelper(download.mediaURL)
        val exoDownload = download as ExoDownloadAdapter

        return withContext(Dispatchers.IO) {
            try {
                val licenseInfo = offlineLicenseHelper.renewLicense(exoDownload.keySetID)
                Result.Success(licenseInfo)
            } catch (e: DrmSession.DrmSessionException) {
                Result.Failure(Error(8389125, "Failed to renew License Info"))
            } finally {
                offlineLicenseHelper.release()
            }
        }
    }

    override suspend fun requestLicenseInfo(download: Download): Result<LicenseInfo, Error> {
        val offlineLicenseHelper = getOfflineLicenseHelper(download.mediaURL)
        val exoDownload = download as ExoDownloadAdapter

        return withContext(Dispatchers.IO) {
            try {
                val licenseInfo = offlineLicenseHelper.getLicenseDurationRemainingSec(exoDownload.keySetID)
                // The helper's pair is passed in order as LicenseInfo's two constructor arguments.
                Result.Success(LicenseInfo(licenseInfo.first, licenseInfo.second))
            } catch (e: DrmSession.DrmSessionException) {
                Result.Failure(Error(8389125, "Failed to fetch License Info"))
            } finally {
                offlineLicenseHelper.release()
            }
        }
    }

}

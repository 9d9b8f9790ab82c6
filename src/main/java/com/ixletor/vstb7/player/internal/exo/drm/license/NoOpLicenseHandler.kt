/*
 * Meets the license handler contract without doing any work: every operation succeeds immediately
 * and ignores its arguments.
 */
package com.ixletor.vstb7.player.internal.exo.drm.license

import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.player.offline.Download
import com.ixletor.vstb7.player.offline.model.DownloadRequest
import com.ixletor.vstb7.player.offline.model.LicenseInfo
import androidx.media3.exoplayer.offline.DownloadHelper

internal class NoOpLicenseHandler : LicenseHandler {
    override suspend fun requestLicenseInfo(download: Download): Result<LicenseInfo, Error> {
        // Both LicenseInfo fields are zero, whatever the download.
        return Result.Success(LicenseInfo(0, 0))
    }

    /**
     * Renewal and download both yield an empty byte array rather than an error.
     */
    override suspend fun renewLicense(download: Download): Result<ByteArray, Error> {
        return Result.Success(byteArrayOf())
    }

    override suspend fun downloadLicense(
        request: DownloadRequest,
        licenseContext: DownloadHelper
    ): ByteArray {
        return byteArrayOf()
    }

    /**
     * Purging always reports success.
     */
    override suspend fun purgeLicense(download: Download): Result<Unit, Error> {
        return Result.Success(Unit)
    }
}

/*
 * License handler for downloads that need no DRM license: every call returns at once with empty or
 * zero values and never reports an error.
 */
package com.ixletor.vstb7.player.offline.legacy.license

import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.player.offline.Download
import com.ixletor.vstb7.player.offline.model.DownloadRequest
import com.ixletor.vstb7.player.offline.model.LicenseInfo
import androidx.media3.exoplayer.offline.DownloadHelper

class NoOpDownloadLicenseHandler: DownloadLicenseHandler {
    override suspend fun downloadLicense(downloadRequest: DownloadRequest, drmInitData: DownloadHelper): ByteArray {
        return byteArrayOf()
    }

    override suspend fun renewLicense(download: Download): Result<ByteArray, Error> {
        return Result.Success(byteArrayOf())
    }

    override suspend fun requestLicenseInfo(download: Download): Result<LicenseInfo, Error> {
        // Reports a success holding LicenseInfo(0, 0) rather than an error, so callers read zeros
        // instead of handling a failure.
        return Result.Success(LicenseInfo(0, 0))
    }

    override suspend fun purgeLicense(download: Download): Result<Unit, Error> {
        return Result.Success(Unit)
    }
}

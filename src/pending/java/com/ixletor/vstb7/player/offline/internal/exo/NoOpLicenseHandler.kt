/*
 * Satisfies LicenseHandler without doing any license work: each call returns at once with an empty
 * byte array, zeroed license info or a bare success, so none of them ever fails.
 */
package com.ixletor.vstb7.player.offline.internal.exo

import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.player.offline.Download
import com.ixletor.vstb7.player.offline.model.DownloadRequest
import com.ixletor.vstb7.player.offline.model.LicenseInfo
import nf.m_2

internal class NoOpLicenseHandler : LicenseHandler {
    override suspend fun downloadLicense(downloadRequest: DownloadRequest, downloadHelper: m_2): ByteArray {
        return ByteArray(0)
    }

    override suspend fun requestLicenseInfo(download: Download): Result<LicenseInfo, Error> {
        // Both LicenseInfo arguments are 0L, and the result is always Success, never an Error.
        return Result.Success(LicenseInfo(0L, 0L))
    }

    override suspend fun renewLicense(download: Download): Result<ByteArray, Error> {
        return Result.Success(ByteArray(0))
    }

    override suspend fun purgeLicense(download: Download): Result<Unit, Error> {
        return Result.Success(Unit)
    }

}

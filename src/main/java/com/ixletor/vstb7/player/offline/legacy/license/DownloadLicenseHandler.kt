/*
 * Declares the suspend operations a download uses for its offline DRM license: fetching one,
 * renewing it, querying its info and purging it. Only the fetch returns raw bytes directly; the
 * others wrap their outcomes in Result.
 */
package com.ixletor.vstb7.player.offline.legacy.license

import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.player.offline.Download
import com.ixletor.vstb7.player.offline.model.DownloadRequest
import com.ixletor.vstb7.player.offline.model.LicenseInfo
import androidx.media3.exoplayer.offline.DownloadHelper

interface DownloadLicenseHandler {
    suspend fun downloadLicense(downloadRequest: DownloadRequest, drmInitData: DownloadHelper): ByteArray
    suspend fun renewLicense(download: Download): Result<ByteArray, Error>
    suspend fun requestLicenseInfo(download: Download): Result<LicenseInfo, Error>
    suspend fun purgeLicense(download: Download): Result<Unit, Error>
}

/*
 * Declares suspend operations to fetch, query, renew and purge an offline download's license.
 * downloadLicense returns bytes directly, while the other three report success or failure through
 * a Result carrying an Error.
 */
package com.ixletor.vstb7.player.offline.internal.exo

import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.player.offline.Download
import com.ixletor.vstb7.player.offline.model.DownloadRequest
import com.ixletor.vstb7.player.offline.model.LicenseInfo
import nf.m_2

internal interface LicenseHandler {
    suspend fun downloadLicense(downloadRequest: DownloadRequest, downloadHelper: m_2): ByteArray
    suspend fun requestLicenseInfo(download: Download): Result<LicenseInfo, Error>
    suspend fun renewLicense(download: Download): Result<ByteArray, Error>
    suspend fun purgeLicense(download: Download): Result<Unit, Error>
}

/*
 * Defines the suspend operations an offline download needs for its DRM license: fetching license
 * info, renewing, downloading and purging. All except downloadLicense report failure through
 * Result; downloadLicense returns raw bytes.
 */
package com.ixletor.vstb7.player.internal.exo.drm.license

import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.player.offline.Download
import com.ixletor.vstb7.player.offline.model.DownloadRequest
import com.ixletor.vstb7.player.offline.model.LicenseInfo
import androidx.media3.exoplayer.offline.DownloadHelper

internal interface LicenseHandler {
    suspend fun requestLicenseInfo(download: Download): Result<LicenseInfo, Error>

    suspend fun renewLicense(download: Download): Result<ByteArray, Error>

    suspend fun downloadLicense(request: DownloadRequest, licenseContext: DownloadHelper): ByteArray
    suspend fun purgeLicense(download: Download): Result<Unit, Error>
}

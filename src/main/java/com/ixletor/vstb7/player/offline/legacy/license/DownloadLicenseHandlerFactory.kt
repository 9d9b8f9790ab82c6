/*
 * Chooses a DownloadLicenseHandler for a given pair of media type and DRM scheme.
 */
package com.ixletor.vstb7.player.offline.legacy.license

import com.ixletor.vstb7.player.model.DRMScheme
import com.ixletor.vstb7.player.model.MediaType

interface DownloadLicenseHandlerFactory {
    fun createLicenseHandler(mediaType: MediaType, drmScheme: DRMScheme): DownloadLicenseHandler
}

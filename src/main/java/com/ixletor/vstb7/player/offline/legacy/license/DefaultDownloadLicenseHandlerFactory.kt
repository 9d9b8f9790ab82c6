/*
 * Picks a license handler from a download's media type and DRM scheme. Only DASH with Widevine
 * gets the delegate-backed DashWidevine handler; every other pair gets the no-op handler, which
 * returns empty results.
 */
package com.ixletor.vstb7.player.offline.legacy.license

import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.drm.DRMDelegate
import com.ixletor.vstb7.player.model.DRMScheme
import com.ixletor.vstb7.player.model.MediaType

class DefaultDownloadLicenseHandlerFactory(private val drmDelegate: DRMDelegate,
                                           private val logger: Logger
): DownloadLicenseHandlerFactory {

    override fun createLicenseHandler(mediaType: MediaType, drmScheme: DRMScheme): DownloadLicenseHandler {
        return if (mediaType == MediaType.DASH && drmScheme == DRMScheme.WIDEVINE) {
            DashWidevineDownloadLicenseHandler(drmDelegate, logger)
        } else {
            NoOpDownloadLicenseHandler()
        }
    }
}

/*
 * Maps a media type and DRM scheme pair to the license handler that serves it.
 */
package com.ixletor.vstb7.player.internal.exo.drm.license

import com.ixletor.vstb7.player.model.DRMScheme
import com.ixletor.vstb7.player.model.MediaType

internal interface LicenseHandlerFactory {
    fun createLicenseHandler(mediaType: MediaType, drmScheme: DRMScheme) : LicenseHandler
}

package com.ixletor.vstb7.player.offline.internal.exo

import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.drm.DRMDelegate
import com.ixletor.vstb7.player.model.DRMScheme
import com.ixletor.vstb7.player.model.MediaType

/**
 * Creates the [LicenseHandler] for the given media type and DRM scheme
 * Currently only Widevine on DASH is supported
 *
 */
internal class DefaultLicenseHandlerFactory(
    private val drmDelegate: DRMDelegate,
    private val logger: Logger,
) : LicenseHandlerFactory {
    override fun createLicenseHandler(
        mediaType: MediaType,
        drmScheme: DRMScheme,
    ): LicenseHandler =
        when {
            // Both conditions must match. Any other combination gets a NoOpLicenseHandler instead
            // of an error, so callers always receive a handler.
            mediaType == MediaType.DASH && drmScheme == DRMScheme.WIDEVINE ->
                DashWidevineLicenseHandler(
                    drmDelegate,
                    logger,
                )
            else -> NoOpLicenseHandler()
        }
}

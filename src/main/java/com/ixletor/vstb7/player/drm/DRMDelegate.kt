package com.ixletor.vstb7.player.drm

import com.ixletor.vstb7.async.Callback
import com.ixletor.vstb7.error.Error

/**
 * A delegate to provide various callbacks to the Player relating to DRM protected media sources.
 */
interface DRMDelegate {
    /**
     * Called by player when a DRM protected media source is prepared to get the key response bytes
     *
     * @param assetURL the URL of the current media source
     * @param request Key request object received by Player
     * @param callback the callback to invoke with the DRM key response data
     */
    fun onKeyResponseRequired(assetURL: String, request: DRMKeyRequest, callback: Callback<ByteArray, Error>) {}

    /**
     * Provides the headers for DRM requests.
     *
     * @return A map of key-value pairs representing the headers for DRM requests
     */
    suspend fun getDRMLicenseHeaders(): Map<String, String> {
        // Returns an empty map by default, so a delegate overrides this only when DRM license
        // requests need extra headers.
        return mapOf()
    }
}

package com.ixletor.vstb7.player.ad.mediatailor.internal

import com.ixletor.vstb7.player.ad.mediatailor.configuration.AvailSuppression
import com.ixletor.vstb7.player.ad.mediatailor.configuration.OverlayAvailsMode
import com.ixletor.vstb7.player.ad.mediatailor.configuration.SessionReportingMode

/**
 * Repository definition to create the session configuration body.
 */
internal interface SessionConfigurationRequestCreator {
    val adsParams: Map<String, String>?
    val playerParams: Map<String, String>?
    val originParams: Map<String, Any>?
    val manifestParams: Map<String, String>?
    val overlayAvails: OverlayAvailsMode?
    val availSuppression: AvailSuppression?
    val adSignaling : Boolean
    val reportingMode: SessionReportingMode?

    /**
     * Creates the session configuration body which will be used while creating the mediaTailor session.
     *
     * @param palNonce value of the pal nonce to be sent in the session create request; it is added to the
     * player params only when it is not null or empty.
     *
     * @return a map of the session configuration body.
     */

    fun asRequestBody(palNonce: String?): Map<String, Any> {
        // Null properties add no key, so with every property null and adSignaling false the body
        // is an empty map.
        val requestData = mutableMapOf<String, Any>()
        adsParams?.let {
            requestData[REQUEST_PARAM_ADS_PARAMS] = it
        }
        playerParams?.let {
            // The nonce is never sent on its own: with playerParams null it is dropped, and an
            // empty nonce leaves the map unchanged.
            requestData[REQUEST_PARAM_PLAYER_PARAMS] =
                if (!palNonce.isNullOrEmpty()) it + (REQUEST_PARAM_PAL_NONCE to palNonce) else it
        }
        // Origin entries go at the top level, not nested, so a key equal to one of the request
        // param names replaces the value set above or is replaced by the one set below.
        originParams?.let {
            it.keys.forEach { key ->
                requestData[key] = it[key] as Any
            }
        }
        manifestParams?.let {
            requestData[REQUEST_PARAM_MANIFEST_PARAMS] = it
        }
        overlayAvails?.let {
            requestData[REQUEST_PARAM_OVERLAY_AVAILS] = it.mode
        }
        availSuppression?.let {
            requestData[REQUEST_PARAM_AVAIL_SUPPRESSION] = it.asMap()
        }

        if(adSignaling){
                requestData[REQUEST_PARAM_AD_SIGNALING] = mapOf(KEY_ENABLED to VALUE_TRUE)
        }

        reportingMode?.let {
            requestData[REQUEST_PARAM_REPORTING_MODE] = it.modeString
        }

        return requestData
    }
}

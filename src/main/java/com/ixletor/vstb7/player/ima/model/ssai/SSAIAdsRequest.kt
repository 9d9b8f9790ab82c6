package com.ixletor.vstb7.player.ima.model.ssai

import com.ixletor.vstb7.player.ad.AdRequest
import com.ixletor.vstb7.player.model.MediaType

/**
 * Data structure for unpacking ad parameters for server side ad insertion
 */
interface SSAIAdsRequest : AdRequest {
    /**
     * The content format (i.e. DASH) for the IMA ad request
     */
    val format: MediaType

    /**
     * The ID for the IMA stream activity monitoring.
     */
    val streamActivityMonitorId : String?

    /**
     * The API key for the IMA ad request
     */
    val apiKey : String?

    /**
     * The custom params used for the ad request
     */
    val adTagParameters: Map<String, String>?

    /**
     * The master manifest suffix for the IMA ad request
     */
    val manifestSuffix : String?

    /**
     * Network code for the IMA ad request
     */
    val networkCode : String?

    /**
     * The optional id for the IMA ad.
     */
    val adsId : String?

    /**
     * The optional content url for the IMA ad.
     */
    val contentUrl : String?
}

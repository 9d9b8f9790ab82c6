package com.ixletor.vstb7.player.ima.model.ssai.live

import androidx.annotation.Keep
import com.ixletor.vstb7.player.ad.AdOverlayUIScope
import com.ixletor.vstb7.player.ima.model.ssai.SSAIAdsRequest
import com.ixletor.vstb7.player.model.MediaType

/**
 * Data structure that describes live ad request information for Server Side Ad Insertion
 * @property [assetKey] Live asset key required for requesting the live stream
 * @property [authToken] Optional auth token
 */
@Keep
data class LiveSSAIAdsRequest(
    override val adsId: String? = null,
    override val apiKey: String? = null,
    override val streamActivityMonitorId: String? = null,
    override val adTagParameters: Map<String, String>? = emptyMap(),
    override val manifestSuffix: String? = null,
    override val contentUrl: String? = null,
    override var adTagUrl: String? = null,
    override val adOverlayUIScopes: List<AdOverlayUIScope>? = emptyList(),
    override val loadMediaTimeoutMs: Int = 10000,
    override val format: MediaType = MediaType.DASH,
    override val languageTag: String? = null,
    override val networkCode: String? = null,
    val assetKey: String,
    val authToken: String? = null
) : SSAIAdsRequest

package com.ixletor.vstb7.player.ima.model.ssai.vod

import androidx.annotation.Keep
import com.ixletor.vstb7.player.ad.AdOverlayUIScope
import com.ixletor.vstb7.player.ima.model.ssai.SSAIAdsRequest
import com.ixletor.vstb7.player.model.MediaType

/**
 * Data structure that describes VOD ad request information for Server Side Ad Insertion
 * @property [contentSourceId] Content source ID of the VOD stream
 * @property [videoId] Video ID of the VOD stream
 */
@Keep
data class VodSSAIAdsRequest(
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
    val contentSourceId: String,
    val videoId: String
) : SSAIAdsRequest

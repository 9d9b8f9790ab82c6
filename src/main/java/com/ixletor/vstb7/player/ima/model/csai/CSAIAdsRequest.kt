package com.ixletor.vstb7.player.ima.model.csai

import androidx.annotation.Keep
import com.ixletor.vstb7.player.ad.AdOverlayUIScope
import com.ixletor.vstb7.player.ad.AdRequest

/**
 * Data structure that describes ad request information for Client Side Ad Insertion
 */
@Keep
data class CSAIAdsRequest(override var adTagUrl: String?,
                          override val adOverlayUIScopes: List<AdOverlayUIScope> = emptyList(),
                          override val loadMediaTimeoutMs: Int? = null,
                          override val languageTag: String? = null) : AdRequest

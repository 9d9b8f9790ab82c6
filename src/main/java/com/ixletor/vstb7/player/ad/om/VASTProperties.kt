package com.ixletor.vstb7.player.ad.om

import com.ixletor.vstb7.player.ad.AdContentTimePosition

/**
 * @property skipOffset the skip offset of the ad, if any
 * @property isAutoPlay whether or not the ad will auto-start without a user gesture
 * @property position the position of the ad as defined by [AdContentTimePosition]
 */
data class VASTProperties(
    val skipOffset: Long? = null,
    val isAutoPlay: Boolean = false,
    val position: AdContentTimePosition
)

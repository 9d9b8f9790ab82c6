package com.ixletor.vstb7.player.promo

import com.ixletor.vstb7.player.ad.AdPlaybackPolicy
import com.ixletor.vstb7.player.ad.cuepoint.policy.DefaultAdCuePointPlaybackPolicy

/**
 * The ad playback policy of promos when the builder is given no handler: the default rules.
 */
class PromoAdPlaybackPolicy : AdPlaybackPolicy by DefaultAdCuePointPlaybackPolicy()

/*
 * Wraps a content Player in an IMAAdsPlayer, with the overload chosen by request type: a
 * CSAIAdsRequest yields an AdComposedPlayer, while an SSAIAdsRequest also takes an ad UI
 * preference and yields an IMAPlayer.
 */
package com.ixletor.vstb7.player.ima

import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.ad.AdComposedPlayer
import com.ixletor.vstb7.player.ad.IMAAdUIVisibilityPreference
import com.ixletor.vstb7.player.ima.internal.exo.IMAAdsPlayer
import com.ixletor.vstb7.player.ima.model.csai.CSAIAdsRequest
import com.ixletor.vstb7.player.ima.model.ssai.SSAIAdsRequest

object IMAAdsPlayerFactory {

    fun imaAdComposedPlayerWith(contentPlayer: Player, adRequest: CSAIAdsRequest): AdComposedPlayer {
        return IMAAdsPlayer(contentPlayer, adRequest)
    }

    /**
     * When the caller omits the preference, AD_ATTRIBUTION_AND_COUNTDOWN is used.
     */
    fun imaAdComposedPlayerWith(contentPlayer: Player, adRequest: SSAIAdsRequest, adUIVisibilityPreference: IMAAdUIVisibilityPreference = IMAAdUIVisibilityPreference.AD_ATTRIBUTION_AND_COUNTDOWN): IMAPlayer {
        return IMAAdsPlayer(contentPlayer, adRequest, adUIVisibilityPreference)
    }
}

package com.ixletor.vstb7.player.ima

import androidx.media3.common.AdViewProvider
import com.ixletor.vstb7.player.ad.AdComposedPlayer
import com.ixletor.vstb7.player.ad.AdControllable

/**
 * A player that plays IMA ads, client-side or server-side, around its content player.
 */
interface IMAPlayer : AdComposedPlayer, AdControllable {

    /**
     * Gives IMA the views it renders the ad UI in. Players that render the ad UI themselves keep
     * this no-op.
     */
    fun attachAdProviderView(adViewProvider: AdViewProvider) {}
}

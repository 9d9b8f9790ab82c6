package com.ixletor.vstb7.player.ad.mediatailor

import com.ixletor.vstb7.player.ad.AdComposedPlayer

/**
 * An interface for the ad composed player.
 * Exposes methods to tell the PAL session that a user touched the video view or clicked an ad.
 */
interface MediaTailorPlayer: AdComposedPlayer, PALSessionClient

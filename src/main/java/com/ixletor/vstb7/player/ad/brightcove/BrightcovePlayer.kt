/*
 * Joins the ad-composed player and PAL session contracts, adding nullable WebVTT thumbnail
 * metadata.
 */
package com.ixletor.vstb7.player.ad.brightcove

import com.ixletor.vstb7.player.ad.AdComposedPlayer
import com.ixletor.vstb7.util.WebVTTThumbnailMetadata

interface BrightcovePlayer: AdComposedPlayer, PALSessionClient {
    val thumbnails: List<WebVTTThumbnailMetadata>?
}

/*
 * Describes one episode's media URL, number, optional media type and entitlement flag.
 */
package com.ixletor.vstb7.shorts.model

import com.ixletor.vstb7.player.model.MediaType

data class MicrodramaVideo(
    val mediaUrl: String,
    val episodeNumber: Int,
    val mediaType: MediaType?,
    val isEntitledToPlay: Boolean,
)

/*
 * Represents one episode: its media URL, episode number, play entitlement and optional media type.
 */
package com.ixletor.model

data class MicrodramaVideoPayload (
    val mediaUrl: String,
    val episodeNumber: Int,
    val isEntitledToPlay: Boolean,
    val mediaType: String?
)

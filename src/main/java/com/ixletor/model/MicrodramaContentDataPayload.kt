/*
 * Bundles the episode videos with the series metadata and the user's favorite status.
 */
package com.ixletor.model

data class MicrodramaContentDataPayload(
    val videos: Array<MicrodramaVideoPayload>,
    val metadata: MicrodramaMetadataPayload,
    val userStatus: MicrodramaUserStatusPayload,
)

package com.ixletor.vstb7.shorts.model

/**
 * Content data for microdrama playback.
 *
 * @property videos List of videos to play.
 * @property metadata Metadata for the microdrama.
 * @property userStatus User status.
 */
data class MicrodramaContentData(
    val videos: List<MicrodramaVideo>,
    val metadata: MicrodramaMetadata,
    val userStatus: MicrodramaUserStatus
)

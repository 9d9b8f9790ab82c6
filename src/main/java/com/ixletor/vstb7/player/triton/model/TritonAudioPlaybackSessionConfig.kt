/*
 * Bundles one audio playback session's settings: required playback properties and media type, plus
 * optional metadata, ad request and identifiers.
 */
package com.ixletor.vstb7.player.triton.model

import com.ixletor.vstb7.player.ima.model.csai.CSAIAdsRequest
import com.ixletor.vstb7.player.model.MediaType
import com.ixletor.vstb7.player.model.PlaybackProperties

import androidx.media3.common.MediaMetadata

/**
 * Only playbackProperties and mediaType lack defaults; repeating on stream end stays off unless
 * set.
 */
data class TritonAudioPlaybackSessionConfig(
    val playbackProperties: PlaybackProperties,
    val mediaType: MediaType,
    val mediaMetadata: MediaMetadata? = null,
    val adRequest: CSAIAdsRequest? = null,
    val downloadID: String? = null,
    val repeatPlaybackOnStreamEnd: Boolean = false,
    val mediaId: String? = null,
    val customMetadata: String? = null
)

package com.ixletor.vstb7.player.model

/**
 * Used to configure decoder availability for the player
 *
 * @property enableDecoderFallback Enables/disables decoder fall back when playback fails on hardware decoder or the asset specifies to use software decoder
 * @property releaseDecoderOnBackground Enables/disables decoder release on app backgrounding
 */
data class DecoderConfiguration(
    val enableDecoderFallback: Boolean = true,
    val releaseDecoderOnBackground: Boolean = false
)

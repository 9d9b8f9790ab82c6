package com.ixletor.vstb7.player.triton.model

/**
 * Wrapper class that holds the information needed to connect to an audio stream.
 *
 * @property contentURL A URL the audio stream should be played from.
 * @property sidebandMetadataURL The metadata URL to be used to connect to a sideband metadata stream
 * for displaying additional metadata with the audio stream, or null if there is none.
 * @property sidebandMetadataConnectionRetries The number of times the player should retry to connect to
 * the sideband metadata API.
 * @property sidebandMetadataConnectionRetryDelayFactorMs The time in milliseconds with which to multiply
 * the number of connection attempts to obtain the delay before the next re-connection attempt.
 */
data class TritonAudioStreamConnectionConfig(
    val contentURL: String,
    val sidebandMetadataURL: String? = null,
    val sidebandMetadataConnectionRetries: Int = DEFAULT_SIDEBAND_METADATA_CONNECTION_RETRIES,
    val sidebandMetadataConnectionRetryDelayFactorMs: Long = DEFAULT_SIDEBAND_METADATA_CONNECTION_RETRY_DELAY_FACTOR_MS,
)

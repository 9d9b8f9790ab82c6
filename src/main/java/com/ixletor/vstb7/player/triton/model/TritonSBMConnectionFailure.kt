package com.ixletor.vstb7.player.triton.model

import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.player.event.StreamTimelineMetadata

/**
 * A [StreamTimelineMetadata] to represent an error that occurred during SBM Connection.
 * @property reason The [Error] that caused the failure.
 */
data class TritonSBMConnectionFailure(
    val reason: Error?
): StreamTimelineMetadata

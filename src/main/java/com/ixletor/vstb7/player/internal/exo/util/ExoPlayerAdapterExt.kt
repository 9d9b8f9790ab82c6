/*
 * Adapter extensions that turn raw player readings into reporting types: the buffered range ahead
 * of the playhead, and whether a decoder counts as hardware or software.
 */
package com.ixletor.vstb7.player.internal.exo.util

import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi

import com.ixletor.vstb7.player.info.playback.BufferedRange
import com.ixletor.vstb7.player.info.playback.CodecType
import com.ixletor.vstb7.player.internal.exo.ExoPlayerAdapter

/**
 * The buffered percentage is only logged; the range returned is the start position plus the
 * milliseconds buffered past it.
 */
@OptIn(UnstableApi::class)
internal fun ExoPlayerAdapter.getBufferedRange(): BufferedRange {
    val currentPosition = getCurrentPlayerPosition()
    val bufferedPosition = getBufferedPosition()
    val bufferedPercentage = getBufferedPercentage()
    var bufferedMs = bufferedPosition - currentPosition
    // Clamps a buffered position behind the playhead to zero: position 5,000 and buffered 4,800
    // give -200, reported as 0.
    if (bufferedMs < 0) {
        bufferedMs = 0
    }

    adapterLogger.trace { "Buffered $bufferedMs ms, $bufferedPercentage%" }

    return BufferedRange(
        currentPosition,
        bufferedMs
    )
}

@OptIn(UnstableApi::class)
internal fun ExoPlayerAdapter.getCodecType(decoderName: String): CodecType {
    // Any decoder not reported as software is classed as hardware.
    return if (isSoftwareCodec(decoderName)) {
        CodecType.SOFTWARE
    } else {
        CodecType.HARDWARE
    }
}

/**
 * Same mapping as getCodecType, but uses the V29 software check.
 */
internal fun ExoPlayerAdapter.getCodecTypeV29(decoderName: String): CodecType {
    return if (isSoftwareCodecV29(decoderName)) {
        CodecType.SOFTWARE
    } else {
        CodecType.HARDWARE
    }
}

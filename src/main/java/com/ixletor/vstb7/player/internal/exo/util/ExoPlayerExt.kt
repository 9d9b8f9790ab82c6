/*
 * Reads an ExoPlayer's video decoder counters and turns them into playback statistics. Both values
 * return -1 when the counters are missing or there is nothing to average.
 */
package com.ixletor.vstb7.player.internal.exo.util

import androidx.media3.exoplayer.ExoPlayer

internal val ExoPlayer.droppedToKeyframeCount: Int
    get() {
        // Brings the counters up to date before the dropped count is read.
        videoDecoderCounters?.ensureUpdated()
        return videoDecoderCounters?.droppedToKeyframeCount ?: -1
    }

/**
 * Integer mean in microseconds, for example 3000 us over 4 frames gives 750.
 */
internal val ExoPlayer.videoFrameProcessingOffsetAverage
    get() = if (videoFormat != null && videoDecoderCounters != null) {
        (videoDecoderCounters?.videoFrameProcessingOffsetCount ?: 0).let { totalProcessingOffsetCount ->
            if (totalProcessingOffsetCount != 0) {
                val totalProcessingOffsetUs = (videoDecoderCounters?.totalVideoFrameProcessingOffsetUs ?: 0L)
                (totalProcessingOffsetUs.toDouble() / totalProcessingOffsetCount).toLong()
            } else {
                -1L
            }
        }
    } else {
        -1L
    }

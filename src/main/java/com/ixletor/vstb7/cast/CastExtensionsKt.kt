/*
 * Converts between Cast media status codes and the player's own rate, playback, buffering and
 * stream-type values.
 */
@file:JvmName("CastExtensionsKt")

package com.ixletor.vstb7.cast

import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaStatus
import com.ixletor.vstb7.platform.model.ConsumptionType
import com.ixletor.vstb7.player.model.BufferingState
import com.ixletor.vstb7.player.model.PlaybackState

public fun computeRemoteMediaClientPlaybackRate(rateFactor: Float): Double {
    // Clamps positive rates into the [0.5, 2.0] range; other values pass through unchanged
    return when {
        // Float.MIN_VALUE is the smallest positive float, so 0, negatives and NaN skip both
        // ranges: 0.25 gives 0.5, 3.0 gives 2.0, and 1.25 and -1.0 come back unchanged.
        rateFactor in Float.MIN_VALUE..0.5f -> 0.5 // Limit minimal value to 0.5
        rateFactor in 2.0f..Float.MAX_VALUE -> 2.0 // Limit maximal value to 2.0
        else -> rateFactor.toDouble()
    }
}

/**
 * Only PLAYER_STATE_BUFFERING counts as active; LOADING and any unlisted code land in else as
 * INACTIVE.
 */
public fun mapMediaStatusPlayerStateToBufferingState(mediaStatus: Int): BufferingState {
    return when (mediaStatus) {
        MediaStatus.PLAYER_STATE_UNKNOWN,
        MediaStatus.PLAYER_STATE_IDLE,
        MediaStatus.PLAYER_STATE_PLAYING,
        MediaStatus.PLAYER_STATE_PAUSED -> BufferingState.INACTIVE
        MediaStatus.PLAYER_STATE_BUFFERING -> BufferingState.ACTIVE
        else -> BufferingState.INACTIVE
    }
}

public fun mapMediaStatusPlayerStateToPlaybackState(mediaStatus: Int): PlaybackState {
    return when (mediaStatus) {
        MediaStatus.PLAYER_STATE_UNKNOWN, MediaStatus.PLAYER_STATE_IDLE -> PlaybackState.IDLE
        MediaStatus.PLAYER_STATE_PLAYING -> PlaybackState.STARTED
        MediaStatus.PLAYER_STATE_PAUSED -> PlaybackState.PAUSED
        // Buffering is still reported as STARTED; whether it is buffering comes from the separate
        // buffering-state mapping.
        MediaStatus.PLAYER_STATE_BUFFERING -> PlaybackState.STARTED
        MediaStatus.PLAYER_STATE_LOADING -> PlaybackState.LOADING
        else -> PlaybackState.IDLE
    }
}

/**
 * The when has no else, so it must name every ConsumptionType value to compile.
 */
public fun ConsumptionType.toCastMediaInfoStreamType(): Int {
    return when (this) {
        ConsumptionType.VOD -> MediaInfo.STREAM_TYPE_BUFFERED
        ConsumptionType.LIVE -> MediaInfo.STREAM_TYPE_LIVE
    }
}

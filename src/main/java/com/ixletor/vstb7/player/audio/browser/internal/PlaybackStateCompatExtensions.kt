/*
 * Gives a PlaybackStateCompat a live playback position estimate that moves forward at the reported
 * speed while the state is playing.
 */
package com.ixletor.vstb7.player.audio.browser.internal

import android.os.SystemClock
import android.support.v4.media.session.PlaybackStateCompat

internal val PlaybackStateCompat.currentPlayBackPosition: Long
    get() {
        return if (state != PlaybackStateCompat.STATE_PLAYING) {
            position
        } else {
            // For example, a position of 10000 ms last updated 2000 ms ago at speed 1.5 gives
            // 10000 + 3000 = 13000 ms.
            val timeDiff = SystemClock.elapsedRealtime() - lastPositionUpdateTime
            val position = timeDiff * playbackSpeed
            (this.position + position).toLong()
        }
    }

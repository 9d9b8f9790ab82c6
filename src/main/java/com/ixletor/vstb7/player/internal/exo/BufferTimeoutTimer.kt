/*
 * Counts down a buffering deadline in one-second ticks, logging the remaining seconds, and on
 * expiry reports playback error 533 to the adapter's listener.
 */
package com.ixletor.vstb7.player.internal.exo

import android.os.CountDownTimer
import com.ixletor.vstb7.player.playbackError

internal class BufferTimeoutTimer(millis: Long, private val adapter: ExoPlayerAdapter) :
    CountDownTimer(millis, 1000L) {

    override fun onTick(millisUntilFinished: Long) {
        adapter.adapterLogger.trace { "TimerBuffering : ${millisUntilFinished / 1000} Seconds " }
    }

    override fun onFinish() {
        // Cleared before reporting so the shared holder stops referencing this finished timer.
        bufferTimeoutWatch = null
        adapter.listener.onError(playbackError(533, "Error Occurred while Buffering Content."))
        adapter.adapterLogger.trace { "Error Thrown on TimerBuffering Timeout" }

    }
}

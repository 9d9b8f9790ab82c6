/*
 * A Handler on the given looper sends repeating heartbeat puts. scheduleNextHeartbeat posts a
 * delayed message. When handleMessage receives it, it launches a put and then posts the next
 * message, which keeps the cycle going.
 */
package com.ixletor.vstb7.streamconcurrency

import android.os.Handler
import android.os.Looper
import android.os.Message
import com.ixletor.vstb7.platform.PlatformClient
import com.ixletor.vstb7.player.ComposablePlayer
import com.ixletor.vstb7.streamconcurrency.internal.logger
import kotlinx.coroutines.launch

/**
 * Private handler class used for scheduling put-heartbeats.
 */
internal class StreamConcurrencyHeartbeatSyncHandler(looper: Looper,
                                 private val streamConcurrencyService: StreamConcurrencyService,
                                 private val platformClient: PlatformClient,
                                 private val streamConcurrencySyncIntervalMs: Long,
                                 private val player: ComposablePlayer): Handler(looper) {

    /**
     * Schedules the next heartbeat-stream call based on the time interval passed in through the constructor.
     */
    fun scheduleNextHeartbeat() {
        logger.trace { "Scheduling next Stream Concurrency Heartbeat" }
        // The message carries what = 0. After the interval, handleMessage runs on this handler's
        // looper thread.
        this.sendEmptyMessageDelayed(0, streamConcurrencySyncIntervalMs)
    }

    override fun handleMessage(msg: Message) {
        super.handleMessage(msg)
        // The put runs in a launched coroutine, so handleMessage returns without waiting for it.
        // If coroutineScope is null, no put is sent for this tick.
        coroutineScope?.launch {
            logger.trace { "heartbeat stream put" }
            putStreamAndHandleResult(streamConcurrencyService, platformClient, player)
        }
        // The next heartbeat is rescheduled on every tick, whatever the put's result. A slow put
        // can therefore overlap with the next one.
        scheduleNextHeartbeat()
    }
}

package playback.events

/**
 * Drives periodic heartbeat pulses for registered listeners.
 */
interface Heartbeat {
    /**
     * HeartbeatJob passes interval to kotlinx delay, which takes milliseconds.
     */
    fun start(interval: Long)
    fun addListener(listener: HeartbeatListener)
    fun removeListener(listener: HeartbeatListener)
    fun stop()
}

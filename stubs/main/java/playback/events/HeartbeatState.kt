// Stand-in for the Pritenix analytics SDK's heartbeat state and its listener (its partial copy's HeartbeatJob reports
// them, and lacks both; events.HeartbeatListener, TimerState and TimerStateListener name the same): the phase of the
// heartbeat, active from its start until it stops.
package playback.events

data class HeartbeatState(val phase: Phase) {
    enum class Phase { STARTED, PULSE, STOPPED }

    val isActive: Boolean
        get() = phase != Phase.STOPPED
}

interface HeartbeatListener {
    fun onStateChanged(state: HeartbeatState)
}

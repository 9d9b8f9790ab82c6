/*
 * Runs a heartbeat as a coroutine in the scope from CoroutineErrorSource and passes each state
 * change to every registered listener. start launches a job that publishes STARTED, waits one
 * interval, then publishes PULSE once per interval until the state reads STOPPED or the job is
 * cancelled. stop cancels the job and publishes STOPPED. A listener added later gets the latest
 * state at once.
 */
package playback.events

import app.errors.CoroutineErrorSource
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class HeartbeatJob(private val threadingScope: CoroutineErrorSource) : Heartbeat {
    private var job: Job? = null
    private var state: HeartbeatState? = null
    private val listeners = mutableSetOf<HeartbeatListener>()

    private fun setState(value: HeartbeatState) {
        state = value
        listeners.forEach { listener ->
            listener.onStateChanged(value)
        }
    }

    private val isActive: Boolean
        get() = state?.isActive ?: false

    private val isStopped: Boolean
        get() = state?.phase == HeartbeatState.Phase.STOPPED

    override fun start(interval: Long) {
        // job is only ever assigned, never cleared, so only the first start launches a coroutine
        // and later calls, even after stop, do nothing.
        if (job == null) {
            job = threadingScope.coroutineScope.launch {
                // Both guards exit if stop ran before the coroutine began or a state already
                // reports active.
                if (isStopped) return@launch

                if (isActive) return@launch

                setState(HeartbeatState(phase = HeartbeatState.Phase.STARTED))

                if (isStopped) return@launch

                delay(interval)

                while (true) {
                    setState(HeartbeatState(phase = HeartbeatState.Phase.PULSE))

                    // Checked after each pulse so a STOPPED state ends the loop before the next
                    // delay.
                    if (isStopped) return@launch

                    delay(interval)
                }
            }
        }
    }

    override fun addListener(listener: HeartbeatListener) {
        listeners.add(listener)
        // Replays the current state so a late listener need not wait for the next pulse.
        state?.let { listener.onStateChanged(it) }
    }

    override fun removeListener(listener: HeartbeatListener) {
        listeners.remove(listener)
    }

    override fun stop() {
        job?.cancel()
        setState(HeartbeatState(phase = HeartbeatState.Phase.STOPPED))
    }
}

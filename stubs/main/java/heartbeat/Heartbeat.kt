// Stand-in for the Pritenix analytics SDK's playback heartbeat (its partial copy's BaseAdapter2 builds it, and lacks
// the class): ticked by the adapter's timer, it calls beat once the interval has passed since it was scheduled,
// unless the adapter is then inactive (no session open) or paused; reschedule starts the next interval once the
// last is spent.
package heartbeat

import time.Clock

class Heartbeat(
    private val beat: () -> Unit,
    private val intervalMs: () -> Long,
    private val inactive: () -> Boolean,
    private val paused: () -> Boolean,
) {
    private var dueAt = 0L

    fun tick() {
        if (dueAt == 0L || Clock.now() < dueAt) return
        dueAt = 0L
        if (!inactive() && !paused()) beat()
    }

    fun reschedule() {
        val interval = intervalMs()
        if (dueAt == 0L && interval > 0) dueAt = Clock.now() + interval
    }

    fun cancel() {
        dueAt = 0L
    }
}

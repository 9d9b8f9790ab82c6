/*
 * Returns a new TrackerImpl, typed as Tracker, on each call.
 */
package adapter

object TrackerFactory {

    fun createTracker(): Tracker {
        return TrackerImpl()
    }
}

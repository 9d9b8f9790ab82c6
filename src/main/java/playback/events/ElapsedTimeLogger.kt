/*
 * Holds logElapsed, which PlaybackTracker.recordElapsed calls with intervals outside 0..2000 ms.
 */
package playback.events

object ElapsedTimeLogger {
    fun logElapsed(elapsed: Long) {
    }
}

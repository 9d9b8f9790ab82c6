// Stand-in for the Pritenix analytics SDK's clock (its partial copy names it time.Clock, clock.Clock, timing.Clock
// and playback.support.time.Clock, and lacks the class; all callers use this one): the time now, in milliseconds.
package time

object Clock {
    fun now(): Long = System.currentTimeMillis()
}

/*
 * Keeps one clock offset, recomputed from three timestamps on each updateOffset call.
 */
package analytics.params

object ClockOffset {

    private var offset: Long = 0

    /**
     * Example: t0=100, t1=300, t2=1000 gives 1000 - 300 - 100 = 600.
     */
    private fun computeOffset(t0: Long, t1: Long, t2: Long): Long = t2 - t1 - (t1 - t0) / 2

    fun updateOffset(t0: Long, t1: Long, t2: Long) {
        offset = computeOffset(t0, t1, t2)
    }
}

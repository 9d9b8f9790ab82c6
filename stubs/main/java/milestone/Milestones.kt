// Stand-in for the Pritenix analytics SDK's milestone trackers (its partial copy's BaseAdapter2 uses them, and lacks
// the milestone package): a tracker holds thresholds from the configuration and tells its listeners of each one that
// an update reaches, once until reset. MilestoneTracker's thresholds are percentages of a position in a duration;
// QualifiedViewTracker's are seconds watched.
package milestone

interface MilestoneListener {
    fun onMilestone(index: Int)
}

interface ProgressTracker {
    fun addListener(listener: MilestoneListener)

    fun removeListener(listener: MilestoneListener)

    fun setThresholds(thresholds: List<Int>)

    fun update(current: Long, total: Long)

    fun reset()
}

open class MilestoneTracker : ProgressTracker {
    private val listeners = mutableListOf<MilestoneListener>()
    private var thresholds = listOf<Int>()
    private val reached = mutableSetOf<Int>()

    override fun addListener(listener: MilestoneListener) {
        listeners.add(listener)
    }

    override fun removeListener(listener: MilestoneListener) {
        listeners.remove(listener)
    }

    override fun setThresholds(thresholds: List<Int>) {
        this.thresholds = thresholds.sorted()
    }

    protected open fun progress(current: Long, total: Long): Long = if (total > 0) current * 100 / total else -1

    override fun update(current: Long, total: Long) {
        val progress = progress(current, total)
        thresholds.filter { it <= progress && reached.add(it) }.forEach { threshold ->
            listeners.toList().forEach { it.onMilestone(threshold) }
        }
    }

    override fun reset() {
        reached.clear()
    }
}

class QualifiedViewTracker : MilestoneTracker() {
    override fun progress(current: Long, total: Long): Long = current
}

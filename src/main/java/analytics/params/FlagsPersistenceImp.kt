/*
 * Keeps a set of SoftFlagTimeout values, seeded with Immediate, inside a synchronized set. addFlag
 * inserts a flag, and for a flag with a timeout it launches a coroutine on Dispatchers.Default
 * that waits softFlagTimeout and then removes that flag. removeFlag can also remove a flag
 * directly at any time.
 */
package analytics.params

import pritenix.model.SoftFlagTimeout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.util.Collections

class FlagsPersistenceImp : FlagsPersistence {
    /**
     * Holds only the most recently launched expiry job.
     */
    private var expiryJob: Job? = null
    /**
     * Starts non-empty, so hasFlags returns true until Immediate is removed.
     */
    private val flags: MutableSet<SoftFlagTimeout> = Collections.synchronizedSet(mutableSetOf<SoftFlagTimeout>(SoftFlagTimeout.Immediate))

    override fun hasFlags(): Boolean = flags.isNotEmpty()

    /**
     * Re-adding a flag that is already present keeps one entry but starts another timer, so the
     * earliest timer removes it.
     */
    override suspend fun addFlag(flag: SoftFlagTimeout) {
        flags.add(flag)

        if (flag.hasTimeout()) {
            // remove the flag again once its timeout has passed
            expiryJob = CoroutineScope(Dispatchers.Default).launch {
                if (!isActive) return@launch

                delay(flag.softFlagTimeout)
                removeFlag(flag)
            }
        }
    }

    override fun removeFlag(flag: SoftFlagTimeout) {
        if (flags.contains(flag)) {
            flags.remove(flag)
        }
    }

    override fun containsFlag(flag: SoftFlagTimeout): Boolean =
        flags.contains(flag)
}

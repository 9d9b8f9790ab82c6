/*
 * Contract for a set of soft flags, where adding a flag may start a timed removal.
 */
package analytics.params

import pritenix.model.SoftFlagTimeout

interface FlagsPersistence {

    fun hasFlags(): Boolean
    suspend fun addFlag(flag: SoftFlagTimeout)
    fun removeFlag(flag: SoftFlagTimeout)
    fun containsFlag(flag: SoftFlagTimeout): Boolean
}

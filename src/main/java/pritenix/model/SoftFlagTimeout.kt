/*
 * Sealed set of three singleton timeout presets, each holding a fixed Long.
 */
package pritenix.model

sealed class SoftFlagTimeout(val softFlagTimeout: Long = 0) {
    fun hasTimeout(): Boolean {
        // Zero or a negative value counts as no timeout, so Immediate gives false.
        return softFlagTimeout > 0
    }

    object Immediate : SoftFlagTimeout()
    /**
     * Standard and Extended hold the same 2000, so only their object identity tells them apart.
     */
    object Standard : SoftFlagTimeout(2000)
    object Extended : SoftFlagTimeout(2000)
}

package app.util.hash

/**
 * A null object adds 0, so combine(1, null) gives 31. Int overflow wraps.
 */
internal object HashCombiner {
    /** Combines hash codes using the standard multiplier-and-add pattern. */
    @JvmStatic
    fun combine(current: Int, obj: Any?): Int = 31 * current + (obj?.hashCode() ?: 0)
}

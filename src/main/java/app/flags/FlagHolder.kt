package app.flags

/**
 * Global flag gate; disabled.
 */
object FlagHolder {

    /**
     * Fixed at false; nothing in this object changes it.
     */
    val isEnabled: Boolean = false
}

package com.ixletor.vstb7.logging

/**
 * Logging facade of the SDK. Messages are passed as lambdas, which are only evaluated when the
 * level is enabled. Loggers are built through [com.ixletor.vstb7.FoundationFactory.loggerWith].
 */
interface Logger {
    /** The tag every message is logged with. */
    val tag: String

    /** Bit mask of the enabled [Level]s. */
    val verboseMask: Int

    enum class Level(val mask: Int) {
        TRACE(1),
        DEBUG(2),
        INFO(4),
        WARN(8),
        ERROR(16)
    }

    fun isLevelEnabled(level: Level): Boolean = verboseMask and level.mask != 0

    fun trace(lazyMessage: () -> String?)

    fun debug(lazyMessage: () -> String?)

    fun info(lazyMessage: () -> String?)

    fun warn(lazyMessage: () -> String?)

    fun error(lazyMessage: () -> String?)

    fun error(e: Throwable?, lazyMessage: () -> String? = { e?.message })

    /**
     * Configures a [Logger]: its tag, the most verbose level it logs and whether messages carry
     * call-site information.
     */
    abstract class Builder {
        var tag: String = ""
            protected set
        var verboseMask: Int = maskFrom(DEFAULT_LOGGER_LEVEL)
            protected set
        abstract var prefixCallSiteInfo: Boolean

        fun tag(tag: String): Builder {
            this.tag = tag
            return this
        }

        /**
         * Enables [level] and every level less verbose than it.
         */
        fun maxVerboseLevel(level: Level): Builder {
            verboseMask = maskFrom(level)
            return this
        }

        abstract fun prefixCallSiteInfo(truthValue: Boolean): Builder

        abstract fun build(): Logger
    }

    companion object {
        @JvmField
        val DEFAULT_LOGGER_LEVEL = Level.INFO

        private fun maskFrom(level: Level): Int =
            Level.values().filter { it >= level }.fold(0) { mask, enabled -> mask or enabled.mask }
    }
}

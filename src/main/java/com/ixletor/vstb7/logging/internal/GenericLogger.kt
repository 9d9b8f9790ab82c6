/*
 * Builder collects the tag, the mask and the call-site flag, and build freezes them into an
 * immutable logger. Every level method funnels into log, which drops disabled levels before the
 * message lambda is evaluated.
 */
package com.ixletor.vstb7.logging.internal

import com.ixletor.vstb7.logging.Logger

/**
 * [Logger] for platforms without `android.util.Log`: writes each message to standard output,
 * errors to standard error.
 */
internal class GenericLogger private constructor(
        override val tag: String,
        override val verboseMask: Int,
        private val prefixCallSiteInfo: Boolean
) : Logger {
    class Builder : Logger.Builder() {
        override var prefixCallSiteInfo = false

        override fun prefixCallSiteInfo(truthValue: Boolean): Builder {
            prefixCallSiteInfo = truthValue
            return this
        }

        override fun build(): GenericLogger = GenericLogger(tag, verboseMask, prefixCallSiteInfo)
    }

    override fun trace(lazyMessage: () -> String?) = log(Logger.Level.TRACE, null, lazyMessage)

    override fun debug(lazyMessage: () -> String?) = log(Logger.Level.DEBUG, null, lazyMessage)

    override fun info(lazyMessage: () -> String?) = log(Logger.Level.INFO, null, lazyMessage)

    override fun warn(lazyMessage: () -> String?) = log(Logger.Level.WARN, null, lazyMessage)

    override fun error(lazyMessage: () -> String?) = log(Logger.Level.ERROR, null, lazyMessage)

    override fun error(e: Throwable?, lazyMessage: () -> String?) = log(Logger.Level.ERROR, e, lazyMessage)

    private fun log(level: Logger.Level, e: Throwable?, lazyMessage: () -> String?) {
        if (!isLevelEnabled(level)) return
        val prefix = if (prefixCallSiteInfo || level == Logger.Level.ERROR) {
            // Frame 0 of a new Throwable is log and frame 1 the level method that forwarded to it,
            // so frame 2 is that method's caller. ERROR always gets this prefix.
            val caller = Throwable().stackTrace[2]
            "[${caller.className.substringAfterLast('.')}:${caller.methodName}@${caller.lineNumber}] "
        } else ""
        val stream = if (level == Logger.Level.ERROR) System.err else System.out
        // The first letter of the level name leads, so INFO with tag "Net" prints "I/Net: ..."; a
        // null message prints as empty.
        stream.println("${level.name[0]}/$tag: $prefix${lazyMessage() ?: ""}")
        e?.printStackTrace(stream)
    }
}

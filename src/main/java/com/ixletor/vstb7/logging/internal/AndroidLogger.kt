package com.ixletor.vstb7.logging.internal

import android.util.Log
import com.ixletor.vstb7.internal.FoundationInternals
import com.ixletor.vstb7.logging.Logger

/**
 * Android implementation of [Logger] that delegates to native logger, `android.util.Log`.
 *
 * Use [AndroidBuilder] to configure this logger.
 */
@Suppress("PropertyName")
internal class AndroidLogger private constructor(
        override val tag: String,
        override val verboseMask: Int,
        private val prefixCallSiteInfo: Boolean
) : Logger {
    /**
     * @suppress
     */
    class AndroidBuilder() : Logger.Builder() {
        // By default, set it to 'true' if it is a debug build
        override var prefixCallSiteInfo = FoundationInternals.isDebugBuild

        /**
         * Builds the [AndroidLogger].
         */
        override fun build(): AndroidLogger {
            // The logger copies the builder's values, so later changes to the builder do not
            // affect a logger already built.
            return AndroidLogger(tag, verboseMask, prefixCallSiteInfo)
        }

        /**
         * Set it to 'true' to include call-site information in the log message.
         * The value is only applied in debug builds, as it incurs performance overhead.
         *
         * @param truthValue True to include call-site information in the log message,
         * false otherwise.
         *
         * @return This [AndroidLogger.AndroidBuilder] instance.
         */
        override fun prefixCallSiteInfo(truthValue: Boolean): AndroidBuilder {
            // In non-debug builds the request is ignored. The value then stays at its default of
            // false, so release builds never pay for stack capture on trace through warn.
            if (FoundationInternals.isDebugBuild) prefixCallSiteInfo = truthValue
            return this
        }
    }

    /**
     * @suppress Internal only, use [Logger.trace] instead.
     */
    override fun trace(lazyMessage: () -> String?) {
        applyFilter(Logger.Level.TRACE) {
            // The prefix looks like "[Player:play@42] ". It is built only when call-site info is
            // on, because creating a Throwable captures the whole stack.
            val logMessage = if (prefixCallSiteInfo) {
                val exception = Throwable()
                // Index 1 is the frame that called this method, because applyFilter is inline and
                // puts this body in the method's own frame. Index 0 is this method itself.
                val callSiteClass = exception.stackTrace[1].className
                val callSiteClassSimpleName =
                        callSiteClass.substring(callSiteClass.lastIndexOf(".") + 1)
                val callSiteMethodName = exception.stackTrace[1].methodName
                val callSiteLine = exception.stackTrace[1].lineNumber

                "[$callSiteClassSimpleName:$callSiteMethodName@$callSiteLine] " +
                        (lazyMessage() ?: "")
            } else {
                lazyMessage()
            }
            // Log.v is given an empty string instead of null when the message is null.
            Log.v(tag, logMessage ?: "")
        }
    }

    /**
     * @suppress Internal only, use [Logger.debug] instead.
     */
    override fun debug(lazyMessage: () -> String?) {
        applyFilter(Logger.Level.DEBUG) {
            val logMessage = if (prefixCallSiteInfo) {
                val exception = Throwable()
                val callSiteClass = exception.stackTrace[1].className
                val callSiteClassSimpleName =
                        callSiteClass.substring(callSiteClass.lastIndexOf(".") + 1)
                val callSiteMethodName = exception.stackTrace[1].methodName
                val callSiteLine = exception.stackTrace[1].lineNumber

                "[$callSiteClassSimpleName:$callSiteMethodName@$callSiteLine] " +
                        (lazyMessage() ?: "")
            } else {
                lazyMessage()
            }
            Log.d(tag, logMessage ?: "")
        }
    }

    /**
     * @suppress Internal only, use [Logger.info] instead.
     */
    override fun info(lazyMessage: () -> String?) {
        applyFilter(Logger.Level.INFO) {
            val logMessage = if (prefixCallSiteInfo) {
                val exception = Throwable()
                val callSiteClass = exception.stackTrace[1].className
                val callSiteClassSimpleName =
                        callSiteClass.substring(callSiteClass.lastIndexOf(".") + 1)
                val callSiteMethodName = exception.stackTrace[1].methodName
                val callSiteLine = exception.stackTrace[1].lineNumber

                "[$callSiteClassSimpleName:$callSiteMethodName@$callSiteLine] " +
                        (lazyMessage() ?: "")
            } else {
                lazyMessage()
            }
            Log.i(tag, logMessage ?: "")
        }
    }

    /**
     * @suppress Internal only, use [Logger.warn] instead.
     */
    override fun warn(lazyMessage: () -> String?) {
        applyFilter(Logger.Level.WARN) {
            val logMessage = if (prefixCallSiteInfo) {
                val exception = Throwable()
                val callSiteClass = exception.stackTrace[1].className
                val callSiteClassSimpleName =
                        callSiteClass.substring(callSiteClass.lastIndexOf(".") + 1)
                val callSiteMethodName = exception.stackTrace[1].methodName
                val callSiteLine = exception.stackTrace[1].lineNumber

                "[$callSiteClassSimpleName:$callSiteMethodName@$callSiteLine] " +
                        (lazyMessage() ?: "")
            } else {
                lazyMessage()
            }
            Log.w(tag, logMessage ?: "")
        }
    }

    /**
     * @suppress Internal only, use [Logger.error] instead.
     */
    override fun error(lazyMessage: () -> String?) {
        applyFilter(Logger.Level.ERROR) {
            // Errors always carry the call-site information
            val exception = Throwable()
            // Errors take the call-site prefix even when prefixCallSiteInfo is false. Index 1 is
            // again the caller of error.
            val callSiteClass = exception.stackTrace[1].className
            val callSiteClassSimpleName =
                    callSiteClass.substring(callSiteClass.lastIndexOf(".") + 1)
            val callSiteMethodName = exception.stackTrace[1].methodName
            val callSiteLine = exception.stackTrace[1].lineNumber

            Log.e(
                    tag,
                    "[$callSiteClassSimpleName:$callSiteMethodName@$callSiteLine] " +
                            (lazyMessage() ?: "")
            )
        }
    }

    /**
     * @suppress Internal only, use [Logger.error] instead.
     */
    override fun error(e: Throwable?, lazyMessage: () -> String?) {
        applyFilter(Logger.Level.ERROR) {
            // Errors always carry the call-site information
            val exception = Throwable()
            // Same prefix as the one-argument error. The throwable below is passed on to Log.e
            // together with the message.
            val callSiteClass = exception.stackTrace[1].className
            val callSiteClassSimpleName =
                    callSiteClass.substring(callSiteClass.lastIndexOf(".") + 1)
            val callSiteMethodName = exception.stackTrace[1].methodName
            val callSiteLine = exception.stackTrace[1].lineNumber

            Log.e(
                    tag,
                    "[$callSiteClassSimpleName:$callSiteMethodName@$callSiteLine] " +
                            (lazyMessage() ?: ""),
                    e
            )
        }
    }

    // Inlined so that stack trace index 1 is the caller of the public logging method.
    private inline fun applyCallSiteInfo(shouldSkip: Boolean = false, lazyMessage: () -> String?): String {
        if (!shouldSkip && !prefixCallSiteInfo) {
            return lazyMessage() ?: ""
        }

        val topStackTrace = Throwable().stackTrace
        val callerClass = topStackTrace[1].className
        val callerClassSimpleName =
                callerClass.substring(callerClass.lastIndexOf(".") + 1)
        val callerMethodName = topStackTrace[1].methodName
        val callerLine = topStackTrace[1].lineNumber

        return "[$callerClassSimpleName:$callerMethodName@$callerLine] " +
                (lazyMessage() ?: "")
    }

    /**
     * Inline, so no extra stack frame comes between a logging method and its caller. The message
     * lambda is never called when the level is disabled.
     */
    private inline fun applyFilter(level: Logger.Level, action: () -> Unit) {
        if (isLevelEnabled(level)) {
            action()
        }
    }
}

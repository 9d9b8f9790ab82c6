/*
 * Reuses the Android factory's HTTP client builder and key-value stores but builds loggers from
 * GenericLogger's builder.
 */
package com.ixletor.vstb7.internal

import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.logging.internal.GenericLogger

class GenericFoundationFactory: AndroidFoundationFactory() {
    override fun loggerWith(logBuilderBlock: Logger.Builder.() -> Logger.Builder): Logger =
        logBuilderBlock.invoke(GenericLogger.Builder()).build()
}

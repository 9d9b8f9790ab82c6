/*
 * Creates the analytics logger once, when this file's class first loads, tagged QP-ANALYTICS and
 * prefixing call-site info.
 */
@file:JvmName("CustomEventHandlerKt")

package com.ixletor.vstb7.analytics.config

import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.logging.Logger

val analyticsLogger: com.ixletor.vstb7.logging.Logger =
    FoundationFactory.defaultPlatformFactory().loggerWith {
        this.tag("QP-ANALYTICS")
        this.prefixCallSiteInfo(true)
        this.maxVerboseLevel(Logger.DEFAULT_LOGGER_LEVEL)
    }

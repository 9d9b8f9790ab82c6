/*
 * Fetches the registered QPNxgAnalyticsModule from the React context, or null when none is
 * registered.
 */
package com.ixletor.analytics

import com.facebook.react.bridge.ReactApplicationContext

fun getAnalyticsModule(context: ReactApplicationContext): QPNxgAnalyticsModule? {
    val reactContext = context
    val qpAnalyticsModule =
        reactContext.getNativeModule(QPNxgAnalyticsModule::class.java)
    return qpAnalyticsModule
}

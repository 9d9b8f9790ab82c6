/*
 * Forwards download-session commands from JavaScript to the DownloadSession objects held by the
 * analytics module, addressed by the integer ids its createDownloadSession returned. Each command
 * is posted to the UI thread, where the session is looked up and the request map converted. An
 * unknown id, or a null result from getAnalyticsModule, turns a command into a no-op through the
 * safe calls.
 */
package com.ixletor.analytics

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.UiThreadUtil
import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.analytics.session.download.DownloadSession
import com.ixletor.vstb7.logging.Logger

@Suppress("unused")
class QPNxgDownloadSessionModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    private val logger = FoundationFactory.defaultPlatformFactory().loggerWith {
        tag("QP-RN-ANALYTICS")
        maxVerboseLevel(Logger.Level.WARN)
        prefixCallSiteInfo(true)

    }

    /**
     * Looked up on each call rather than cached, so removals made through the analytics module
     * take effect at once.
     */
    private fun getDownloadSession(id: Int): DownloadSession? {
        return getAnalyticsModule(reactContext)?.getDownloadSession(id)
    }

    private fun removeDownloadSession(id: Int) {
        getAnalyticsModule(reactContext)?.removeDownloadSession(id)
    }

    override fun getName(): String {
        return MODULE_NAME
    }

    @ReactMethod
    fun start(id: Int, downloadRequestMap: ReadableMap) {
        logger.debug { "start" }
        // Lookup and conversion happen inside the posted block, so the session used is the one
        // registered when the UI thread runs it, not when JavaScript called.
        UiThreadUtil.runOnUiThread {
            val downloadSession = getDownloadSession(id)
            val downloadRequest = toDownloadRequest(downloadRequestMap)
            downloadSession?.start(downloadRequest)
        }
    }

    @ReactMethod
    fun stop(id: Int, errorMap: ReadableMap?) {
        logger.debug { "stop" }
        UiThreadUtil.runOnUiThread {
            val downloadSession = getDownloadSession(id)
            val error = errorMap?.let { toError(it) }
            downloadSession?.stop(error)
            // Removed even when no session was found, so later commands with this id do nothing.
            removeDownloadSession(id)
        }
    }

    @ReactMethod
    fun updateDownloadRequest(id: Int, downloadRequestMap: ReadableMap) {
        logger.debug { "update download request" }
        UiThreadUtil.runOnUiThread {
            val downloadSession = getDownloadSession(id)
            val downloadRequest = toDownloadRequest(downloadRequestMap)
            downloadSession?.updateDownloadRequest(downloadRequest)
        }
    }

    companion object {
        private const val MODULE_NAME = "QPNxgDownloadSession"
    }
}

/*
 * Exposes the offline download manager to JavaScript as a React Native module, with each
 * @ReactMethod answering through a Promise. Construction reuses the existing DownloadManager
 * instance or creates one, and it creates a single listener. attachListener and detachListener
 * register and unregister that same listener, so events reach JavaScript only between those calls.
 * Enqueue, purge and shutdown run on a shared IO coroutine scope, while the other methods run on
 * the thread that invokes them.
 */
package com.ixletor.playback.offline

import android.util.Log
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.ixletor.ConversionUtils
import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.platform.player.PlatformPlayer
import com.ixletor.vstb7.player.offline.DownloadManager
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

internal const val DWL_MODULE_NAME = "QpNxgDownloadManager"

internal class QpNxgDownloadMgrModule(
    private val reactContext: ReactApplicationContext
) : ReactContextBaseJavaModule(reactContext) {

    /**
     * SupervisorJob keeps one failed coroutine from cancelling the scope, so later enqueue, purge
     * and shutdown calls can still launch.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Logger passed to the DRM delegate when a new download manager is created.
     */
    val logger = FoundationFactory.defaultPlatformFactory().loggerWith {
        tag("RN-FL-NXG-PLAYER")
        maxVerboseLevel(Logger.Level.WARN)
        prefixCallSiteInfo(true)
    }

    private val downloadManager: DownloadManager
    private val downloadManagerListener: DownloadManagerListener

    init {
        Log.i(DWL_MODULE_NAME, "Download Manager Module created")
        // An existing singleton instance is reused as is. Only a newly created manager has
        // resumeDownloads called here, so creating the module again does not resume downloads a
        // second time.
        downloadManager = DownloadManager.instance ?: run {
            DownloadManager.create(
                context = reactContext.applicationContext,
                drmDelegate = PlatformPlayer.defaultDRMDelegate(logger)
            ).also {
                it.resumeDownloads()
            }
        }
        // Built once per module, which lets detachListener remove exactly the object that
        // attachListener added.
        downloadManagerListener = DownloadManagerListener(reactContext)
    }

    override fun getName() = DWL_MODULE_NAME

    @ReactMethod
    fun attachListener(promise: Promise) {
        Log.i(DWL_MODULE_NAME, "attaching listener")
        downloadManager.addListener(downloadManagerListener)
        promise.resolve(null)
    }

    @ReactMethod
    fun detachListener(promise: Promise) {
        Log.i(DWL_MODULE_NAME, "detaching listener")
        downloadManager.removeListener(downloadManagerListener)
        promise.resolve(null)
    }

    /**
     * Runs block and turns any Exception it throws into a rejection of the same promise. On
     * success the block must resolve or reject the promise itself, since its return value is
     * discarded.
     */
    private inline fun <T> safelyPromise(promise: Promise, block: () -> T): Unit {
        try {
            block()
        } catch (e: Exception) {
            promise.reject(e)
        }
    }

    @ReactMethod
    fun enqueueDownload(downloadRequestJS: ReadableMap, promise: Promise) {
        // Conversion runs before the coroutine starts, so a malformed request rejects the promise
        // on the calling thread and never reaches the launch.
        val downloadRequest = try {
            downloadRequestFrom(downloadRequestJS)
        } catch (e: Exception) {
            promise.reject(e)
            return
        }
        coroutineScope.launch {
            val start = System.currentTimeMillis()
            // The when is used as an expression so that also runs after whichever branch settles
            // the promise. It logs the duration in whole seconds, so 1999 ms is reported as 1.
            when (val result = downloadManager.enqueueDownload(downloadRequest)) {
                is Result.Success -> promise.resolve(toDownloadJS(result.value))
                is Result.Failure -> promise.reject("-1", ConversionUtils.toErrorJS(result.value))
            }.also {
                val end = System.currentTimeMillis()
                val elapsed = end - start
                Log.i(DWL_MODULE_NAME, "took ${
                    TimeUnit.MILLISECONDS.toSeconds(elapsed)
                } seconds for enqueue")
            }
        }
    }

    @ReactMethod
    fun getAllDownloads(promise: Promise) = safelyPromise(promise) {
        // Unlike the other list and control calls, this one checks initialization first and
        // rejects with code -1 when the manager is not initialized.
        if (downloadManager.isInitialized) {
            promise.resolve(toDownloadArrayJS(downloadManager.allDownloads))
        } else {
            promise.reject("-1", "Download Manager is not initialised.")
        }
    }

    @ReactMethod
    fun getCurrentDownloads(promise: Promise) = safelyPromise(promise) {
        promise.resolve(toDownloadArrayJS(downloadManager.currentDownloads))
    }

    @ReactMethod
    fun isInitialized(promise: Promise) {
        promise.resolve(downloadManager.isInitialized)
    }

    @ReactMethod
    fun pauseDownload(downloadID: String, promise: Promise) {
        // Looks the download up by id among all downloads; an unknown id is ignored and the
        // promise still resolves with null.
        downloadManager.allDownloads.firstOrNull {
            it.id == downloadID
        }?.let {
            downloadManager.pauseDownload(it)
        }
        promise.resolve(null)
    }

    @ReactMethod
    fun pauseDownloads(promise: Promise) = safelyPromise(promise) {
        downloadManager.pauseDownloads()
        promise.resolve(null)
    }

    @ReactMethod
    fun purgeDownload(downloadID: String, promise: Promise) {
        // The lookup and purge run on the IO scope, and the promise resolves only after
        // purgeDownload returns. An unknown id still resolves.
        coroutineScope.launch {
            downloadManager.allDownloads.firstOrNull {
                it.id == downloadID
            }?.let {
                downloadManager.purgeDownload(it)
            }
            promise.resolve(null)
        }
    }

    @ReactMethod
    fun resumeDownload(downloadID: String, promise: Promise) {
        // Same lookup as pauseDownload; an unknown id also resolves with null.
        downloadManager.allDownloads.firstOrNull {
            it.id == downloadID
        }?.let {
            downloadManager.resumeDownload(it)
        }
        promise.resolve(null)
    }

    @ReactMethod
    fun resumeDownloads(promise: Promise) = safelyPromise(promise) {
        downloadManager.resumeDownloads()
        promise.resolve(null)
    }

    @ReactMethod
    fun setAutoPurgeOnExpiry(enable: Boolean, promise: Promise) {
        // Resolves as soon as the flag has been passed to the manager.
        downloadManager.updateDownloadsAutoPurgeOnExpiry(enable)
        promise.resolve(null)
    }

    @ReactMethod
    fun shutdown(promise: Promise) {
        // Runs on the IO scope, and the promise resolves only after the manager's shutdown
        // returns.
        coroutineScope.launch {
            downloadManager.shutdown()
            promise.resolve(null)
        }
    }
}

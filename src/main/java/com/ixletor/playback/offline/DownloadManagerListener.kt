package com.ixletor.playback.offline

import android.util.Log
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.ixletor.vstb7.player.offline.Download
import com.ixletor.vstb7.player.offline.DownloadManager
import java.lang.ref.WeakReference

/**
 * Event names JavaScript subscribes to; each event carries one download map.
 */
const val DWL_MGR_EVENT_PROGRESS = "downloadProgress"
const val DWL_MGR_EVENT_STATE_CHANGE = "downloadStateChanged"
const val DWL_MGR_EVENT_REMOVED = "downloadRemoved"
const val DWL_MGR_EVENT_EXPIRY_CHANGED = "expirationChanged"

internal class DownloadManagerListener(
    reactContext: ReactContext
) : DownloadManager.Listener {

    /**
     * A weak reference, so a listener still registered with the download manager does not keep the
     * React context from being collected.
     */
    private val weakContext = WeakReference(reactContext)
    private val reactContext
        get() = weakContext.get()

    /**
     * Takes the context as a parameter so each callback reads the weak reference only once; a null
     * context silently drops the event.
     */
    private fun sendEvent(reactContext: ReactContext?, eventName: String, params: ReadableMap) {
        if(reactContext == null) {
            return
        }
        Log.d(DWL_MODULE_NAME, "sendEvent: >>$eventName<<")
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(eventName, params)
    }

    override fun onDownloadProgress(download: Download) {
        Log.v(DWL_MODULE_NAME, "progress: $download")
        sendEvent(reactContext, DWL_MGR_EVENT_PROGRESS, toDownloadJS(download))
    }

    override fun onDownloadStateChanged(download: Download) {
        Log.v(DWL_MODULE_NAME, "state_change: $download")
        sendEvent(reactContext, DWL_MGR_EVENT_STATE_CHANGE, toDownloadJS(download))
    }

    override fun onDownloadRemoved(download: Download) {
        Log.v(DWL_MODULE_NAME, "removed: $download")
        sendEvent(reactContext, DWL_MGR_EVENT_REMOVED, toDownloadJS(download))
    }

    override fun onDownloadExpiryChanged(download: Download) {
        Log.v(DWL_MODULE_NAME, "download expiry changed")
        sendEvent(reactContext, DWL_MGR_EVENT_EXPIRY_CHANGED, toDownloadJS(download))
    }

    /**
     * Only logged; no JavaScript event is emitted for this callback.
     */
    override fun onWaitingForRequirementsChanged() {
        Log.v(DWL_MODULE_NAME, "onWaitingForRequirementsChanged")
    }
}

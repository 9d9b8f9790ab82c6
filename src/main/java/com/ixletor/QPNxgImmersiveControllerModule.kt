/*
 * Lets JavaScript move the current Activity into or out of immersive mode by constructing
 * SetupImmersiveMode or RevertImmersiveMode on the UI thread.
 */
package com.ixletor

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.ixletor.vstb7.shorts.RevertImmersiveMode
import com.ixletor.vstb7.shorts.SetupImmersiveMode

class QPNxgImmersiveControllerModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String {
        return MODULE_NAME
    }

    @ReactMethod
    fun revertImmersiveMode(promise: Promise) {
        // With no current Activity nothing happens, yet the promise still resolves.
        reactContext.currentActivity?.let { activity ->
            activity.runOnUiThread {
                RevertImmersiveMode(activity)
            }
        }
        // This resolves before the queued UI-thread work has run, so JS cannot assume the mode has
        // already changed.
        promise.resolve(null)
    }

    @ReactMethod
    fun setupImmersiveMode(promise: Promise) {
        reactContext.currentActivity?.let { activity ->
            activity.runOnUiThread {
                SetupImmersiveMode(activity)
            }
        }
        promise.resolve(null)
    }

    companion object {
        private const val MODULE_NAME = "QPNxgImmersiveController"
    }
}

/*
 * Exposes encrypt and decrypt to React Native JavaScript. Each call passes its request map and
 * promise straight to JweBridge, which settles the promise, and the module keeps no state of its
 * own.
 */
package com.bramezo

import app.jwe.JweBridge
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap

class JoseModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(
    reactContext
) {

    override fun getName(): String {
        // JavaScript looks the module up by this returned name.
        return NAME
    }

    @ReactMethod
    fun decrypt(request: ReadableMap, promise: Promise) {
        JweBridge.decrypt(request, promise)
    }

    @ReactMethod
    fun encrypt(request: ReadableMap, promise: Promise) {
        JweBridge.encrypt(request, promise)
    }

    companion object {
        const val NAME = "Jose"
    }
}

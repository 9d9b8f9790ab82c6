/*
 * Exposes one React Native method that prepares the Triton audio player service.
 */
package com.ixletor

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.ixletor.vstb7.player.triton.TritonPlayerFactory

class QPNxgAudioServiceModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {
  override fun getName(): String {
    return MODULE_NAME
  }
  
  @ReactMethod
  fun startAudioService(promise: Promise) {
    TritonPlayerFactory.prepareAudioPlayerService()
    // Resolves with null once the prepare call returns; an exception from that call is not caught
    // here.
    promise.resolve(null)
  }
  
  companion object {
    private const val MODULE_NAME = "QPNxgAudioService"
  }
}

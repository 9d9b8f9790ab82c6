/*
 * Exposes a React Native bridge method that checks three quality-tier test URLs from a JS map and
 * starts a speed test on the IO dispatcher. Results go back to JS only as device events.
 * SpeedAnalyser's progress, completion and error callbacks each build a map and pass it to
 * sendEvent, which emits it through RCTDeviceEventEmitter. The method itself returns nothing, so
 * JS must subscribe to the event names before calling it. Map keys and event names come from the
 * package-level constants.
 */
package com.ixletor

import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.speedtest.SpeedAnalyser
import com.ixletor.vstb7.speedtest.model.QualityURLSet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.net.MalformedURLException
import java.net.URL

class QPNxgNetworkSpeedDetectorModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  private fun sendEvent(reactContext: ReactContext?, eventName: String, params: WritableMap) {
    // With no context nothing is emitted and no error is raised, so the event is silently lost.
    reactContext ?: return  // If reactContext is null, return early
    Log.d(MODULE_NAME, "sendEvent: >>$eventName<<")
    // Listeners on the JS side receive params under exactly this eventName.
    reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(eventName, params)
  }

  override fun getName(): String {
    return MODULE_NAME
  }

  /**
   * Only MalformedURLException is mapped to null, so a malformed string is treated like an absent
   * one; any other exception still propagates.
   */
  private fun toUrlOrNull(value: String): URL? {
    return try {
      URL(value)
    } catch (e: MalformedURLException) {
      null
    }
  }

  @ReactMethod
  fun measureNetworkSpeed(urls: ReadableMap) {
    // Each key must be present and non-blank, or it counts as missing. A malformed non-blank
    // string also counts as missing.
    val lowUrl = urls.getString(LOW_TEST_URL)?.takeIf { it.isNotBlank() }?.let { toUrlOrNull(it) }
    val mediumUrl = urls.getString(MEDIUM_TEST_URL)?.takeIf { it.isNotBlank() }?.let { toUrlOrNull(it) }
    val highUrl = urls.getString(HIGH_TEST_URL)?.takeIf { it.isNotBlank() }?.let { toUrlOrNull(it) }

    // All three tiers are required. One absent, blank or malformed URL sends the call to the error
    // branch without starting a test.
    if (lowUrl != null && mediumUrl != null && highUrl != null) {
      val qualityURLSet = QualityURLSet(lowUrl, mediumUrl, highUrl)
      // A new scope is launched on the IO dispatcher for each call, so this method does not wait
      // for the test to finish.
      CoroutineScope(Dispatchers.IO).launch {
        SpeedAnalyser.measureSpeed(
          qualityURLSet,
          { currentSpeed, duration ->
            val map = Arguments.createMap().apply {
              putDouble(MBPS_TEXT, currentSpeed)
              // The duration is converted to Double to fit putDouble.
              putDouble(ELAPSED_TIME, duration.toDouble())
            }
            sendEvent(reactContext, NETWORK_SPEED_DETECTION_IN_PROGRESS, map)
          },
          { result ->
            val resultMap = Arguments.createMap().apply {
              putDouble(AVERAGE_SPEED_MBPS, result.averageSpeedMbps)
              putDouble(AVERAGE_DNS_RESOLUTION_TIME, result.averageDnsResolutionTimeMs.toDouble())
              putDouble(TOTAL_TEST_DURATION, result.totalTestDurationMs.toDouble())
            }

            sendEvent(reactContext, NETWORK_SPEED_DETECTION_COMPLETE, resultMap)
          },
          { error ->
            sendEvent(reactContext, NETWORK_SPEED_DETECTION_ERROR, error.toErrorJS())
          }
        )
      }
    } else {
      // A missing URL is reported with code 400 under NETWORK_SPEED_TEST_ERROR, not
      // NETWORK_SPEED_DETECTION_ERROR, so JS needs listeners for both event names.
      val error = Error(
        NETWORK_SPEED_DETECTION_URL_MISSING_ERROR_CODE,
        NETWORK_SPEED_DETECTION_URL_MISSING_ERROR_MESSAGE
      )
      sendEvent(reactContext, NETWORK_SPEED_TEST_ERROR, error.toErrorJS())
    }
  }

  companion object {
    /**
     * getName returns this name to register the module with the bridge, and it also serves as the
     * debug log tag.
     */
    private const val MODULE_NAME = "QPNxgNetworkSpeedDetector"
  }
}

/*
 * Exposes a React Native method that turns a JavaScript bid request map into a platform Amazon
 * Publisher Services bid request and returns the result through a promise. The map is serialized
 * to JSON and parsed into APSRequestPayload, and the private to* helpers then map its application,
 * device, regulation and impression sections into platform models, filling missing device fields
 * from the running device. Work runs on the module's own IO coroutine scope, and every path ends
 * by resolving or rejecting the promise.
 */
package com.ixletor

import android.os.Build

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.ixletor.model.APSRequestPayload
import com.ixletor.model.APSVideoImpressionPayload
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.platform.PlatformCoreExtensions
import com.ixletor.vstb7.platform.model.APSApplication
import com.ixletor.vstb7.platform.model.APSApplicationExtension
import com.ixletor.vstb7.platform.model.APSBidRequest
import com.ixletor.vstb7.platform.model.APSContent
import com.ixletor.vstb7.platform.model.APSDeviceInfo
import com.ixletor.vstb7.platform.model.APSRegulation
import com.ixletor.vstb7.platform.model.APSRegulationExtension
import com.ixletor.vstb7.platform.model.APSVideo
import com.ixletor.vstb7.platform.model.APSVideoExtension
import com.ixletor.vstb7.platform.model.APSVideoImpression
import com.ixletor.vstb7.util.computeDisplayDimensions

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class QPNxgAPSServiceModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {
   /**
    * SupervisorJob stops one failed launch from cancelling the scope, so later requests can still
    * start; Dispatchers.IO keeps the work off the thread that invokes the React method.
    */
   private val coroutineScope= CoroutineScope(Dispatchers.IO + SupervisorJob())
  
  /**
   * React Native registers the module under this name, which JavaScript uses to look it up.
   */
  override fun getName(): String {
    return MODULE_NAME
  }
  
  /**
   * Copies application fields one to one, except that a null content length becomes the string
   * "0".
   */
  private fun toApplicationInfo(bidRequest: APSRequestPayload): APSApplication {
    return APSApplication(
      id = bidRequest.application.id,
      name = bidRequest.application.name,
      domain = bidRequest.application.domain,
      bundle = bidRequest.application.bundle,
      storeURL = bidRequest.application.storeURL,
      content = APSContent(
        id = bidRequest.application.content.id,
        rating = bidRequest.application.content.rating,
        genre = bidRequest.application.content.genre,
        channel = bidRequest.application.content.channel,
        length = bidRequest.application.content.length ?: "0",
        language = bidRequest.application.content.language
      ),
      APSApplicationExtension(
        inventoryPartnerDomain = bidRequest.application.inventoryPartnerDomain
      )
    )
  }
  
  /**
   * Missing payload fields fall back to the device: width and height to the pair from
   * computeDisplayDimensions, model to Build.MODEL, make to the literal "Amazon"; e.g. width 1280
   * with no height gives 1280 and the measured height.
   */
  private fun toDeviceInfo(bidRequest: APSRequestPayload): APSDeviceInfo {
    // Get the display dimensions
    val dimensions = computeDisplayDimensions()
    
    return APSDeviceInfo(
      userAgent = bidRequest.device.userAgent,
      privacyRule = toPrivacyAndSecurityType(bidRequest.device.privacyRule),
      advertisingID = bidRequest.device.advertisingID,
      width = bidRequest.device.width ?: dimensions.first,
      height = bidRequest.device.height ?: dimensions.second,
      model = bidRequest.device.model ?: Build.MODEL,
      language = bidRequest.device.language,
      make = bidRequest.device.make ?: "Amazon"
    )
  }
  
  /**
   * Only "DO_NOT_TRACK" gives 1; "TRACKING_UNRESTRICTED", any other string and null all give 0.
   */
  private fun toPrivacyAndSecurityType(type: String?): Int {
    return when(type) {
      "TRACKING_UNRESTRICTED" -> 0
      "DO_NOT_TRACK" -> 1
      else -> 0
    }
  }
  
  private fun toRegulation(bidRequest: APSRequestPayload): APSRegulation {
    return APSRegulation(
      extension = APSRegulationExtension(bidRequest.privacyToken)
    )
  }
  
  /**
   * The slot ID sits in the video extension, beside the impression's width and height.
   */
  private fun toVideoImpression(impression: APSVideoImpressionPayload): APSVideoImpression {
    return APSVideoImpression(
      id = impression.id,
      video = APSVideo(
        width = impression.width,
        height = impression.height,
        videoExtension = APSVideoExtension(
          slotID = impression.slotID
        )
      )
    )
  }
  
  /**
   * Internal, so code in the same module can build a request without going through the bridge.
   */
  internal fun toAPSBidRequest(bidRequest: APSRequestPayload): APSBidRequest {
    return APSBidRequest(
      id = bidRequest.id,
      application = toApplicationInfo(bidRequest),
      device = toDeviceInfo(bidRequest),
      regulation = toRegulation(bidRequest),
      videoImpressions = mutableListOf<APSVideoImpression>().also { videoImpressionsArray ->
        if (bidRequest.videoImpressions.isNotEmpty()) {
          // Keeps payload order; an empty payload list still yields an empty, non-null list.
          bidRequest.videoImpressions.forEach { videoImpression ->
            videoImpressionsArray.add(
              toVideoImpression(videoImpression)
            )
          }
        }
      }
    )
  }
  
  
  @ReactMethod
  fun getAmazonPublisherServicesBids(endpointUrl: String, request: ReadableMap, promise: Promise) {
    coroutineScope.launch {
      try {
        // readableToMap is a ConversionUtils extension brought into scope by with; a null map
        // rejects at once.
        val requestMap = with(ConversionUtils) { request.readableToMap() }
        if (requestMap == null) {
          promise.reject("-1", "Invalid request format")
          return@launch
        }
        
        // The JSON round trip lets the untyped map be parsed into the typed payload; a null parse
        // makes apsBidRequest null too.
        val requestJsonString = ConversionUtils.toJsonString(requestMap)
        val apsRequestPayload =
          ConversionUtils.toNativeObject<APSRequestPayload>(requestJsonString, APSRequestPayload::class.java)
        val apsBidRequest = apsRequestPayload?.let {
          toAPSBidRequest(it)
        }
        
        when (val apsResult = apsBidRequest?.let {
          PlatformCoreExtensions.getAmazonPublisherServicesBids(endpointUrl, it)
        }) {
          is Result.Success -> promise.resolve(
            ConversionUtils.convertNativeMapToWritableMap(
              apsResult.value
            )
          )
          
          is Result.Failure -> promise.reject(
            "-1",
            "An error occurred: ${apsResult.value.message}"
          )

          // Reached only when the payload could not be parsed, so no platform call was made.
          null -> promise.reject("-1", "Invalid request format")
        }
      } catch (exception: Exception) {
        // Exceptions from conversion, parsing or the platform call still reject the promise,
        // carrying the exception message.
        promise.reject("-1", "An error occurred: ${exception.message}")
      }
    }
  }
  
  companion object {
    private const val MODULE_NAME = "QPNxgAPSService"
  }
}

/*
 * Exposes one shared ContentAuthorizer to JavaScript as a React Native module, with each bridge
 * method settling its Promise. initWithConfig builds the authorizer from a config map and stores
 * it in the companion object. Every other call reads that shared reference and rejects when it is
 * null, so initWithConfig must run first, and dispose clears it so initialization can run again.
 * Registration and playback authorization run in coroutines on the IO scope and resolve with
 * converted results, or reject with code "-1" and a converted error.
 */
package com.ixletor

import android.util.Log
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableMapKeySetIterator
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.platform.ContentAuthorizer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class QPNxgContentAuthorizerModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  /**
   * SupervisorJob keeps one failed launch from cancelling other in-flight calls, and
   * Dispatchers.IO runs the authorizer's suspend calls off the bridge thread.
   */
  private val coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

  override fun getName() = MODULE_NAME

  @ReactMethod
  fun initWithConfig(config: ReadableMap, promise: Promise) {
    Log.i(MODULE_NAME, "initWithConfig")
    // A second initialization is rejected rather than replacing the existing authorizer; dispose
    // must be called first.
    if (contentAuthorizer != null) {
      promise.reject(
        IllegalStateException("contentAuthorizer already configured.")
      )
      return
    }
    try {
      val contentAuthConfig = ConversionUtils.contentAuthConfigFrom(config)
      val platformClient = contentAuthConfig.platformClient
      // The field is assigned only after build() returns, so a conversion or builder failure
      // leaves the module unconfigured.
      contentAuthorizer = ContentAuthorizer.Builder(
        reactContext.applicationContext,
        contentAuthConfig.clientRegistrationEndpointURL,
        contentAuthConfig.contentAuthEndpointURL,
        contentAuthConfig.licenseRefreshEndpointURL,
        contentAuthConfig.syndicationSSOEndPointURL,
      ).platformClient(platformClient).build()
      promise.resolve(null)
    } catch (exception: RuntimeException) {
      promise.reject(exception)
    }
  }

  @ReactMethod
  fun ensureClientRegistration(promise: Promise) {
    // Copying the companion field into a local lets the coroutine keep this instance even if
    // dispose clears the field while it runs.
    val contentAuthorizer = QPNxgContentAuthorizerModule.contentAuthorizer
    if (contentAuthorizer == null) {
      promise.reject(
        IllegalStateException("contentAuthorizer is not configured")
      )
      return
    }
    coroutineScope.launch {
      when (val result = contentAuthorizer.ensureDeviceRegistration()) {
        is Result.Success -> {
          Log.v(MODULE_NAME, "clientRegistration success")
          promise.resolve(null)
        }
        is Result.Failure -> run {
          Log.v(MODULE_NAME, "clientRegistration failure")
          // Failures reject with the fixed code "-1" plus the error converted for JavaScript; the
          // same shape is used by both playback calls.
          promise.reject("-1", ConversionUtils.toErrorJS(result.value))
        }
      }
    }
  }

  @ReactMethod
  fun invalidateClientToken(promise: Promise) {
    val contentAuthorizer = QPNxgContentAuthorizerModule.contentAuthorizer
    if (contentAuthorizer == null) {
      promise.reject(IllegalStateException("contentAuthorizer is not configured"))
      return
    }
    // Runs synchronously, so the promise resolves right after invalidation without using the
    // coroutine scope.
    contentAuthorizer.invalidateDeviceToken()
    promise.resolve(null)
  }

  @ReactMethod
  fun isConfigured(promise: Promise) {
    promise.resolve(contentAuthorizer != null)
  }

  @ReactMethod
  fun dispose(promise: Promise) {
    // Clearing the reference does not cancel coroutines already launched; they hold their own
    // reference and still settle their promises.
    contentAuthorizer = null
    promise.resolve(null)
  }

  // authorizePlayback
  @ReactMethod
  fun authorizePlayback(platformAssetMap: ReadableMap, headers: ReadableMap?, promise: Promise) {
    Log.v(MODULE_NAME, "authorizePlayback")
    // Headers are copied into a plain map before launching, e.g. {"X-A": "1"} becomes
    // mappedHeaders["X-A"] = "1"; toString() turns a null value into the string "null".
    var mappedHeaders = HashMap<String, String>()
    if (headers != null) {
      val iterator: ReadableMapKeySetIterator = headers.keySetIterator()
      while (iterator.hasNextKey()) {
        val key = iterator.nextKey()
        mappedHeaders[key] = headers.getString(key).toString()
      }
    }

    val contentAuthorizer = QPNxgContentAuthorizerModule.contentAuthorizer
    if (contentAuthorizer == null) {
      promise.reject(IllegalStateException("contentAuthorizer is not configured"))
      return
    }

    // The asset is converted on the calling thread before the coroutine starts, and there is no
    // null check on the result here.
    val platformAsset =  ConversionUtils.platformAssetFrom(platformAssetMap)
    coroutineScope.launch {
      Log.v(MODULE_NAME, "launched - " + "authorizePlayback")
      when (val result = contentAuthorizer.authorizePlayback(platformAsset, headers = mappedHeaders)) {
        is Result.Success -> {
          // The token itself is not written to the log
          Log.v(MODULE_NAME, "success_result received")
          promise.resolve(ConversionUtils.toContentAuthTokenJS(result.value))
        }
        is Result.Failure -> run {
          // Unlike the success branch, the failure value itself is written to the log.
          Log.v(MODULE_NAME, "failure_result = " + result.value)
          promise.reject("-1", ConversionUtils.toErrorJS(result.value))
        }
      }
    }
  }

  // authorizePartnerPlayback
  @ReactMethod
  fun authorizePartnerPlayback(
    partnerPlatformAssetMap: ReadableMap,
    headers: ReadableMap?,
    promise: Promise
  ) {
    Log.v(MODULE_NAME, "authorizePartnerPlayback")
    var mappedHeaders = HashMap<String, String>()
    if (headers != null) {
      val iterator: ReadableMapKeySetIterator = headers.keySetIterator()
      while (iterator.hasNextKey()) {
        val key = iterator.nextKey()
        mappedHeaders[key] = headers.getString(key).toString()
      }
    }

    val contentAuthorizer = QPNxgContentAuthorizerModule.contentAuthorizer
    if (contentAuthorizer == null) {
      promise.reject(IllegalStateException("contentAuthorizer is not configured"))
      return
    }

    // A null conversion result rejects with an invalid-parameters error and returns before any
    // coroutine is launched.
    val partnerPlatformAsset =
      ConversionUtils.partnerPlatformAssetFrom(partnerPlatformAssetMap)
        ?: run {
          promise.reject(
            IllegalStateException("Invalid or missing Platform Asset parameters")
          )
          return
        }
    coroutineScope.launch {
      Log.v(MODULE_NAME, "launched - " + "authorizePartnerPlayback")
      val result =
        contentAuthorizer.authorizePartnerPlayback(
          partnerPlatformAsset,
          headers = mappedHeaders
        )
      when (result) {
        is Result.Success -> {
          // The authorization data itself is not written to the log
          Log.v(MODULE_NAME, "success_result received")
          promise.resolve(
            ConversionUtils.toPartnerAuthorizationDataJS(result.value)
          )
        }

        is Result.Failure -> run {
          Log.v(MODULE_NAME, "failure_result = " + result.value)
          promise.reject("-1", ConversionUtils.toErrorJS(result.value))
        }
      }
    }
  }

  companion object {
    private const val MODULE_NAME = "QPNxgContentAuthorizer"
    /**
     * Public mutable state shared by every instance of this module; null means not configured, and
     * it is set only by initWithConfig and cleared by dispose.
     */
    var contentAuthorizer: ContentAuthorizer? = null
  }
}

/*
 * Exposes device hardware, codec and security information to React Native JavaScript as
 * promise-based methods. Most methods settle their promise right away on the calling thread,
 * handing the work to DevicePerformanceClassifier, PlatformClient or ConversionUtils.
 * getDeviceCapability computes on the IO dispatcher and settles on the main thread.
 * getMaxSecuredDecoderInstancesInfo reads the platform MediaCodecList directly. Calls share no
 * mutable state, so they can be made in any order.
 */
package com.ixletor

import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.util.Log

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.performance.DeviceCapability
import com.ixletor.vstb7.performance.DevicePerformanceClassifier
import com.ixletor.vstb7.platform.CodecType
import com.ixletor.vstb7.platform.PlatformClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class QPNxgDeviceInformationModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    /**
     * Only three methods use this configured logger; the others write straight to android.util.Log
     * under the same tag.
     */
    private val logger = FoundationFactory.defaultPlatformFactory().loggerWith {
        tag("QPNxgDeviceInformation")
        maxVerboseLevel(Logger.DEFAULT_LOGGER_LEVEL)
        prefixCallSiteInfo(true)
    }

    /**
     * JavaScript looks the module up by this string, so changing MODULE_NAME breaks every JS
     * caller.
     */
    override fun getName(): String {
        return MODULE_NAME
    }

    @ReactMethod
    fun getTotalCPUCoreCount(promise: Promise) {
        logger.debug{"getTotalCPUCoreCount"}
        promise.resolve(DevicePerformanceClassifier.getCPUCores())
    }

    @ReactMethod
    fun getTotalRamInGB(promise: Promise) {
        logger.debug{"getTotalRamInGB"}
        // The value is converted to Double so it crosses the bridge as a plain JS number.
        promise.resolve(DevicePerformanceClassifier.getTotalRAM().toDouble())
    }

    @ReactMethod
    fun getAllSupportedGPUFamily(promise: Promise) {
        // Not implemented in Android
        logger.debug{"getAllSupportedGPUFamily not implemented in Android"}
        // The promise resolves with null rather than being rejected, so JS callers get an empty
        // value instead of an error.
        promise.resolve(null)
    }

    @ReactMethod
    fun getDeviceCapability(promise: Promise) {
        // Each call starts its own coroutine on the IO dispatcher, so classification does not
        // block the calling thread and the promise settles later.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Perform the computation on the background thread
                val deviceCapability = DevicePerformanceClassifier.getDeviceCapabilities()

                // The when is exhaustive over DeviceCapability, so adding an enum constant stops
                // compilation here until it is mapped to a string.
                val capabilityString = when (deviceCapability) {
                    DeviceCapability.HIGH_END -> "HIGH_END"
                    DeviceCapability.LOW_END -> "LOW_END"
                    DeviceCapability.MID_RANGE -> "MID_RANGE"
                }

                // Switch to the main thread to deliver the result
                withContext(Dispatchers.Main) {
                    promise.resolve(capabilityString)
                }
            } catch (e: Exception) {
                // Failures resolve with null instead of rejecting, so JS must read null as an
                // unknown capability.
                withContext(Dispatchers.Main) {
                    Log.d("QPNxgDeviceInformation", "error Message: ${e.message}")
                    promise.resolve(null)
                }
            }
        }
    }

    @ReactMethod
    fun getMaxSecuredDecoderInstances(promise: Promise) {
        val maxSecureDecoderInstancesInfoMap = DevicePerformanceClassifier.getMaxSupportedSecureDecoderInstances()
        // The native map is converted to a WritableMap because the promise can only carry
        // bridge-compatible types.
        val writableMap = ConversionUtils.convertNativeMapToWritableMapDecoderInstance(maxSecureDecoderInstancesInfoMap)
        promise.resolve(writableMap)
    }

    @ReactMethod
    fun getMaxSecuredDecoderInstancesInfo(promise: Promise) {
        try {
            val codecList = MediaCodecList(MediaCodecList.ALL_CODECS)
            // Stays 0 when no matching decoder is found, and 0 is then what the promise resolves
            // with.
            var securedInstances = 0

            for (codecInfo in codecList.codecInfos) {
                if (!codecInfo.isEncoder) {
                    for (type in codecInfo.supportedTypes) {
                        if (type == MediaFormat.MIMETYPE_VIDEO_AVC) {
                            val capabilities = codecInfo.getCapabilitiesForType(type)
                            // Only AVC decoders that require secure playback are counted. Each
                            // match overwrites the value, so with two matches reporting 4 and then
                            // 2 instances, the result is 2.
                            if (capabilities.isFeatureRequired(MediaCodecInfo.CodecCapabilities.FEATURE_SecurePlayback)) {
                                securedInstances = capabilities.maxSupportedInstances
                                Log.d("QPNxgDeviceInformation", "SECURED DECODER: " + codecInfo.name + " supports " + securedInstances + " instances.")
                            }
                        }
                    }
                }
            }
            promise.resolve(securedInstances)
        }
        catch (e: Exception) {
            // Unlike getDeviceCapability, this method rejects on error, so JS must catch it.
            promise.reject("ERROR_CODE", "An error occurred: ${e.message}")
            Log.d("QPNxgDeviceInformation", "error Message: ${e.message}")
        }
    }

    @ReactMethod
    fun supportedVideoCodecs(promise: Promise) {
        Log.i("QPNxgDeviceInformation", "supportedVideoCodecs")
        promise.resolve(
            ConversionUtils.toSupportedCodecsJS(PlatformClient.getSupportedCodecsString(CodecType.VIDEO_CODEC))
        )
    }

    @ReactMethod
    fun supportedAudioCodecs(promise: Promise) {
        Log.i("QPNxgDeviceInformation", "supportedAudioCodecs")
        promise.resolve(
            ConversionUtils.toSupportedCodecsJS(PlatformClient.getSupportedCodecsString(CodecType.AUDIO_CODEC))
        )
    }

    @ReactMethod
    fun securityStatus(promise: Promise) {
        Log.i("QPNxgDeviceInformation", "securityStatus")
        // The boolean from PlatformClient is converted to a bridge value before it is resolved.
        promise.resolve(
            ConversionUtils.toDeviceSecurityJS(PlatformClient.isSecure())
        )
    }

    companion object {
        private const val MODULE_NAME = "QPNxgDeviceInformation"
    }
}

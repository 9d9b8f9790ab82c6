/*
 * Describes the device-information request sent to the Analytics Throttler service. Moshi
 * serializes it with a generated adapter, and the @Json names set the wire keys, so deviceType is
 * sent as "deviceName" and deviceDisplayResolution as "supportedResolution". The nested Builder
 * copies values from a PlatformClient and from custom parameters, and build() turns them into the
 * request. @Keep stops code shrinking from removing or renaming the class.
 */
package com.ixletor.vstb7.analytics.model.analyticsThrottler

import androidx.annotation.Keep
import com.ixletor.vstb7.platform.DisplayResolution
import com.ixletor.vstb7.platform.PlatformClient
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Represents a service request object sent to the Analytics Throttler service
 */
@Keep
@JsonClass(generateAdapter = true)
data class AnalyticsThrottlerServiceRequest(
        @Json(name = "deviceId") val deviceID: String,
        @Json(name = "deviceName") val deviceType: String,
        @Json(name = "deviceManufacturer") val deviceManufacturer: String?,
        @Json(name = "deviceModelName") val deviceModelName: String?,
        @Json(name = "deviceModelNumber") val deviceModelNumber: String?,
        @Json(name = "deviceYear") val deviceYear: String?,
        @Json(name = "deviceOs") val deviceOs: String?,
        @Json(name = "deviceOsVersion") val deviceOsVersion: String?,
        @Json(name = "supportedResolution") val deviceDisplayResolution: DisplayResolution?,
        @Json(name = "supportedMaxWVSecurityLevel") val deviceWidevineDRMSecurityLevel: String?,
        @Json(name = "custom") val customParameters: Map<String, Any>?
) {

    /**
     * If platformClient() is never called, build() yields an empty deviceID, a deviceType of
     * "androidmobile" and null for every optional field. The two setters touch different fields,
     * so they can be called in either order.
     */
    class Builder {
        private var deviceID: String = ""
        private var deviceType: String = "androidmobile"
        private var deviceManufacturer: String? = null
        private var deviceModelName: String? = null
        private var deviceModelNumber: String? = null
        private var deviceYear: String? = null
        private var deviceOs: String? = null
        private var deviceOsVersion: String? = null
        private var deviceDisplayResolution: DisplayResolution? = null
        /**
         * Named after its wire key, this value becomes the request's
         * deviceWidevineDRMSecurityLevel.
         */
        private var supportedMaxWVSecurityLevel: String? = null
        private var customParameters: Map<String, Any>? = null

        /**
         * Overwrites every device field, nullable ones included, so a second call fully replaces
         * the values from the first.
         */
        fun platformClient(platformClient: PlatformClient): Builder {
            this.deviceID = platformClient.id
            this.deviceType = platformClient.type
            this.deviceManufacturer = platformClient.deviceManufacturer
            this.deviceModelName = platformClient.deviceModelName
            this.deviceModelNumber = platformClient.deviceModelNumber
            this.deviceYear = platformClient.deviceYear
            this.deviceOs = platformClient.deviceOs
            this.deviceOsVersion = platformClient.deviceOsVersion
            this.deviceDisplayResolution = platformClient.deviceDisplayResolution
            this.supportedMaxWVSecurityLevel = platformClient.deviceWidevineDRMSecurityLevel
            return this
        }

        /**
         * Passing null clears any map set before.
         */
        fun setCustomParams(custom : Map<String, Any>?):Builder{
            this.customParameters = custom
            return this
        }

        /**
         * Arguments are passed by position in constructor order, so reordering either list would
         * swap values silently. Each call builds a new request from the builder's current state.
         */
        fun build(): AnalyticsThrottlerServiceRequest = AnalyticsThrottlerServiceRequest(
                deviceID,
                deviceType,
                deviceManufacturer,
                deviceModelName,
                deviceModelNumber,
                deviceYear,
                deviceOs,
                deviceOsVersion,
                deviceDisplayResolution,
                supportedMaxWVSecurityLevel,
                customParameters
        )
    }
}

/*
 * Describes the request body used to ask for authorization of partner content. It identifies the
 * device, the content, how the content is consumed and which partner catalog it belongs to. The
 * Moshi annotations map each property to its JSON key. The Builder collects values through chained
 * setters, and build() checks that the required ones were set before it creates the immutable data
 * object.
 */
package com.ixletor.vstb7.platform.model

import androidx.annotation.Keep
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
@Keep
data class PartnerContentAuthorizationRequest(
    // device type name
    @Json(name = "deviceName")
    val deviceType: String,

    // device unique ID
    @Json(name = "deviceId")
    val deviceID: String,

    // content ID of the media
    @Json(name = "contentId")
    val contentID: String,

    @Json(name = "contentTypeId")
    val consumptionType: ConsumptionType,

    // partner catalog
    @Json(name = "catalogType")
    val catalogType: String
) {
    @Keep
    class Builder {

        /**
         * Callers that never call deviceType() send this fixed value.
         */
        private var deviceType: String = "androidmobile"
        /**
         * build() does not check deviceID, so an unset ID goes out as an empty string.
         */
        private var deviceID: String = ""
        private var contentID: String = ""
        /**
         * These two are nullable so that build() can tell "never set" apart from a real value.
         */
        private var consumptionType: ConsumptionType? = null
        private var catalogType: String? = null

        fun deviceType(deviceType: String): Builder {
            this.deviceType = deviceType
            return this
        }

        fun deviceID(deviceID: String): Builder {
            this.deviceID = deviceID
            return this
        }

        fun contentID(contentID: String): Builder {
            this.contentID = contentID
            return this
        }

        fun consumptionType(consumptionType: ConsumptionType): Builder {
            this.consumptionType = consumptionType
            return this
        }

        fun catalogType(catalogType: String): Builder {
            this.catalogType = catalogType
            return this
        }

        /**
         * The checks run in order and stop at the first failure: an empty contentID throws
         * IllegalStateException, and a missing consumption type or catalog throws
         * IllegalArgumentException.
         */
        fun build(): PartnerContentAuthorizationRequest {
            check(contentID.isNotEmpty()) { "contentID cannot be empty" }
            val _consumptionType =
                requireNotNull(consumptionType) { "contentType must be specified" }
            val _catalogType = requireNotNull(catalogType) { "catalogType must be specified" }
            return PartnerContentAuthorizationRequest(
                deviceType = deviceType,
                deviceID = deviceID,
                contentID = contentID,
                consumptionType = _consumptionType,
                catalogType = _catalogType
            )
        }
    }
}

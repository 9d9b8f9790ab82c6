/*
 * Holds a bid response read from JSON, where the keys ext, cur, instrPixelURL, id and seatbid fill
 * five required, non-null properties. The adapter in the next file does the reading and writing.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * The bid response details.
 */
@JsonClass(generateAdapter = true)
data class APSBidResponse(
    @Json(name = "ext") val extension: APSResponseExtension,
    @Json(name = "cur") val currency: String,
    @Json(name = "instrPixelURL") val instrPixelURL: String,
    val id: String,
    @Json(name = "seatbid") val seatBids: List<APSSeatBid>
) {

    /**
     * Holds three string key constants. Nothing in this class reads them.
     */
    companion object {

        /**
         * Amazon ID
         */
        const val AMAZON_BRM_ID_KEY = "amznbrmId"

        /**
         * Amazon Server Region
         */
        const val AMAZON_REGION_KEY = "amznregion"

        /**
         * Amazon Slots
         */
        const val AMAZON_SLOTS_KEY = "amznslots"
    }
}

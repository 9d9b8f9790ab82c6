/*
 * Turns one ad's identity, break position and timing into a reporting map at construction. The ad
 * type is always added, and each optional value is added only when it is non-null, so absent
 * fields leave no key.
 */
package com.ixletor.vstb7.analytics.model

import com.ixletor.vstb7.player.ad.AdContentTimePosition

import java.util.Locale

/**
 * Ad playback information, compatible with [ReportingData].
 */
data class AdPlayback(
        /**
         * Unique identifier for the ad
         */
        val adID: String? = null,

        val adContentTimePosition: AdContentTimePosition,

        /**
         * The duration of the specific ad asset in milliseconds.
         */
        val adDurationMs: Long? = null,

        val adSkipOffsetMs: Long? = null,

        val adDurationSec: Long? = null,

        val adSkipOffset: Long? = null
) : ReportingData {

    companion object {
        const val AD_ID = "ad_id"
        const val AD_TYPE = "ad_type"
        const val AD_DURATION_MS = "ad_duration_ms"
        const val AD_SKIP_OFFSET_MS = "ad_skip_offset_ms"
        const val AD_DURATION = "ad_duration"
        const val AD_SKIP_OFFSET = "ad_skip_offset"
    }

    override val data: MutableMap<String, Any> = mutableMapOf()

    init {
        adID?.let { data[AD_ID] = adID }
        // The ad type is the time-position constant's name, lowercased using the default locale.
        data[AD_TYPE] = adContentTimePosition.name.toLowerCase(Locale.getDefault())
        // Millisecond and plain duration or skip fields are independent: supplying both forms adds
        // both key pairs.
        adDurationMs?.let { data[AD_DURATION_MS] = adDurationMs }
        adSkipOffsetMs?.let { data[AD_SKIP_OFFSET_MS] = adSkipOffsetMs }
        adDurationSec?.let { data[AD_DURATION] = adDurationSec }
        adSkipOffset?.let { data[AD_SKIP_OFFSET] = adSkipOffset }
    }
}

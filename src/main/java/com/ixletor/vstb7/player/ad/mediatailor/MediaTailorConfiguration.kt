package com.ixletor.vstb7.player.ad.mediatailor

/**
 * A data model class that represents optional configuration parameters that may be used for creating
 * instance of [MediaTailorPlayer].
 */
data class MediaTailorConfiguration(

    /**
     * The approximate interval in milliseconds at which the MediaTailor Tracking API would be scheduled to run.
     */
    val trackingApiIntervalMs: Long = DEFAULT_TRACKING_API_INTERVAL_MS,
)

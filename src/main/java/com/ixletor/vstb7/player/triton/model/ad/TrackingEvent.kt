package com.ixletor.vstb7.player.triton.model.ad

/**
 * A tracking event of an ad: its type and the resource URI to request for it.
 */
data class TrackingEvent(
    val type: String,

    val trackingResourceURI: String
)

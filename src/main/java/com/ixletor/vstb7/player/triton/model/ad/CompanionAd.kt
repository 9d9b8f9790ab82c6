package com.ixletor.vstb7.player.triton.model.ad

/**
 * A data class to hold Companion Ad information received from Triton.
 *
 * @property title The title of the Companion Ad.
 * @property impressionTrackingURLs List of urls for this Ad Impression request.
 * @property width Ad width in pixels.
 * @property height Ad height in pixels.
 * @property resourceURL URL to a VAST Ad asset.
 * @property altText AltText that can be displayed while the Ad is running.
 * @property clickThroughURL Click through URL of the Ad. Optional.
 * @property clickTrackingURL Click tracking URL of the Ad. Optional.
 * @property trackingEvents Optional list of events tracking for the Ad Creative.
 */
data class CompanionAd(
    val title: String,
    val impressionTrackingURLs: List<String>,
    val width: Int,
    val height: Int,
    val resourceURL: String? = null,
    val altText: String? = null,
    val clickThroughURL: String? = null,
    val clickTrackingURL: String? = null,
    val trackingEvents: List<TrackingEvent>? = null
)

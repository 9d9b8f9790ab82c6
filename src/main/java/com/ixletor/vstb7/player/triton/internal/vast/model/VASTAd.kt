package com.ixletor.vstb7.player.triton.internal.vast.model

/**
 * VAST event name for when a creative is shown; the default type for companion tracking events.
 */
internal const val COMPANION_AD_TRACKING_EVENT_DEFAULT_TYPE = "creativeView"

/**
 * VAST Ad. Holds the VAST ad information read from an ad response.
 */
internal data class VASTAd(
  val title: String,
  val errorURI: String?,
  val impressionTrackingURLs: List<String>,
  val videoDuration: String?,
  val videoMediaFiles: List<VASTMediaFile>,
  val videoClickThroughURL: String?,
  val videoClickTrackingURLs: List<String>,
  val companions: List<VASTCompanion>,
  val vastAdTagURL: String?
)

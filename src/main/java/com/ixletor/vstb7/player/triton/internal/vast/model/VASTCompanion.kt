package com.ixletor.vstb7.player.triton.internal.vast.model

/**
 * VAST Companion Ad. Holds the VAST companion information read from an ad response.
 */
internal data class VASTCompanion(
  val companionWidth: Int,
  val companionHeight: Int,
  val companionResourceURI: String? = null,
  val companionAltText: String? = null,
  val companionClickThroughURL: String? = null,
  val companionClickTrackingURL: String? = null,
  val companionTrackingEvents: List<VASTTrackingEvent>? = null
)

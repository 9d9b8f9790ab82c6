package com.ixletor.vstb7.player.triton.internal.vast.model

/**
 * VAST Media File. Holds the VAST media file information read from an ad response.
 */
internal data class VASTMediaFile(
  val videoWidth: Int,
  val videoHeight: Int,
  val videoDeliveryProtocol: String?,
  val videoMimeType: String?,
  val videoMediaFileURL: String?
)

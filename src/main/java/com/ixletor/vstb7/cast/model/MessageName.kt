package com.ixletor.vstb7.cast.model

import com.squareup.moshi.Json

/**
 * Enums which define the name of a Receiver-Sender message.
 */
public enum class MessageName {
  /**
   * Represents name of a message for user context.
   */
  @Json(name = "userContext")
  USER_CONTEXT,
  @Json(name = "playbackAuthorisation")
  PLAYBACK_AUTHORISATION,
  /**
   * Represents name of a message for device registration
   */
  @Json(name = "deviceRegistration")
  DEVICE_REGISTRATION,
  /**
   * Represents name of an message for sending error.
   */
  @Json(name = "error")
  ERROR,
  @Json(name = "custom")
  CUSTOM,
  @Json(name = "adCuePoints")
  AD_CUE_POINTS,
  @Json(name = "adBreaks")
  AD_BREAKS,
  @Json(name = "adBreakStart")
  AD_BREAK_START,
  @Json(name = "adBreakEnd")
  AD_BREAK_END,
  @Json(name = "adStart")
  AD_START,
  @Json(name = "adProgressUpdate")
  AD_PROGRESS_UPDATE,
  @Json(name = "adEnd")
  AD_END,
  @Json(name = "adError")
  AD_ERROR,
  @Json(name = "streamTimelineEvent")
  STREAM_TIMELINE_EVENT
}

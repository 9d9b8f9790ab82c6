package com.ixletor.vstb7.cast.model

import com.squareup.moshi.Json

/**
 * Enums which define origin of a Receiver-Sender message.
 */
public enum class MessageOrigin {
  /**
   * Represents that message originated from sender.
   */
  @Json(name = "sender")
  SENDER,
  /**
   * Represents that message originated from receiver.
   */
  @Json(name = "receiver")
  RECEIVER
}

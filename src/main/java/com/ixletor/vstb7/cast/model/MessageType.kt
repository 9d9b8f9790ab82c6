/*
 * Message result kind; @Json maps each constant to its lowercase wire name.
 */
package com.ixletor.vstb7.cast.model

import com.squareup.moshi.Json

public enum class MessageType {
  @Json(name = "success")
  SUCCESS,
  @Json(name = "error")
  ERROR,
  @Json(name = "info")
  INFO
}

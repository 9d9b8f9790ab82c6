/*
 * Collects the size, delivery protocol, MIME type and URL of one media file through chained calls
 * and builds a VASTMediaFile from them.
 */
package com.ixletor.vstb7.player.triton.internal.vast.model

/**
 * [VASTMediaFile] Builder
 */
internal class VASTMediaFileBuilder {
  /**
   * The string fields stay null and the sizes stay 0 unless their setters run.
   */
  private var videoDeliveryProtocol: String? = null
  private var videoHeight: Int = 0
  private var videoMediaFileURL: String? = null
  private var videoMimeType: String? = null
  private var videoWidth: Int = 0

  /**
   * Only plain values go into the result, so the builder can be changed and built again without
   * affecting media files built earlier.
   */
  fun build(): VASTMediaFile {
    return VASTMediaFile(
      videoWidth = videoWidth,
      videoHeight = videoHeight,
      videoDeliveryProtocol = videoDeliveryProtocol,
      videoMimeType = videoMimeType,
      videoMediaFileURL = videoMediaFileURL,
    )
  }

  fun videoDeliveryProtocol(videoDeliveryProtocol: String): VASTMediaFileBuilder {
    this.videoDeliveryProtocol = videoDeliveryProtocol
    return this
  }

  fun videoHeight(videoHeight: Int): VASTMediaFileBuilder {
    this.videoHeight = videoHeight
    return this
  }

  fun videoMediaFileURL(videoMediaFileURL: String): VASTMediaFileBuilder {
    this.videoMediaFileURL = videoMediaFileURL
    return this
  }

  fun videoMimeType(videoMimeType: String): VASTMediaFileBuilder {
    this.videoMimeType = videoMimeType
    return this
  }

  fun videoWidth(videoWidth: Int): VASTMediaFileBuilder {
    this.videoWidth = videoWidth
    return this
  }
}

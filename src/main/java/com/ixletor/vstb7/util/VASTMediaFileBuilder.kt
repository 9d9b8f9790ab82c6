/*
 * Collects media file values through chained setters and turns them into a VASTMediaFile on build.
 * Each setter stores its argument and returns the same builder, and build reads whatever is set at
 * that moment.
 */
package com.ixletor.vstb7.util

class VASTMediaFileBuilder {

    /**
     * Width and height stay 0 and the string fields stay null when their setters are never called;
     * build passes those defaults through unchanged.
     */
    private var videoWidth: Int = 0
    private var videoHeight: Int = 0
    private var videoDeliveryProtocol: String? = null
    private var videoMimeType: String? = null
    private var videoMediaFileURL: String? = null

    fun videoWidth(videoWidth: Int): VASTMediaFileBuilder {
        this.videoWidth = videoWidth
        return this
    }

    fun videoHeight(videoHeight: Int): VASTMediaFileBuilder {
        this.videoHeight = videoHeight
        return this
    }

    fun videoDeliveryProtocol(videoDeliveryProtocol: String): VASTMediaFileBuilder {
        this.videoDeliveryProtocol = videoDeliveryProtocol
        return this
    }

    fun videoMimeType(videoMimeType: String): VASTMediaFileBuilder {
        this.videoMimeType = videoMimeType
        return this
    }

    fun videoMediaFileURL(videoMediaFileURL: String): VASTMediaFileBuilder {
        this.videoMediaFileURL = videoMediaFileURL
        return this
    }

    /**
     * May be called more than once: a later setter call changes later results but not an object
     * already built, whose fields are vals.
     */
    fun build(): VASTMediaFile =
        VASTMediaFile(
            videoWidth,
            videoHeight,
            videoDeliveryProtocol,
            videoMimeType,
            videoMediaFileURL
        )
}

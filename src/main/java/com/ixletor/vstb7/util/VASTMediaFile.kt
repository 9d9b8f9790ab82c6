/*
 * Immutable holder for one media file's dimensions, delivery, type and URL.
 */
package com.ixletor.vstb7.util

data class VASTMediaFile(
    val videoWidth: Int,
    val videoHeight: Int,
    val videoDeliveryProtocol: String?,
    val videoMimeType: String?,
    val videoMediaFileURL: String?
)

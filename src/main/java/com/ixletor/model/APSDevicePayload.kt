/*
 * Describes the requesting device; width, height, model and make may be null.
 */
package com.ixletor.model

data class APSDevicePayload(
    val userAgent: String,
    val privacyRule: String,
    val advertisingID: String,
    val language: String,
    val width: Int?,
    val height: Int?,
    val model: String?,
    val make: String?
)

/*
 * Top-level request that groups the application, the device and the list of video impressions;
 * only id may be null.
 */
package com.ixletor.model

data class APSRequestPayload(
    val id: String?,
    val application: APSApplicationInfoPayload,
    val device: APSDevicePayload,
    val videoImpressions: List<APSVideoImpressionPayload>,
    val privacyToken: String
)

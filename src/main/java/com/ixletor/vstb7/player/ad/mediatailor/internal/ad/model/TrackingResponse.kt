/*
 * Holds an optional availability start time, next token and array of avails, each defaulting to
 * null.
 */
package com.ixletor.vstb7.player.ad.mediatailor.internal.ad.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class TrackingResponse(
    val dashAvailabilityStartTime: String? = null,
    val nextToken: String? = null,
    val avails: Array<Avail>? = null,
)

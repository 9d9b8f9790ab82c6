/*
 * Holds one ad avail; every property is nullable and defaults to null, so JSON carrying any subset
 * of the keys still yields an instance.
 */
package com.ixletor.vstb7.player.ad.mediatailor.internal.ad.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Avail(
        var availId: String? = null,
        var startTime: String? = null,
        var startTimeInSeconds: Double? = null,
        var availProgramDateTime: String? = null,
        var duration: String? = null,
        var durationInSeconds: Double? = null,
        var ads: Array<Ad>? = null
)

/*
 * Holds one web companion ad's target API and URL, read by Moshi.
 */
package com.ixletor.vstb7.player.ad.mediatailor.internal.ad.model

import androidx.annotation.Keep
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
@Keep
data class WebCompanionAd(
    val targetAPI: String,
    val companionAdURL: String
)

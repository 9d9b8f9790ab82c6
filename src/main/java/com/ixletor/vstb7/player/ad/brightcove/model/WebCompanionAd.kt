/*
 * Holds the API target and URL of a web companion ad.
 */
package com.ixletor.vstb7.player.ad.brightcove.model

import androidx.annotation.Keep

import com.squareup.moshi.JsonClass

@Keep
@JsonClass(generateAdapter = true)
data class WebCompanionAd(
    val targetAPI: String,
    val companionAdURL: String
)

package com.ixletor.vstb7.pal.model

import java.net.URL

/**
 * [willAdAutoPlay]: [Optional] Overrides the default behavior of an Ad to auto play when the ad is loaded.
 *
 * [willAdPlayMuted]: [Optional] Overrides the default behavior of an Ad to play without sound when the ad is loaded.
 *
 * [continuousPlayback]: [Optional] Overrides the default behavior of an Ad to play without user intervention before
 * the video can resume.
 *
 * [descriptionUrl]: [Mandatory] A link to the description page of the video that includes any additional
 * information about the video.
 *
 * [iconsSupported]: A flag that declares that the implementation of the API supports the rendering
 * of icons. Defaults to false.
 *
 * [nonceLengthLimit]: [Optional] Set a limit for the nonce length to override the default behavior.
 *
 * [omidPartnerName]: [Mandatory] The name of the integrator of the OMID SDK.
 *
 * [omidPartnerVersion]: [Mandatory] The version of the OMID implementation of the partner.
 *
 * [playerType]: The name of the app. Defaults to `QP Player`.
 *
 * [playerVersion]: [Mandatory] The version of the app.
 *
 * [ppid]: [Mandatory] A unique identifier for your users that lets you frequency cap and otherwise limit ads.
 *
 * [videoHeight]: [Optional] Set the player height in pixels so that publisher provided companion ads can be sized
 * correctly.
 *
 * [videoWidth]: [Optional] Set the player width in pixels so that publisher provided companion ads can be sized
 * correctly.
 */
data class PALConfiguration(
    val willAdAutoPlay: Boolean? = null,
    val willAdPlayMuted: Boolean? = null,
    val continuousPlayback: Boolean? = null,
    val descriptionUrl: URL,
    val iconsSupported: Boolean = false,
    val nonceLengthLimit: Int? = null,
    val omidPartnerName: String,
    val omidPartnerVersion: String,
    val playerType: String = DEFAULT_PLAYER_TYPE,
    val playerVersion: String,
    val ppid: String,
    val videoHeight: Int? = null,
    val videoWidth: Int? = null
)

/*
 * Declares the JS event names the ad listener emits and the key for a tracking event's type.
 * JvmName makes Java see these constants on class AdPlayerListenerKt instead of on a class named
 * after this file.
 */
@file:JvmName("AdPlayerListenerKt")

package com.ixletor.playback

/**
 *
 * AdPlayerListenerConstants.kt: Constants for ad events and javascript
 *
 */

internal const val PLAYER_AD_EVENT = "event"
internal const val PLAYER_EVENT_AD_DID_CHANGE_BUFFER = "playerAdDidChangeBuffer"
internal const val PLAYER_EVENT_AD_DID_CHANGE_PROGRESS = "playerAdDidChangeProgress"
internal const val PLAYER_EVENT_AD_DID_END = "playerAdDidEnd"
internal const val PLAYER_EVENT_AD_DID_END_AD_BREAK = "playerAdDidEndAdBreak"
internal const val PLAYER_EVENT_AD_DID_FAIL = "playerAdDidFail"
internal const val PLAYER_EVENT_AD_DID_PROVIDE = "playerAdDidProvide"
internal const val PLAYER_EVENT_AD_DID_START = "playerAdDidStart"
internal const val PLAYER_EVENT_AD_DID_START_AD_BREAK = "playerAdDidStartAdBreak"
internal const val PLAYER_EVENT_AD_DID_TRACK = "playerAdDidTrack"

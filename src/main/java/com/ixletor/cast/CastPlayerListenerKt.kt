/*
 * Event names under which CastPlayerListener emits to JavaScript; subscribers must use these exact
 * strings. JvmName fixes the class name Java code sees for these constants.
 */
@file:JvmName("CastPlayerListenerKt")

package com.ixletor.cast

internal const val CAST_PLAYER_EVENT_PROGRESS_UPDATE = "castProgressUpdate"
internal const val CAST_PLAYER_EVENT_ERROR = "castError"
internal const val CAST_PLAYER_EVENT_STATE_CHANGE = "castStateChange"
internal const val CAST_PLAYER_EVENT_TRACK_AVAILABILITY_CHANGED = "castTrackAvailabilityChanged"
internal const val CAST_PLAYER_EVENT_TRACK_VARIANT_CHANGED = "castTrackVariantChanged"

/*
 * Event names and payload keys used by CastStateListener. Names such as castSessionStarted
 * identify the event itself, while keys such as castSessionError and castSessionEndedErrorCode
 * name fields inside a payload. JavaScript must match both exactly.
 */
@file:JvmName("CastStateListenerKt")

package com.ixletor.cast

internal const val CAST_SESSION_STARTED = "castSessionStarted"
internal const val CAST_SESSION_START_FAILED = "castSessionStartFailed"
internal const val CAST_SESSION_ERROR = "castSessionError"
internal const val CAST_SESSION_ENDED = "castSessionEnded"
internal const val CAST_SESSION_ENDED_ERROR = "castSessionEndedError"
/**
 * This key holds the error code already converted to a string, or null.
 */
internal const val CAST_SESSION_ENDED_ERROR_CODE = "castSessionEndedErrorCode"
internal const val CAST_SESSION_DEVICE_REG_SUCCESS = "castSessionDeviceRegSuccess"
internal const val CAST_SESSION_DEVICE_REG_ERROR = "castSessionDeviceRegErr"
internal const val CAST_SESSION_DEVICE_REG_ERROR_MSG = "castSessionDeviceRegErrMsg"
internal const val CAST_SESSION_PLAYBACK_AUTH = "castSessionPlaybackAuth"
internal const val CAST_SESSION_PLAYBACK_AUTH_ERROR = "castSessionPlaybackAuthError"
internal const val CAST_SESSION_PLAYBACK_AUTH_ERROR_MSG = "castSessionPlaybackAuthErrorMsg"
/**
 * Unlike the other names this one starts with a capital letter, so subscribers must listen for
 * "CastDeviceAvailable" with exactly that casing.
 */
internal const val CAST_PLAYER_DEVICE_AVAILABILITY = "CastDeviceAvailable"

/*
 * Shared constants for the cast package. MODULE_NAME is the log tag used by both listeners,
 * CAST_DEVICE_ID is the payload key for session start, and the remaining values name catalog
 * content types and cast media type strings.
 */
@file:JvmName("QPNxgCastAuthorizerModuleKt")

package com.ixletor.cast

internal const val MODULE_NAME = "QPNxgCastAuthorizer"
internal const val CATALOG_TYPE_MOVIE = "movie"
internal const val CATALOG_TYPE_EPISODE = "episode"
internal const val CATALOG_TYPE_WEB_EPISODE = "webepisode"
internal const val CATALOG_TYPE_TV_EPISODE = "tvepisode"
internal const val CAST_MEDIA_TYPE_MOVIE = "MEDIA_TYPE_MOVIE"
internal const val CAST_MEDIA_TYPE_TV_SHOW = "MEDIA_TYPE_TV_SHOW"
internal const val CAST_MEDIA_TYPE_GENERIC = "MEDIA_TYPE_GENERIC"
internal const val CAST_MEDIA_TYPE_MUSIC_TRACK = "MEDIA_TYPE_MUSIC_TRACK"
internal const val CAST_MEDIA_TYPE_PHOTO = "MEDIA_TYPE_PHOTO"
internal const val CAST_MEDIA_TYPE_AUDIOBOOK_CHAPTER = "MEDIA_TYPE_AUDIOBOOK_CHAPTER"
internal const val CAST_MEDIA_TYPE_USER = "MEDIA_TYPE_USER"
/**
 * This key is also used by CastStateListener.onSessionStarted for the device ID in its payload.
 */
internal const val CAST_DEVICE_ID = "castDeviceID"
internal const val CAST_PLATFORM_CLIENT = "platformClient"

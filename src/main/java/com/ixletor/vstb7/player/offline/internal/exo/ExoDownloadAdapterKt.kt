/*
 * JSON keys used in download request data for app metadata, the offline key set ID and expiration,
 * plus default values.
 */
package com.ixletor.vstb7.player.offline.internal.exo

// JSONObject string keys
internal const val APP_METADATA = "com.ixletor.vstb7.download.APP_METADATA"
internal const val OFFLINE_KEYSET = "com.ixletor.vstb7.downlaod.OFFLINE_KEYSET_ID"
internal const val APP_EXPIRATION = "com.ixletor.vstb7.downlaod.APP_EXPIRATION"

// Defaults
private const val DEFAULT_LONG = 0L
private const val EMPTY_STRING = ""

/*
 * Analytics helpers that pull a numeric code out of error text, turn an AdBreakInfo into a generic
 * map through a Moshi JSON round trip, and make random IDs.
 */
package com.ixletor.vstb7.analytics.util

import com.ixletor.vstb7.analytics.config.analyticsLogger
import com.ixletor.vstb7.analytics.provider.conviva.internal.ConvivaSessionManager
import com.ixletor.vstb7.player.ad.AdBreakInfo
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Types
import java.util.UUID

/**
 * Returns the digits after "code": with no space allowed, e.g. {"code":404} gives "404"; null
 * input or no match gives "" rather than null.
 */
fun extractInternalErrorCode(errorString: String?): String? {
  var errorCode: String? = ""
  try {
    errorCode = errorString?.let {
      Regex("\"code\":(\\d+)").find(it)?.groupValues?.get(1)?.trim()
    } ?: ""
  } catch (e: Exception) {
    analyticsLogger.trace { "Exception while extractInternalErrorCode: $e" }
  }
  return errorCode
}

/**
 * Null input gives an empty map. Otherwise the object is written as JSON and read back as a
 * string-keyed map, where Moshi reads numbers as Double.
 */
fun adBreakInfoToMap(adBreakInfo: AdBreakInfo?): Map<String, Any>? {
  if (adBreakInfo != null) {
    val sessionJson: String = ConvivaSessionManager.moshi.adapter(AdBreakInfo::class.java)
      .toJson(adBreakInfo)
    val type = Types.newParameterizedType(
      MutableMap::class.java,
      String::class.java,
      Any::class.java
    )
    val adapter: JsonAdapter<Map<String, Any>> = ConvivaSessionManager.moshi.adapter(type)
    return adapter.fromJson(sessionJson)
  }
  return emptyMap()
}

fun generateUUID(): String{
  return UUID.randomUUID().toString()
}

/*
 * Converts CastAsset to and from JSON objects with Moshi, passing each field to an adapter built
 * once from the Moshi instance when the adapter is constructed. Reading matches names against a
 * fixed options table and gathers values into locals. It records in a bit mask which defaulted
 * fields appeared, then builds the object either directly or through the synthetic defaults
 * constructor, which is cached after the first lookup. Writing always emits all eight names in
 * declaration order. A required field that is null or absent raises Moshi's JsonDataException.
 */
package com.ixletor.vstb7.cast.model

import com.ixletor.vstb7.bookmarks.model.EpisodeBookmarkRecord
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.lang.reflect.Constructor
import com.squareup.moshi.internal.Util

class CastAssetJsonAdapter(moshi: Moshi) : JsonAdapter<CastAsset>() {
  /**
   * The order of these names fixes the indices that selectName returns, and each index is also the
   * constructor parameter position used for that field's mask bit, so reordering them breaks both.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("userAuthToken",
      "platformAsset", "headers", "flAnalyticsData", "videoAnalyticsData", "customAdMetadata",
      "metadata", "bookmarkData")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "userAuthToken")

  private val castPlatformAssetAdapter: JsonAdapter<CastPlatformAsset> =
      moshi.adapter(CastPlatformAsset::class.java, emptySet(), "platformAsset")

  private val nullableMapOfStringStringAdapter: JsonAdapter<Map<String, String>?> =
      moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java,
      String::class.java), emptySet(), "headers")

  /**
   * One adapter serves all four Map<String, Any> fields, so the name passed here names only the
   * first of them.
   */
  private val nullableMapOfStringAnyAdapter: JsonAdapter<Map<String, Any>?> =
      moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java),
      emptySet(), "flAnalyticsData")

  private val nullableEpisodeBookmarkRecordAdapter: JsonAdapter<EpisodeBookmarkRecord?> =
      moshi.adapter(EpisodeBookmarkRecord::class.java, emptySet(), "bookmarkData")

  @Volatile
  private var constructorRef: Constructor<CastAsset>? = null

  override fun fromJson(reader: JsonReader): CastAsset {
    var userAuthToken: String? = null
    var platformAsset: CastPlatformAsset? = null
    var headers: Map<String, String>? = null
    var flAnalyticsData: Map<String, Any>? = null
    var videoAnalyticsData: Map<String, Any>? = null
    var customAdMetadata: Map<String, Any>? = null
    var metadata: Map<String, Any>? = null
    var bookmarkData: EpisodeBookmarkRecord? = null
    // Each cleared bit marks a defaulted parameter that was present in the JSON.
    var mask0 = -1

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A JSON null for a required field fails here at once, while an absent field is caught
        // only after the loop by missingProperty.
        0 -> userAuthToken =
            stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("userAuthToken",
                "userAuthToken", reader)
        1 -> platformAsset =
            castPlatformAssetAdapter.fromJson(reader) ?: throw Util.unexpectedNull("platformAsset",
                "platformAsset", reader)
        2 -> {
          headers = nullableMapOfStringStringAdapter.fromJson(reader)
          // Clears bit 2, the parameter position of headers, to tell the defaults constructor a
          // value was given, even when that value is JSON null.
          mask0 = mask0 and (1 shl 2).inv()
        }
        3 -> {
          flAnalyticsData = nullableMapOfStringAnyAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 3).inv()
        }
        4 -> {
          videoAnalyticsData = nullableMapOfStringAnyAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 4).inv()
        }
        5 -> {
          customAdMetadata = nullableMapOfStringAnyAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 5).inv()
        }
        6 -> {
          metadata = nullableMapOfStringAnyAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 6).inv()
        }
        7 -> {
          bookmarkData = nullableEpisodeBookmarkRecordAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 7).inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xffffff03 is -1 with bits 2 to 7 cleared, meaning all six defaulted fields appeared. For
    // example, JSON holding only userAuthToken, platformAsset and headers leaves mask0 at
    // 0xfffffffb, so the else branch runs.
    if (mask0 == 0xffffff03.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return CastAsset(
          userAuthToken = userAuthToken ?: throw Util.missingProperty("userAuthToken",
              "userAuthToken", reader),
          platformAsset = platformAsset ?: throw Util.missingProperty("platformAsset",
              "platformAsset", reader),
          headers = headers,
          flAnalyticsData = flAnalyticsData,
          videoAnalyticsData = videoAnalyticsData,
          customAdMetadata = customAdMetadata,
          metadata = metadata,
          bookmarkData = bookmarkData
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      val localConstructor: Constructor<CastAsset> = this.constructorRef
          ?: CastAsset::class.java.getDeclaredConstructor(String::class.java,
              CastPlatformAsset::class.java, Map::class.java, Map::class.java, Map::class.java,
              Map::class.java, Map::class.java, EpisodeBookmarkRecord::class.java,
              Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // Arguments follow the synthetic constructor's shape: the eight fields, then mask0, whose
      // set bits make it use the declared default for that parameter, then null for the marker
      // parameter.
      return localConstructor.newInstance(
          userAuthToken ?: throw Util.missingProperty("userAuthToken", "userAuthToken", reader),
          platformAsset ?: throw Util.missingProperty("platformAsset", "platformAsset", reader),
          headers,
          flAnalyticsData,
          videoAnalyticsData,
          customAdMetadata,
          metadata,
          bookmarkData,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value: CastAsset?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("userAuthToken")
    stringAdapter.toJson(writer, value.userAuthToken)
    writer.name("platformAsset")
    castPlatformAssetAdapter.toJson(writer, value.platformAsset)
    // Optional fields are written even when null; whether the name and the null reach the output
    // depends on the writer's serializeNulls setting.
    writer.name("headers")
    nullableMapOfStringStringAdapter.toJson(writer, value.headers)
    writer.name("flAnalyticsData")
    nullableMapOfStringAnyAdapter.toJson(writer, value.flAnalyticsData)
    writer.name("videoAnalyticsData")
    nullableMapOfStringAnyAdapter.toJson(writer, value.videoAnalyticsData)
    writer.name("customAdMetadata")
    nullableMapOfStringAnyAdapter.toJson(writer, value.customAdMetadata)
    writer.name("metadata")
    nullableMapOfStringAnyAdapter.toJson(writer, value.metadata)
    writer.name("bookmarkData")
    nullableEpisodeBookmarkRecordAdapter.toJson(writer, value.bookmarkData)
    writer.endObject()
  }

  /**
   * Capacity 31 is the exact length of the result, GeneratedJsonAdapter(CastAsset).
   */
  override fun toString(): String = buildString(31) {
    append("GeneratedJsonAdapter(").append("CastAsset").append(')')
  }
}

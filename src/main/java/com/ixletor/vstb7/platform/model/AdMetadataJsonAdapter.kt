/*
 * Converts AdMetadata to and from a JSON object whose five keys are all required. fromJson matches
 * each key against the options table by index and hands the value to a shared int, enum or string
 * adapter. An explicit JSON null fails at once, while an absent key fails only after the object is
 * closed. Unknown keys are skipped. toJson always writes all five keys in a fixed order.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

import com.squareup.moshi.internal.Util as JsonAdapterUtil

class AdMetadataJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<AdMetadata>() {
  /**
   * The order of these names fixes the indices 0 to 4 that selectName returns, and the when
   * branches below depend on them, so a reorder here must be matched there.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("start", "end", "type", "provider", "url")

  /**
   * One adapter serves both start and end; the field name argument only labels error messages.
   */
  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType!!, emptySet(), "start")

  private val adContentPositionAdapter: JsonAdapter<AdContentPosition> =
      moshi.adapter(AdContentPosition::class.java, emptySet(), "type")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "provider")

  override fun toString(): String = buildString(32) {
      append("GeneratedJsonAdapter(").append("AdMetadata").append(')')
  }

  override fun fromJson(reader: JsonReader): AdMetadata {
    var start: Int? = null
    var end: Int? = null
    var type: AdContentPosition? = null
    var provider: String? = null
    var url: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // selectName returned -1 because the key is not in options, so both its name and its
          // value are consumed to keep the reader aligned.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          start = intAdapter.fromJson(reader)
          // A present but null value is rejected here, so it is never reported as missing.
          if (start == null) {
            throw JsonAdapterUtil.unexpectedNull("start", "start", reader)
          }
        }
        1 -> {
          end = intAdapter.fromJson(reader)
          if (end == null) {
            throw JsonAdapterUtil.unexpectedNull("end", "end", reader)
          }
        }
        2 -> {
          type = adContentPositionAdapter.fromJson(reader)
          if (type == null) {
            throw JsonAdapterUtil.unexpectedNull("type", "type", reader)
          }
        }
        3 -> {
          provider = stringAdapter.fromJson(reader)
          if (provider == null) {
            throw JsonAdapterUtil.unexpectedNull("provider", "provider", reader)
          }
        }
        4 -> {
          url = stringAdapter.fromJson(reader)
          if (url == null) {
            throw JsonAdapterUtil.unexpectedNull("url", "url", reader)
          }
        }
      }
    }
    reader.endObject()
    // A duplicate key keeps its last value; any key never seen throws missingProperty.
    return AdMetadata(
        start = start ?: throw JsonAdapterUtil.missingProperty("start", "start", reader),
        end = end ?: throw JsonAdapterUtil.missingProperty("end", "end", reader),
        type = type ?: throw JsonAdapterUtil.missingProperty("type", "type", reader),
        provider = provider ?: throw JsonAdapterUtil.missingProperty("provider", "provider", reader),
        url = url ?: throw JsonAdapterUtil.missingProperty("url", "url", reader)
        )
  }

  override fun toJson(writer: JsonWriter, value_: AdMetadata?) {
    // Null is refused rather than written; callers that need null support wrap this adapter with
    // nullSafe().
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("start")
    intAdapter.toJson(writer, value_.start)
    writer.name("end")
    intAdapter.toJson(writer, value_.end)
    writer.name("type")
    adContentPositionAdapter.toJson(writer, value_.type)
    writer.name("provider")
    stringAdapter.toJson(writer, value_.provider)
    writer.name("url")
    stringAdapter.toJson(writer, value_.url)
    writer.endObject()
  }
}

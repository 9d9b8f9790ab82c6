/*
 * Converts ErrorDetail values to and from JSON objects that hold two string members, "code" and
 * "description". Reading matches member names against a prebuilt options table and skips unknown
 * members. It fails on a JSON null or a missing member. Writing emits both members in a fixed
 * order, and one String adapter serves both fields.
 */
package com.ixletor.vstb7.http

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

import com.squareup.moshi.internal.Util

class `ErrorDetailJsonAdapter`(moshi: Moshi) : JsonAdapter<ErrorDetail>() {
  /**
   * The indexes 0 and 1 that selectName returns follow this order, and the when in fromJson
   * depends on it.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("code",
      "description")

  private val stringAdapter: JsonAdapter<String> =
      moshi.adapter(String::class.java, emptySet(), "code")

  override fun toString(): String = "GeneratedJsonAdapter(${"ErrorDetail"})"

  override fun fromJson(reader: JsonReader): ErrorDetail {
    var code: String? = null
    var description: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> code = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("code", "code", reader)
        1 -> description = stringAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("description", "description", reader)
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // A member given twice keeps its last value; for {"code":"E1"} this throws missingProperty for
    // description.
    return ErrorDetail(
        code = code ?: throw Util.missingProperty("code", "code", reader),
        description = description ?: throw Util.missingProperty("description", "description", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: ErrorDetail?) {
    // A null value throws here; a nullSafe() wrapper is needed to write nulls.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("code")
    stringAdapter.toJson(writer, value_.code)
    writer.name("description")
    stringAdapter.toJson(writer, value_.description)
    writer.endObject()
  }
}

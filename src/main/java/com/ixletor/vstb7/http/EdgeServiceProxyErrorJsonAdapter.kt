/*
 * Maps a JSON object holding code, errorCode, type and message onto EdgeServiceProxyError, with
 * all four required and non-null. One String adapter serves the three text fields and an Int
 * adapter serves errorCode. Values gather in nullable locals during the loop and are checked only
 * after endObject, so the order of members in the JSON does not matter.
 */
package com.ixletor.vstb7.http

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

public class EdgeServiceProxyErrorJsonAdapter(moshi: Moshi) :
    JsonAdapter<EdgeServiceProxyError>() {
  private val options: JsonReader.Options = JsonReader.Options.of("code", "errorCode", "type",
      "message")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "code")

  /**
   * Uses the primitive int type, while the local errorCode is Int? only so that an absent value
   * can be told apart from one that was read.
   */
  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType, emptySet(),
      "errorCode")

  public override fun fromJson(reader: JsonReader): EdgeServiceProxyError {
    var code: String? = null
    // null here means errorCode has not been read yet, not that the JSON held null.
    var errorCode: Int? = null
    var type: String? = null
    var message: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        // Each branch rejects an explicit null at once, and a repeated name replaces the earlier
        // value.
        0 -> code = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("code", "code",
            reader)
        1 -> errorCode = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("errorCode",
            "errorCode", reader)
        2 -> type = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type", "type",
            reader)
        3 -> message = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("message",
            "message", reader)
      }
    }
    reader.endObject()
    // Missing members are checked in the order code, errorCode, type, message, so the error names
    // only the first absent one.
    return EdgeServiceProxyError(
        code = code ?: throw Util.missingProperty("code", "code", reader),
        errorCode = errorCode ?: throw Util.missingProperty("errorCode", "errorCode", reader),
        type = type ?: throw Util.missingProperty("type", "type", reader),
        message = message ?: throw Util.missingProperty("message", "message", reader)
    )
  }

  public override fun toJson(writer: JsonWriter, value: EdgeServiceProxyError?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("code")
    stringAdapter.toJson(writer, value.code)
    writer.name("errorCode")
    intAdapter.toJson(writer, value.errorCode)
    writer.name("type")
    stringAdapter.toJson(writer, value.type)
    writer.name("message")
    stringAdapter.toJson(writer, value.message)
    writer.endObject()
  }

  /**
   * 43 = 21 for the prefix + 21 for EdgeServiceProxyError + 1.
   */
  public override fun toString(): String = buildString(43) {
      append("GeneratedJsonAdapter(").append("EdgeServiceProxyError").append(')') }
}

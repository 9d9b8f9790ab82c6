/*
 * Converts Header values to and from JSON objects with six members. fromJson fills a nullable
 * local for each member as it is found, then builds the Header after endObject. Five members must
 * be present and non-null; errors may be null or absent. Unknown members are skipped. toJson
 * writes all six members in a fixed order and reuses one String adapter for source, message and
 * trackingId.
 */
package com.ixletor.vstb7.http

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

import com.squareup.moshi.internal.Util

class `HeaderJsonAdapter`(moshi: Moshi) : JsonAdapter<Header>() {
  /**
   * The position of each name here is the index matched in the when in fromJson, so adding or
   * reordering names means renumbering those branches.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("source",
      "code", "message", "system_time", "tracking_id", "errors")

  private val stringAdapter: JsonAdapter<String> =
      moshi.adapter(String::class.java, emptySet(), "source")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
      emptySet(), "code")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
      emptySet(), "systemTime")

  /**
   * The parameterized List type makes moshi supply a list adapter, and that adapter reads each
   * element with the adapter moshi provides for ErrorDetail.
   */
  private val nullableListOfErrorDetailAdapter: JsonAdapter<List<ErrorDetail>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, ErrorDetail::class.java), emptySet(), "errors")

  override fun toString(): String = "GeneratedJsonAdapter(${"Header"})"

  /**
   * If a member appears twice, the later value overwrites the earlier one in its local.
   */
  override fun fromJson(reader: JsonReader): Header {
    var source: String? = null
    var code: Int? = null
    var message: String? = null
    var systemTime: Long? = null
    var trackingId: String? = null
    var errors: List<ErrorDetail>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> source = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("source", "source", reader)
        1 -> code = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("code", "code", reader)
        2 -> message = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("message", "message", reader)
        // The error names both the Kotlin property and the JSON member, e.g. systemTime and
        // system_time.
        3 -> systemTime = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("systemTime", "system_time",
            reader)
        4 -> trackingId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("trackingId", "tracking_id",
            reader)
        // errors has no null check, so an explicit null and an absent member both give a null
        // list.
        5 -> errors = nullableListOfErrorDetailAdapter.fromJson(reader)
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // A required local that is still null means its member never appeared; e.g.
    // {"source":"a","code":1} throws missingProperty for message.
    return Header(
        source = source ?: throw Util.missingProperty("source", "source", reader),
        code = code ?: throw Util.missingProperty("code", "code", reader),
        message = message ?: throw Util.missingProperty("message", "message", reader),
        systemTime = systemTime ?: throw Util.missingProperty("systemTime", "system_time", reader),
        trackingId = trackingId ?: throw Util.missingProperty("trackingId", "tracking_id", reader),
        errors = errors
    )
  }

  override fun toJson(writer: JsonWriter, value_: Header?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("source")
    stringAdapter.toJson(writer, value_.source)
    writer.name("code")
    intAdapter.toJson(writer, value_.code)
    writer.name("message")
    stringAdapter.toJson(writer, value_.message)
    writer.name("system_time")
    longAdapter.toJson(writer, value_.systemTime)
    writer.name("tracking_id")
    stringAdapter.toJson(writer, value_.trackingId)
    // errors is written even when it is null; whether it then shows in the output depends on the
    // writer's serializeNulls setting.
    writer.name("errors")
    nullableListOfErrorDetailAdapter.toJson(writer, value_.errors)
    writer.endObject()
  }
}

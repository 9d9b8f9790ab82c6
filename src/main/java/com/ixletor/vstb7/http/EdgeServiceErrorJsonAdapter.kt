/*
 * Reads and writes EdgeServiceError as a JSON object with a single required header member and
 * delegates the nested value to the Header adapter. Unknown members are skipped. The result is
 * built only after endObject, so a missing header is reported once the whole object is consumed.
 */
package com.ixletor.vstb7.http

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

public class EdgeServiceErrorJsonAdapter(moshi: Moshi) : JsonAdapter<EdgeServiceError>() {
  private val options: JsonReader.Options = JsonReader.Options.of("header")

  private val headerAdapter: JsonAdapter<Header> = moshi.adapter(Header::class.java, emptySet(),
      "header")

  public override fun fromJson(reader: JsonReader): EdgeServiceError {
    var header: Header? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        // An explicit JSON null for header fails immediately instead of being treated as absent.
        0 -> header = headerAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("header_", "header", reader)
      }
    }
    reader.endObject()
    // header is still null here only when its name never appeared, which raises missingProperty.
    return EdgeServiceError(
        header = header ?: throw Util.missingProperty("header_", "header", reader)
    )
  }

  public override fun toJson(writer: JsonWriter, value: EdgeServiceError?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("header")
    headerAdapter.toJson(writer, value.header)
    writer.endObject()
  }

  /**
   * 38 = 21 for the prefix + 16 for EdgeServiceError + 1.
   */
  public override fun toString(): String = buildString(38) {
      append("GeneratedJsonAdapter(").append("EdgeServiceError").append(')') }
}

/*
 * Converts SingleDataResponse objects to and from JSON objects with a "header" key and a "data"
 * key. Each value goes to its own adapter: a fixed one for ResponseHeader, and one built from the
 * single type argument given for Data. Unknown keys are skipped on reading, and a missing or null
 * header makes the read fail.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Type

@Suppress("UNCHECKED_CAST")
internal class SingleDataResponseJsonAdapter<Data>(
  moshi: Moshi,
  types: Array<Type>
) : JsonAdapter<SingleDataResponse<Data>>() {
  /**
   * types holds the concrete Data type argument, and exactly one is needed because the data
   * adapter is built from types[0].
   */
  init {
    if (types.size != 1) {
      throw IllegalArgumentException("TypeVariable mismatch: Expecting 1 type for generic type variables [Data], but received ${types.size}")
    }
  }

  private val options: JsonReader.Options = JsonReader.Options.of("header", "data")

  private val responseHeaderAdapter: JsonAdapter<ResponseHeader> =
      moshi.adapter(ResponseHeader::class.java, emptySet(), "header")

  private val nullableDataNullableAnyAdapter: JsonAdapter<Data?> =
      moshi.adapter<Data?>(types[0], emptySet(), "data")

  override fun toString(): String = buildString(40) {
      append("GeneratedJsonAdapter(").append("SingleDataResponse").append(')')
    }

  override fun fromJson(reader: JsonReader): SingleDataResponse<Data>? {
    var header_: ResponseHeader? = null
    var data: Data? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          header_ = responseHeaderAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("header_", "header", reader)
        }
        // Absent or JSON-null data leaves data as null, which the constructor accepts.
        1 -> {
          data = nullableDataNullableAnyAdapter.fromJson(reader)
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // The header is checked only after the whole object has been read, so a missing header throws
    // with the reader at the end of the object.
    return SingleDataResponse<Data>(
        header = header_ ?: throw Util.missingProperty("header_", "header", reader),
        data = data
    )
  }

  override fun toJson(writer: JsonWriter, value_: SingleDataResponse<Data>?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("header")
    responseHeaderAdapter.toJson(writer, value_.header)
    writer.name("data")
    nullableDataNullableAnyAdapter.toJson(writer, value_.data)
    writer.endObject()
  }
}

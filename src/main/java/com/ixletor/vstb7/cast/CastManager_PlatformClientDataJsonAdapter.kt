/*
 * Moshi adapter that reads and writes CastManager.PlatformClientData as a JSON object with string
 * fields name and id. Reading fills local nullables in any key order and builds the object at the
 * end; writing always emits name then id.
 */
package com.ixletor.vstb7.cast

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class CastManager_PlatformClientDataJsonAdapter(
  moshi: Moshi
) : JsonAdapter<CastManager.PlatformClientData>() {
  /**
   * Index order matters: selectName returns 0 for name and 1 for id, matching the when branches
   * below.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("name", "id")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
      emptySet(), "name")

  /**
   * 52 is the exact length of GeneratedJsonAdapter(CastManager.PlatformClientData): 21 + 30 + 1.
   */
  public override fun toString(): String = buildString(52) {
      append("GeneratedJsonAdapter(").append("CastManager.PlatformClientData").append(')') }

  public override fun fromJson(reader: JsonReader): CastManager.PlatformClientData {
    var name: String? = null
    var id: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
            // An explicit JSON null fails here; a repeated key just overwrites the earlier value.
            name = stringAdapter.fromJson(reader)
                ?: throw Util.unexpectedNull("name", "name", reader)
        }
        1 -> {
            id = stringAdapter.fromJson(reader)
                ?: throw Util.unexpectedNull("id", "id", reader)
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // A key that never appeared is still null here and raises missingProperty, so both fields are
    // required.
    return CastManager.PlatformClientData(
        name = name ?: throw Util.missingProperty("name", "name", reader),
        id = id ?: throw Util.missingProperty("id", "id", reader)
    )
  }

  public override fun toJson(writer: JsonWriter, `value`: CastManager.PlatformClientData?) {
    if (`value` == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("name")
    stringAdapter.toJson(writer, `value`.name)
    writer.name("id")
    stringAdapter.toJson(writer, `value`.id)
    writer.endObject()
  }
}

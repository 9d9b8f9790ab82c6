/*
 * Converts LicenseProvider to and from JSON, using one shared string adapter for both keys.
 * Reading skips unknown keys and keeps the last value seen for each known key. It requires both
 * provider and version, so an explicit null or an absent key throws. Writing emits both keys in a
 * fixed order.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class LicenseProviderJsonAdapter(moshi: Moshi) : JsonAdapter<LicenseProvider>() {
  private val options: JsonReader.Options = JsonReader.Options.of("provider", "version")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "provider")

  override fun fromJson(reader: JsonReader): LicenseProvider {
    var provider: String? = null
    var version: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        // Branches 0 and 1 follow the order in options; a JSON null throws unexpectedNull instead
        // of being stored.
        0 -> provider =
            stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("provider", "provider",
                reader)
        1 -> version =
            stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("version", "version",
                reader)
      }
    }
    reader.endObject()
    // Missing keys are detected only here, after the whole object has been consumed.
    return LicenseProvider(
        provider = provider ?: throw Util.missingProperty("provider", "provider", reader),
        version = version ?: throw Util.missingProperty("version", "version", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: LicenseProvider?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("provider")
    stringAdapter.toJson(writer, value_.provider)
    writer.name("version")
    stringAdapter.toJson(writer, value_.version)
    writer.endObject()
  }

  /**
   * 37 is the exact length: 21 prefix characters, 15 for the type name and one parenthesis.
   */
  override fun toString(): String = buildString(37) {
    append("GeneratedJsonAdapter(").append("LicenseProvider").append(')')
  }
}

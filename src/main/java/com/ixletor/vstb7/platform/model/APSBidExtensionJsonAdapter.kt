/*
 * Reads and writes APSBidExtension as JSON with Moshi's streaming reader and writer, handing the
 * nested "targeting" value to the adapter Moshi supplies for APSTargetting. Reading walks every
 * name in the object, keeps the last targeting value seen, skips unknown keys, and throws when
 * targeting is null or absent; writing emits the one field.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class APSBidExtensionJsonAdapter(
  moshi: Moshi
) : JsonAdapter<APSBidExtension>() {
  /**
   * selectName returns 0 for "targeting" and -1 for any other name, which the when branches in
   * fromJson rely on.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("targeting")

  private val aPSTargettingAdapter: JsonAdapter<APSTargetting> =
      moshi.adapter(APSTargetting::class.java, emptySet(), "targeting")

  override fun fromJson(reader: JsonReader): APSBidExtension {
    var targeting1: APSTargetting? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A JSON null throws here at once, so it cannot silently replace a value read earlier
        // under the same key.
        0 -> targeting1 = aPSTargettingAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("targeting", "targeting", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // This check runs only after the whole object is read, so input such as {} throws a
    // missing-property error naming both the Kotlin and the JSON name.
    return APSBidExtension(
        targeting = targeting1 ?: throw Util.missingProperty("targeting", "targeting", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value: APSBidExtension?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("targeting")
    aPSTargettingAdapter.toJson(writer, value.targeting)
    writer.endObject()
  }

  /**
   * Capacity 37 is the exact length: 21 for "GeneratedJsonAdapter(", 15 for "APSBidExtension" and
   * 1 for ")".
   */
  override fun toString(): String = buildString(37) {
    append("GeneratedJsonAdapter(").append("APSBidExtension").append(')')
  }
}

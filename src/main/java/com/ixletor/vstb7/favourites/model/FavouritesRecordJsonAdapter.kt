/*
 * Converts FavouritesRecord to and from JSON with the keys "itemId" and "ut". fromJson reads both
 * into locals, and mask0 records whether "ut" appeared; itemId is required and ut is optional.
 * When ut was read, it calls the normal constructor. Otherwise it calls the class's
 * default-argument constructor through reflection, so the declared default applies, and caches
 * that constructor in constructorRef.
 */
package com.ixletor.vstb7.favourites.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

import java.lang.reflect.Constructor

import com.squareup.moshi.internal.Util

internal class FavouritesRecordJsonAdapter(moshi: Moshi) : JsonAdapter<FavouritesRecord>() {
  private val options: JsonReader.Options = JsonReader.Options.of("itemId", "ut")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "contentId")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java,
      emptySet(), "timestamp")

  @Volatile
  private var constructorRef: Constructor<FavouritesRecord>? = null

  override fun toString(): String = buildString(38) {
      append("GeneratedJsonAdapter(").append("FavouritesRecord").append(')')
    }

  override fun fromJson(reader: JsonReader): FavouritesRecord {
    var contentId: String? = null
    // This 0 is only a placeholder; if ut never appears, mask0 still flags the default and the
    // constructor ignores this value.
    var timestamp: Long = 0
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> contentId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("contentId",
            "itemId", reader)
        1 -> {
          timestamp = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("timestamp", "ut",
              reader)
          // Clears bit 1, the timestamp's parameter position, so -1 becomes 0xfffffffd.
          mask0 = mask0 and 0x00000002.inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // This holds only when ut was read; if it was not, bit 1 is still set.
    if (mask0 == 0xfffffffd.toInt()) {
      return FavouritesRecord(
          contentId = contentId ?: throw Util.missingProperty("contentId", "itemId", reader),
          timestamp = timestamp
      )
    } else {
      @Suppress("UNCHECKED_CAST") var constructorRef = this.constructorRef
      if (constructorRef == null) {
        // The lookup happens once, and its result is shared through the volatile field; concurrent
        // first calls can at most repeat it.
        constructorRef = FavouritesRecord::class.java.getDeclaredConstructor(String::class.java,
            Long::class.javaPrimitiveType, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
        this.constructorRef = constructorRef
      }
      // With mask0 = -1, bit 1 is set, so Long.MIN_VALUE replaces the 0 passed as timestamp; the
      // trailing null fills the marker parameter.
      return constructorRef.newInstance(
          contentId ?: throw Util.missingProperty("contentId", "itemId", reader),
          timestamp,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: FavouritesRecord?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("itemId")
    stringAdapter.toJson(writer, value_.contentId)
    writer.name("ut")
    longAdapter.toJson(writer, value_.timestamp)
    writer.endObject()
  }
}

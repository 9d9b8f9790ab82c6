/*
 * Converts BookmarksCount to and from a JSON object with a single "count" field using Moshi.
 * fromJson records in a bitmask whether the defaulted property arrived. It then calls the primary
 * constructor or falls back to the Kotlin defaults constructor, looked up by reflection once and
 * cached. toJson writes count unconditionally.
 */
package com.ixletor.vstb7.bookmarks.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import java.lang.reflect.Constructor
import com.squareup.moshi.internal.Util

public class BookmarksCountJsonAdapter(
  moshi: Moshi
) : JsonAdapter<BookmarksCount>() {
  private val options: JsonReader.Options = JsonReader.Options.of("count")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "count")

  /**
   * Volatile so a constructor found on one thread is visible to others; a race only repeats the
   * lookup and assignment.
   */
  @Volatile
  private var constructorRef: Constructor<BookmarksCount>? = null

  public override fun toString(): String = buildString(36) {
      append("GeneratedJsonAdapter(").append("BookmarksCount").append(')')
    }

  public override fun fromJson(reader: JsonReader): BookmarksCount {
    var count: Int = 0
    // All bits start set, meaning "use default"; clearing bit 0 marks count as supplied.
    var mask0 = -1

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // An explicit JSON null throws instead of falling back to the default 0.
          count = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("count", "count",
              reader)
          // 1.inv() clears only bit 0, so mask0 goes from -1 to -2.
          mask0 = mask0 and 1.inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Every property with a default value was present in the JSON.
    if (mask0 == -2) {
      return BookmarksCount(
          count = count
      )
    }
    // Otherwise let the synthetic defaults constructor fill in the missing values.
    val localConstructor: Constructor<BookmarksCount> = this.constructorRef
        ?: BookmarksCount::class.java.getDeclaredConstructor(Int::class.javaPrimitiveType,
            Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it
        }
    // Here bit 0 is still set, so the defaults constructor ignores the passed 0 and applies
    // count's declared default.
    return localConstructor.newInstance(count, mask0, null)
  }

  public override fun toJson(writer: JsonWriter, value: BookmarksCount?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("count")
    intAdapter.toJson(writer, value.count)
    writer.endObject()
  }
}

/*
 * Reads and writes BookmarksPutRecord as JSON with Moshi, mapping properties to the short JSON
 * names listed in options. fromJson matches each key by its index in options and decodes it with
 * one of four shared adapters. It also clears one mask0 bit per defaulted property seen. When all
 * eight defaulted properties appear, it calls the primary constructor. Otherwise mask0 goes to the
 * Kotlin defaults constructor, looked up once and cached in constructorRef. contentId has no mask
 * bit, so its absence throws on both paths.
 */
package com.ixletor.vstb7.bookmarks.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import java.lang.reflect.Constructor
import com.squareup.moshi.internal.Util

public class BookmarksPutRecordJsonAdapter(
  moshi: Moshi
) : JsonAdapter<BookmarksPutRecord>() {
  /**
   * selectName returns the position in this list, so reordering it breaks the numbered branches in
   * fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("itemId", "offset", "seasonId",
      "episodeId", "musicId", "mode", "snum", "epnum", "cty")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "contentId")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(), "offset")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "seasonId")

  /**
   * A boxed Int type lets JSON nulls decode to null for the nullable number fields.
   */
  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "seasonNumber")

  @Volatile
  private var constructorRef: Constructor<BookmarksPutRecord>? = null

  public override fun toString(): String = buildString(40) {
      append("GeneratedJsonAdapter(").append("BookmarksPutRecord").append(')')
    }

  public override fun fromJson(reader: JsonReader): BookmarksPutRecord {
    var contentId: String? = null
    // Starts at 0L, not -1; the declared default -1 is applied by the defaults constructor
    // whenever the offset bit stays set.
    var offset: Long = 0L
    var seasonId: String? = null
    var episodeId: String? = null
    var musicId: String? = null
    var mode: String? = null
    var seasonNumber: Int? = null
    var episodeNumber: Int? = null
    var contentType: String? = null
    // Bits 1 to 8 (2 through 0x100) track offset through contentType; bit 0 is never cleared
    // because contentId has no default.
    var mask0 = -1

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // No mask bit is cleared here; a JSON null throws now, while a missing key is caught after
        // the loop.
        0 -> contentId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("contentId",
            "itemId", reader)
        1 -> {
          // An explicit null offset throws rather than becoming -1.
          offset = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("offset", "offset",
              reader)
          mask0 = mask0 and 2.inv()
        }
        2 -> {
          seasonId = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 4.inv()
        }
        3 -> {
          episodeId = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 8.inv()
        }
        4 -> {
          musicId = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x10.inv()
        }
        5 -> {
          mode = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x20.inv()
        }
        6 -> {
          seasonNumber = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0x40.inv()
        }
        7 -> {
          episodeNumber = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0x80.inv()
        }
        8 -> {
          contentType = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x100.inv()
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
    if (mask0 == -511) {
      return BookmarksPutRecord(
          contentId = contentId ?: throw Util.missingProperty("contentId", "itemId", reader),
          offset = offset,
          seasonId = seasonId,
          episodeId = episodeId,
          musicId = musicId,
          mode = mode,
          seasonNumber = seasonNumber,
          episodeNumber = episodeNumber,
          contentType = contentType
      )
    }
    // Otherwise let the synthetic defaults constructor fill in the missing values.
    val localConstructor: Constructor<BookmarksPutRecord> = this.constructorRef
        ?: BookmarksPutRecord::class.java.getDeclaredConstructor(String::class.java,
            Long::class.javaPrimitiveType, String::class.java, String::class.java,
            String::class.java, String::class.java, Int::class.javaObjectType,
            Int::class.javaObjectType, String::class.java, Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
    // For JSON with only itemId and offset, mask0 is -3, so seasonId through contentType keep
    // their null defaults.
    return localConstructor.newInstance(
        contentId ?: throw Util.missingProperty("contentId", "itemId", reader),
        offset,
        seasonId,
        episodeId,
        musicId,
        mode,
        seasonNumber,
        episodeNumber,
        contentType,
        mask0,
        null
    )
  }

  public override fun toJson(writer: JsonWriter, value: BookmarksPutRecord?) {
    // Null records are rejected; callers needing nullable output must wrap the adapter with
    // nullSafe().
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Keys are emitted in declaration order, using the JSON names rather than property names.
    writer.beginObject()
    writer.name("itemId")
    stringAdapter.toJson(writer, value.contentId)
    writer.name("offset")
    longAdapter.toJson(writer, value.offset)
    writer.name("seasonId")
    nullableStringAdapter.toJson(writer, value.seasonId)
    writer.name("episodeId")
    nullableStringAdapter.toJson(writer, value.episodeId)
    writer.name("musicId")
    nullableStringAdapter.toJson(writer, value.musicId)
    writer.name("mode")
    nullableStringAdapter.toJson(writer, value.mode)
    writer.name("snum")
    nullableIntAdapter.toJson(writer, value.seasonNumber)
    writer.name("epnum")
    nullableIntAdapter.toJson(writer, value.episodeNumber)
    writer.name("cty")
    nullableStringAdapter.toJson(writer, value.contentType)
    writer.endObject()
  }
}

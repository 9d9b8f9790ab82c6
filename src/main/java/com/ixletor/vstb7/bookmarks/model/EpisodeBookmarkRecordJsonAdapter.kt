/*
 * Converts EpisodeBookmarkRecord to and from a JSON object with Moshi. The JSON names itemId and
 * cty map to the contentId and contentType properties, and the other six names map to properties
 * of the same name. fromJson reads names in any order and hands each value to a nested adapter
 * built from the Moshi instance at construction. It records which of the eight fields appeared in
 * a bit mask, which picks between the plain constructor and a defaults constructor found by
 * reflection and cached in constructorRef. toJson always writes all eight names in a fixed order.
 */
package com.ixletor.vstb7.bookmarks.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import kotlin.jvm.internal.DefaultConstructorMarker
import java.lang.reflect.Constructor

public class EpisodeBookmarkRecordJsonAdapter(
  moshi: Moshi
) : JsonAdapter<EpisodeBookmarkRecord>() {
  /**
   * The position of each name is its branch number in fromJson's when, so reordering this list
   * means renumbering those branches and their mask bits.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("itemId", "seasonId", "episodeId",
      "seasonNumber", "episodeNumber", "mode", "nextEpisodeDetails", "cty")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "contentId")

  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "seasonNumber")

  private val nullableModeAdapter: JsonAdapter<Mode?> = moshi.adapter(Mode::class.java, emptySet(),
      "mode")

  private val nullableBookmarksPutRecordAdapter: JsonAdapter<BookmarksPutRecord?> =
      moshi.adapter(BookmarksPutRecord::class.java, emptySet(), "nextEpisodeDetails")

  /**
   * Set by the first fromJson call that needs defaults and reused by later calls; the volatile
   * write makes it visible to other threads, and a race only repeats the lookup.
   */
  @Volatile
  private var constructorRef: Constructor<EpisodeBookmarkRecord>? = null

  public override fun toString(): String = buildString(43) {
      append("GeneratedJsonAdapter(").append("EpisodeBookmarkRecord").append(')')
  }


  public override fun fromJson(reader: JsonReader): EpisodeBookmarkRecord? {
    // Starts with all 32 bits set; reading field i clears bit i, so bits 0 to 7 end set exactly
    // for the fields absent from the JSON.
    var mask0 = -1
    var contentId: String? = null
    var seasonId: String? = null
    var episodeId: String? = null
    var seasonNumber: Int? = null
    var episodeNumber: Int? = null
    var mode: Mode? = null
    var nextEpisodeDetails: BookmarksPutRecord? = null
    var contentType: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // A result of -1 means the name is not in options; a name that appears twice keeps its last
      // value.
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          contentId = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 0).inv()
        }
        1 -> {
          seasonId = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 1).inv()
        }
        2 -> {
          episodeId = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 2).inv()
        }
        3 -> {
          seasonNumber = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 3).inv()
        }
        4 -> {
          episodeNumber = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 4).inv()
        }
        5 -> {
          mode = nullableModeAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 5).inv()
        }
        6 -> {
          nextEpisodeDetails = nullableBookmarksPutRecordAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 6).inv()
        }
        7 -> {
          contentType = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 7).inv()
        }
      }
    }
    reader.endObject()
    // Equal only when all eight low bits are cleared, so every field was present, even with an
    // explicit null, and no default is needed.
    if (mask0 == 0xffffff00.toInt()) {
      return EpisodeBookmarkRecord(
        contentId,
        seasonId,
        episodeId,
        seasonNumber,
        episodeNumber,
        mode,
        nextEpisodeDetails,
        contentType
      )
    } else {
      // The extra Int and DefaultConstructorMarker parameters follow Kotlin's default-argument
      // convention: each set bit in the Int makes the constructor use that parameter's declared
      // default instead of the passed value. If only mode is missing, mask0 is 0xffffff20, so mode
      // gets its default and the other seven take the parsed values.
      val localConstructor = constructorRef ?: EpisodeBookmarkRecord::class.java.getDeclaredConstructor(String::class.java, String::class.java, String::class.java, Int::class.javaObjectType, Int::class.javaObjectType, Mode::class.java, BookmarksPutRecord::class.java, String::class.java, Int::class.javaPrimitiveType, DefaultConstructorMarker::class.java).also {
              constructorRef = it
          }
      return localConstructor.newInstance(
          /* p0 */contentId,
          /* p1 */seasonId,
          /* p2 */episodeId,
          /* p3 */seasonNumber,
          /* p4 */episodeNumber,
          /* p5 */mode,
          /* p6 */nextEpisodeDetails,
          /* p7 */contentType,
          /* p8 */mask0,
          /* p9 */null
      )
    }
  }

  public override fun toJson(writer: JsonWriter, value_: EpisodeBookmarkRecord?) {
    // A null record is rejected rather than written as JSON null; callers must wrap the adapter
    // with nullSafe to allow it.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }

    writer.beginObject()
    // contentId goes out under the name itemId, matching index 0 of options.
    writer.name("itemId")
    nullableStringAdapter.toJson(writer, value_.contentId)

    writer.name("seasonId")
    nullableStringAdapter.toJson(writer, value_.seasonId)

    writer.name("episodeId")
    nullableStringAdapter.toJson(writer, value_.episodeId)

    writer.name("seasonNumber")
    nullableIntAdapter.toJson(writer, value_.seasonNumber)

    writer.name("episodeNumber")
    nullableIntAdapter.toJson(writer, value_.episodeNumber)

    writer.name("mode")
    nullableModeAdapter.toJson(writer, value_.mode)

    writer.name("nextEpisodeDetails")
    nullableBookmarksPutRecordAdapter.toJson(writer, value_.nextEpisodeDetails)

    // contentType is written as cty, matching index 7 of options.
    writer.name("cty")
    nullableStringAdapter.toJson(writer, value_.contentType)
    
    writer.endObject()
  }
}

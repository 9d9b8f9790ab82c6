/*
 * Reads and writes BookmarksRecord JSON by matching key indices, handing each value to a Moshi
 * adapter for its type. fromJson records in a bitmask which optional keys appeared. If all of them
 * appeared it calls the primary constructor; otherwise it calls Kotlin's synthetic defaults
 * constructor through cached reflection, so absent fields get their declared defaults. toJson
 * always emits all nine keys in a fixed order.
 */
package com.ixletor.vstb7.bookmarks.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import java.lang.reflect.Constructor
import com.squareup.moshi.internal.Util

/**
 * [JsonAdapter] for [BookmarksRecord].
 */
internal class BookmarksRecordJsonAdapter(moshi: Moshi) : JsonAdapter<BookmarksRecord>() {

    /**
     * The index order here must match the when branches in fromJson, since selectName returns the
     * position of the matched key, or -1 when no key matches.
     */
    private val options = JsonReader.Options.of(
        "itemId", "offset", "ut", "seasonId",
        "episodeId", "musicId", "snum", "epnum", "cty"
    )

    private val stringAdapter = moshi.adapter<String>(String::class.java, emptySet(), "contentId")

    private val longAdapter = moshi.adapter<Long>(Long::class.java, emptySet(), "offset")

    private val nullableStringAdapter = moshi.adapter<String?>(String::class.java, emptySet(), "seasonId")

    private val nullableIntAdapter = moshi.adapter<Int?>(Int::class.javaObjectType, emptySet(), "seasonNumber")

    /**
     * Reflective handle to the defaults constructor, looked up on first need; concurrent first
     * calls may each look it up, and whichever write lands last is kept.
     */
    @Volatile
    private var constructorRef: Constructor<BookmarksRecord>? = null

    override fun fromJson(reader: JsonReader): BookmarksRecord {
        reader.beginObject()
        var contentId: String? = null
        // Zero is only a placeholder: if the key is absent its mask bit stays set, and the
        // constructor substitutes the declared default of -1 instead.
        var offset: Long? = 0
        var timestamp: Long? = 0
        var seasonId: String? = null
        var episodeId: String? = null
        var musicId: String? = null
        var seasonNumber: Int? = null
        var episodeNumber: Int? = null
        var contentType: String? = null
        // Bit n stands for constructor parameter n, and each optional key found clears its bit;
        // bit 0 for contentId is never cleared because that parameter has no default.
        var mask0 = -1
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    contentId = stringAdapter.fromJson(reader)
                    if (contentId == null) {
                        // An explicit null for itemId fails here, while an absent itemId fails
                        // later when the object is built.
                        throw Util.unexpectedNull("contentId", "itemId", reader)
                    }
                }
                1 -> {
                    offset = longAdapter.fromJson(reader)
                    if (offset == null) {
                        // A JSON null is rejected rather than mapped to the default, because the
                        // property is a non-null Long.
                        throw Util.unexpectedNull("offset", "offset", reader)
                    } else {
                        mask0 = mask0 and 0x2.inv()
                    }
                }
                2 -> {
                    timestamp = longAdapter.fromJson(reader)
                    if (timestamp == null) {
                        throw Util.unexpectedNull("timestamp", "ut", reader)
                    } else {
                        mask0 = mask0 and 0x4.inv()
                    }
                }
                3 -> {
                    seasonId = nullableStringAdapter.fromJson(reader)
                    // Nullable fields clear their bit even when the JSON value is null, so an
                    // explicit null is kept as given.
                    mask0 = mask0 and 0x8.inv()
                }
                4 -> {
                    episodeId = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x10.inv()
                }
                5 -> {
                    musicId = nullableStringAdapter.fromJson(reader)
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
                    // Unknown name, skip.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // -511 is -1 with bits 1 through 8 cleared, meaning all eight defaultable keys appeared
        // and no defaults are needed. For example, an object with only itemId and offset leaves
        // mask0 at -3 and takes the reflective path.
        return if (mask0 == -511) {
            if (contentId == null) {
                throw Util.missingProperty("contentId", "itemId", reader)
            }
            BookmarksRecord(
                contentId, offset!!, timestamp!!, seasonId, episodeId, musicId,
                seasonNumber, episodeNumber, contentType
            )
        } else {
            // The parameter list is the primary constructor's followed by the int mask and the
            // marker type that together identify the synthetic defaults constructor.
            val constructor = this.constructorRef ?: BookmarksRecord::class.java
                .getDeclaredConstructor(
                    String::class.java, Long::class.javaPrimitiveType, Long::class.javaPrimitiveType,
                    String::class.java, String::class.java, String::class.java, Int::class.javaObjectType,
                    Int::class.javaObjectType, String::class.java, Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER
                )
                .also { this.constructorRef = it }
            val instance = constructor.newInstance(
                if (contentId == null) {
                    throw Util.missingProperty("contentId", "itemId", reader)
                } else {
                    contentId
                },
                offset,
                timestamp,
                seasonId,
                episodeId,
                musicId,
                seasonNumber,
                episodeNumber,
                contentType,
                mask0,
                null
            )
            instance
        }
    }

    override fun toJson(writer: JsonWriter, value: BookmarksRecord?) {
        // Null records must be handled by a nullSafe wrapper, because this adapter writes only
        // non-null values.
        if (value == null) throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")

        // Sentinel defaults such as -1 are written as ordinary values, so a round trip keeps them.
        writer.beginObject()
        writer.name("itemId")
        stringAdapter.toJson(writer, value.contentId)
        writer.name("offset")
        longAdapter.toJson(writer, value.offset)
        writer.name("ut")
        longAdapter.toJson(writer, value.timestamp)
        writer.name("seasonId")
        nullableStringAdapter.toJson(writer, value.seasonId)
        writer.name("episodeId")
        nullableStringAdapter.toJson(writer, value.episodeId)
        writer.name("musicId")
        nullableStringAdapter.toJson(writer, value.musicId)
        writer.name("snum")
        nullableIntAdapter.toJson(writer, value.seasonNumber)
        writer.name("epnum")
        nullableIntAdapter.toJson(writer, value.episodeNumber)
        writer.name("cty")
        nullableStringAdapter.toJson(writer, value.contentType)
        writer.endObject()
    }

    override fun toString(): String {
        return buildString(37) {
            append("GeneratedJsonAdapter(")
            append("BookmarksRecord")
            append(')')
        }
    }
}

/*
 * Converts between JSON objects and APSContent, which has two constructor parameters with
 * defaults: len and customExtensions. While reading, fromJson clears one bit in mask0 for each of
 * those keys it sees. If both were seen, it calls the normal constructor. Otherwise it calls
 * Kotlin's synthetic default-argument constructor, found by reflection and cached in
 * constructorRef, and passes the mask so the missing parameters receive their declared defaults.
 * toJson always writes all seven keys.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.lang.reflect.Constructor
import com.squareup.moshi.internal.Util

/**
 * {@code JsonAdapter} for {@link APSContent}.
 */
class APSContentJsonAdapter(moshi: Moshi) : JsonAdapter<APSContent>() {

    /**
     * The index of each name is what selectName returns. Branch 4 ("len") and branch 6
     * ("customExtensions") carry the mask bits, so reordering this table breaks the bit mapping.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "id",
        "contentrating",
        "genre",
        "channel",
        "len",
        "language",
        "customExtensions"
    )

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(
        String::class.java,
        emptySet(),
        "id"
    )

    /**
     * The declared value type is nullable, so a JSON null under customExtensions is accepted
     * instead of throwing.
     */
    private val nullableMapOfStringAnyAdapter: JsonAdapter<Map<String, Any>?> = moshi.adapter<Map<String, Any>?>(
        Types.newParameterizedType(
            MutableMap::class.java,
            String::class.java,
            Any::class.java
        ),
        emptySet(),
        "customExtensions"
    )

    @Volatile
    private var constructorRef: Constructor<APSContent>? = null

    /**
     * Bit n of mask0 stands for constructor parameter n, and starting at -1 sets every bit. Only
     * bit 4 (value 16, len) and bit 6 (value 64, customExtensions) are ever cleared here.
     */
    override fun fromJson(reader: JsonReader): APSContent {
        var id: String? = null
        var rating: String? = null
        var genre: String? = null
        var channel: String? = null
        var length: String? = null
        var language: String? = null
        var customExtensions: Map<String, Any>? = null
        var mask0 = -1

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                0 -> {
                    id = this.stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "id",
                        "id",
                        reader
                    )
                }
                1 -> {
                    rating = this.stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "rating",
                        "contentrating",
                        reader
                    )
                }
                2 -> {
                    genre = this.stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "genre",
                        "genre",
                        reader
                    )
                }
                3 -> {
                    channel = this.stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "channel",
                        "channel",
                        reader
                    )
                }
                4 -> {
                    length = this.stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "length",
                        "len",
                        reader
                    )
                    // The bit is cleared only after a non-null string has been stored. That is why
                    // length!! further down cannot fail.
                    mask0 = mask0 and 16.inv()
                }
                5 -> {
                    language = this.stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "language",
                        "language",
                        reader
                    )
                }
                6 -> {
                    customExtensions = this.nullableMapOfStringAnyAdapter.fromJson(reader)
                    // The bit is cleared even when the value read is null, because an explicit
                    // null is treated as given, not defaulted.
                    mask0 = mask0 and 64.inv()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // -81 means both optional fields ("len" and "customExtensions") were read.
        return if (mask0 == -81) {
            // Required keys are checked in argument order, so only the first missing one is
            // reported.
            APSContent(
                id = id ?: throw Util.missingProperty("id", "id", reader),
                rating = rating ?: throw Util.missingProperty("rating", "contentrating", reader),
                genre = genre ?: throw Util.missingProperty("genre", "genre", reader),
                channel = channel ?: throw Util.missingProperty("channel", "channel", reader),
                length = length!!,
                language = language ?: throw Util.missingProperty(
                    "language",
                    "language",
                    reader
                ),
                customExtensions = customExtensions
            )
        } else {
            // The signature is the seven parameter types, then the Int mask, then Moshi's marker
            // type for Kotlin's synthetic default-argument constructor.
            val localConstructor: Constructor<APSContent> = this.constructorRef
                ?: APSContent::class.java.getDeclaredConstructor(
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    Map::class.java,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER
                ).also { this.constructorRef = it }
            // Example: a JSON object without "len" but with "customExtensions" leaves mask0 = -1 &
            // ~64 = -65. Bit 4 is still set, so length is passed as null and the constructor puts
            // the default "" in its place. The final null fills the marker parameter.
            localConstructor.newInstance(
                id ?: throw Util.missingProperty("id", "id", reader),
                rating ?: throw Util.missingProperty(
                    "rating",
                    "contentrating",
                    reader
                ),
                genre ?: throw Util.missingProperty("genre", "genre", reader),
                channel ?: throw Util.missingProperty("channel", "channel", reader),
                length,
                language ?: throw Util.missingProperty("language", "language", reader),
                customExtensions,
                mask0,
                null
            )
        }
    }

    /**
     * A null value is rejected. Absent optional values have already been replaced by their
     * defaults during construction, so "len" is always written as a string.
     */
    override fun toJson(writer: JsonWriter, value_: APSContent?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        this.stringAdapter.toJson(writer, value_.id)
        writer.name("contentrating")
        this.stringAdapter.toJson(writer, value_.rating)
        writer.name("genre")
        this.stringAdapter.toJson(writer, value_.genre)
        writer.name("channel")
        this.stringAdapter.toJson(writer, value_.channel)
        writer.name("len")
        this.stringAdapter.toJson(writer, value_.length)
        writer.name("language")
        this.stringAdapter.toJson(writer, value_.language)
        writer.name("customExtensions")
        // customExtensions may be null here. The nullable delegate passes that null on to the
        // writer.
        this.nullableMapOfStringAnyAdapter.toJson(writer, value_.customExtensions)
        writer.endObject()
    }

    /**
     * Produces "GeneratedJsonAdapter(APSContent)". The 32 only sets the builder's starting
     * capacity.
     */
    override fun toString(): String {
        return StringBuilder(32)
            .append("GeneratedJsonAdapter(")
            .append("APSContent")
            .append(')').toString()
    }
}

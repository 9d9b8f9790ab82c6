/*
 * Converts APSVideoImpression objects to and from JSON with the keys id, video and
 * customExtensions, delegating each value to a Moshi adapter resolved once at construction.
 * fromJson fills locals key by key, tracks in a bit mask which defaultable fields were present,
 * and requires video to be present and non-null. When both id and customExtensions appeared it
 * calls the constructor directly. Otherwise it builds through the cached reflective defaults
 * constructor so that missing fields get their declared defaults.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

import java.lang.reflect.Constructor

import com.squareup.moshi.internal.Util

internal class APSVideoImpressionJsonAdapter(
    moshi: Moshi
) : JsonAdapter<APSVideoImpression>() {

    @Volatile
    private var constructorRef: Constructor<APSVideoImpression>? = null

    private val options: JsonReader.Options =
        JsonReader.Options.of("id", "video", "customExtensions")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "id")

    private val aPSVideoAdapter: JsonAdapter<APSVideo> =
        moshi.adapter(APSVideo::class.java, emptySet(), "video")

    private val nullableMapOfStringAnyAdapter: JsonAdapter<Map<String, Any>?> = moshi.adapter(
        Types.newParameterizedType(
            Map::class.java,
            String::class.java,
            Any::class.java
        ), emptySet(), "customExtensions"
    )

    override fun fromJson(reader: JsonReader): APSVideoImpression {
        var id: String? = null
        var video: APSVideo? = null
        var customExtensions: Map<String, Any>? = null
        // Bit 0 tracks id and bit 2 tracks customExtensions; no bit is cleared for video, which
        // has no default. An explicit JSON null for id still clears bit 0, so it counts as
        // present.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    id = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000001.inv()
                }
                1 -> {
                    // A JSON null for video fails at once with unexpectedNull, while an absent
                    // video key fails later with missingProperty.
                    video =
                        aPSVideoAdapter.fromJson(reader) ?: throw Util.unexpectedNull("video", "video", reader)
                    // Non-null value.
                }
                2 -> {
                    customExtensions = nullableMapOfStringAnyAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000004.inv()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // 0xFFFFFFFA is -1 with bits 0 and 2 cleared, so the direct call happens only when both id
        // and customExtensions were read; a body holding only video leaves mask0 at -1.
        if (mask0 == 0xFFFFFFFA.toInt()) {
            @Suppress("UNCHECKED_CAST")
            return APSVideoImpression(
                id = id,
                video = video ?: throw Util.missingProperty("video", "video", reader),
                customExtensions = customExtensions
            )
        } else {
            @Suppress("UNCHECKED_CAST") // Properties have default values on constructor.
            val localConstructorRef: Constructor<APSVideoImpression>? =
                this.constructorRef ?:
                APSVideoImpression::class.java.getDeclaredConstructor(
                    String::class.java,
                    APSVideo::class.java,
                    Map::class.java,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER
                )
                    .also { this.constructorRef = it }
            // The mask is passed as the int argument and the DefaultConstructorMarker slot as
            // null; the presence check for video still runs before the call.
            val result: APSVideoImpression = localConstructorRef!!.newInstance(
                id,
                video ?: throw Util.missingProperty("video", "video", reader),
                customExtensions,
                mask0, /* DefaultConstructorMarker */ null
            )
            return result
        }
    }

    override fun toJson(writer: JsonWriter, value: APSVideoImpression?) {
        if (value == null) {
            throw NullPointerException(
                "value_ was null! Wrap in .nullSafe() to write nullable values."
            )
        }
        writer.beginObject()
        writer.name("id")
        nullableStringAdapter.toJson(writer, value.id)
        writer.name("video")
        aPSVideoAdapter.toJson(writer, value.video)
        writer.name("customExtensions")
        nullableMapOfStringAnyAdapter.toJson(writer, value.customExtensions)
        writer.endObject()
    }

    override fun toString(): String {
        // Capacity 40 is the exact length: 21 characters of prefix, 18 of the class name and the
        // closing parenthesis.
        return buildString(40) {
            append("GeneratedJsonAdapter(").append("APSVideoImpression").append(')')
        }
    }
}

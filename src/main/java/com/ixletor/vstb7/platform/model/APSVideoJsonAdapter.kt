/*
 * Converts APSVideo objects to and from JSON, mapping the short keys w, h and ext to width, height
 * and videoExtension, plus customExtensions. Nested ext objects are handed to the Moshi adapter
 * for APSVideoExtension, so reading and writing recurse through that adapter. fromJson requires w,
 * h and ext to be present and non-null, and tracks only customExtensions in its bit mask. When
 * that key is absent, the object is built through the cached reflective defaults constructor
 * instead of the direct call.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

import java.lang.reflect.Constructor

import com.squareup.moshi.internal.Util

internal class APSVideoJsonAdapter(
    moshi: Moshi
) : JsonAdapter<APSVideo>() {

    @Volatile
    private var constructorRef: Constructor<APSVideo>? = null

    private val options: JsonReader.Options =
        JsonReader.Options.of("w", "h", "ext", "customExtensions")

    /**
     * A single Int adapter serves both w and h.
     */
    private val intAdapter: JsonAdapter<Int> =
        moshi.adapter(Int::class.java, emptySet(), "width")

    private val aPSVideoExtensionAdapter: JsonAdapter<APSVideoExtension> =
        moshi.adapter(APSVideoExtension::class.java, emptySet(), "videoExtension")

    private val nullableMapOfStringAnyAdapter: JsonAdapter<Map<String, Any>?> = moshi.adapter(
        Types.newParameterizedType(
            Map::class.java,
            String::class.java,
            Any::class.java
        ), emptySet(), "customExtensions"
    )

    override fun fromJson(reader: JsonReader): APSVideo {
        var width: Int? = null
        var height: Int? = null
        var videoExtension: APSVideoExtension? = null
        var customExtensions: Map<String, Any>? = null
        // Only bit 3 is ever cleared, when customExtensions is read; width, height and
        // videoExtension get no bits and are instead checked for presence after the loop.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    width = intAdapter.fromJson(reader)
                    // A JSON null for w throws unexpectedNull at once, while an absent w throws
                    // missingProperty after endObject.
                    if (width == null) {
                        throw Util.unexpectedNull("width", "w", reader)
                    }
                }
                1 -> {
                    height = intAdapter.fromJson(reader)
                    if (height == null) {
                        throw Util.unexpectedNull("height", "h", reader)
                    }
                }
                2 -> {
                    videoExtension =
                        aPSVideoExtensionAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                            "videoExtension",
                            "ext",
                            reader
                        )
                    // Non-null value.
                }
                3 -> {
                    customExtensions = nullableMapOfStringAnyAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000008.inv()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // 0xFFFFFFF7 is -1 with bit 3 cleared. For example, an object with only w, h and ext
        // leaves mask0 at -1 and goes to the reflective branch, while adding customExtensions
        // takes this direct call.
        if (mask0 == 0xFFFFFFF7.toInt()) {
            @Suppress("UNCHECKED_CAST")
            val nonnullWidth = width ?: throw Util.missingProperty("width", "w", reader)

            @Suppress("UNCHECKED_CAST")
            val nonnullHeight = height ?: throw Util.missingProperty("height", "h", reader)

            @Suppress("UNCHECKED_CAST")
            return APSVideo(
                width = nonnullWidth,
                height = nonnullHeight,
                videoExtension = videoExtension
                    ?: throw Util.missingProperty("videoExtension", "ext", reader),
                customExtensions = customExtensions
            )
        } else {
            // The parameter list must match the synthetic constructor: the three fields,
            // customExtensions as java.util.Map (MutableMap::class.java resolves to that same
            // class), the mask int and the marker; Integer.TYPE is the primitive int.
            @Suppress("UNCHECKED_CAST") // Properties have default values on constructor.
            val localConstructorRef: Constructor<APSVideo>? =
                this.constructorRef ?:
                APSVideo::class.java.getDeclaredConstructor(
                    Integer.TYPE,
                    Integer.TYPE,
                    APSVideoExtension::class.java,
                    MutableMap::class.java,
                    Integer.TYPE,
                    Util.DEFAULT_CONSTRUCTOR_MARKER
                )
                    .also { this.constructorRef = it }
            // The presence checks run again here, so an absent w, h or ext throws missingProperty
            // on either branch.
            val result: APSVideo = localConstructorRef!!.newInstance(
                width ?: throw Util.missingProperty("width", "w", reader),
                height ?: throw Util.missingProperty("height", "h", reader),
                videoExtension
                    ?: throw Util.missingProperty("videoExtension", "ext", reader),
                customExtensions,
                mask0, /* DefaultConstructorMarker */ null
            )
            return result
        }
    }

    override fun toJson(writer: JsonWriter, value: APSVideo?) {
        if (value == null) {
            throw NullPointerException(
                "value_ was null! Wrap in .nullSafe() to write nullable values."
            )
        }
        writer.beginObject()
        writer.name("w")
        intAdapter.toJson(writer, value.width)
        writer.name("h")
        intAdapter.toJson(writer, value.height)
        writer.name("ext")
        aPSVideoExtensionAdapter.toJson(writer, value.videoExtension)
        writer.name("customExtensions")
        nullableMapOfStringAnyAdapter.toJson(writer, value.customExtensions)
        writer.endObject()
    }

    override fun toString(): String {
        // Capacity 30 is exact: 21 prefix characters, 8 for APSVideo and the closing parenthesis.
        return buildString(30) {
            append("GeneratedJsonAdapter(").append("APSVideo").append(')')
        }
    }
}

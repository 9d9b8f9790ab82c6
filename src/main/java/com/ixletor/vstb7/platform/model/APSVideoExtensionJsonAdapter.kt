/*
 * Converts APSVideoExtension objects to and from JSON objects with the keys slotId and
 * customExtensions, using Moshi adapters built once in the constructor for each field type.
 * Reading walks the object key by key and records in a bit mask whether customExtensions appeared.
 * It then either calls the constructor directly or, when customExtensions was absent, calls the
 * reflective defaults constructor, which it caches in a volatile field. Writing emits both keys in
 * a fixed order.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

import java.lang.reflect.Constructor

import com.squareup.moshi.internal.Util

internal class APSVideoExtensionJsonAdapter(
    moshi: Moshi
) : JsonAdapter<APSVideoExtension>() {

    /**
     * Cached lookup of the reflective defaults constructor; each lookup yields the same
     * constructor, so a race between threads only repeats the lookup.
     */
    @Volatile
    private var constructorRef: Constructor<APSVideoExtension>? = null

    /**
     * Index order matters: selectName returns 0 for slotId and 1 for customExtensions, matching
     * the branches in fromJson, and -1 for any other key.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("slotId", "customExtensions")

    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "slotID")

    private val nullableMapOfStringAnyAdapter: JsonAdapter<Map<String, Any>?> = moshi.adapter(
        Types.newParameterizedType(
            Map::class.java,
            String::class.java,
            Any::class.java
        ), emptySet(), "customExtensions"
    )

    override fun fromJson(reader: JsonReader): APSVideoExtension {
        var slotId: String? = null
        var customExtensions: Map<String, Any>? = null
        // All bits start set; bit 1 is cleared once customExtensions is read, even when its value
        // is JSON null. A bit that is still set tells the defaults constructor to use that
        // parameter's default.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    slotId = stringAdapter.fromJson(reader)
                    if (slotId == null) {
                        throw Util.unexpectedNull("slotID", "slotId", reader)
                    }
                }
                1 -> {
                    customExtensions = nullableMapOfStringAnyAdapter.fromJson(reader)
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
        // Only bit 1 is ever cleared, so this matches exactly when customExtensions appeared; for
        // example {"slotId":"a"} leaves mask0 at -1 and takes the reflective branch.
        if (mask0 == 0xFFFFFFFD.toInt()) {
            val nonnullSlotId = slotId ?: throw Util.missingProperty("slotID", "slotId", reader)
            return APSVideoExtension(
                slotID = nonnullSlotId,
                customExtensions = customExtensions
            )
        } else {
            val localConstructorRef: Constructor<APSVideoExtension>? =
                this.constructorRef ?:
                APSVideoExtension::class.java.getDeclaredConstructor(
                    String::class.java,
                    Map::class.java,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER
                )
                    .also { this.constructorRef = it }
            val result: APSVideoExtension = localConstructorRef!!.newInstance(
                slotId ?: throw Util.missingProperty("slotID", "slotId", reader), customExtensions,
                mask0, /* DefaultConstructorMarker */ null
            )
            return result
        }
    }

    override fun toJson(writer: JsonWriter, value: APSVideoExtension?) {
        if (value == null) {
            throw NullPointerException(
                "value_ was null! Wrap in .nullSafe() to write nullable values."
            )
        }
        writer.beginObject()
        writer.name("slotId")
        stringAdapter.toJson(writer, value.slotID)
        writer.name("customExtensions")
        nullableMapOfStringAnyAdapter.toJson(writer, value.customExtensions)
        writer.endObject()
    }

    override fun toString(): String {
        return buildString(39) {
            append("GeneratedJsonAdapter(").append("APSVideoExtension").append(')')
        }
    }
}

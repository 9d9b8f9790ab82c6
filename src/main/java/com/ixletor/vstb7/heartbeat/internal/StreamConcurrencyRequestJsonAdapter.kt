/*
 * Converts StreamConcurrencyRequest to and from JSON with Moshi, mapping the wire names deviceId,
 * itemId, cty and prid onto deviceId, contentId, catalogType and primaryContentId. Reading
 * collects the values while a bit mask records which optional fields appeared. It then builds the
 * object with the plain constructor, or with a cached reflective constructor that applies the
 * class defaults to absent fields.
 */
package com.ixletor.vstb7.heartbeat.internal

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class StreamConcurrencyRequestJsonAdapter(
    moshi: Moshi
) : JsonAdapter<StreamConcurrencyRequest>() {
    /**
     * The index order here is what the when branches in fromJson match on: 0 is deviceId, 1
     * itemId, 2 cty and 3 prid.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "deviceId",
        "itemId",
        "cty",
        "prid")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "deviceId")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(),
        "contentId")

    @Volatile
    private var constructorRef: Constructor<StreamConcurrencyRequest>? = null

    override fun toString(): String = "GeneratedJsonAdapter(${"StreamConcurrencyRequest"})"

    override fun fromJson(reader: JsonReader): StreamConcurrencyRequest {
        var deviceId: String? = null
        var contentId: String? = null
        var catalogType: String? = null
        var primaryContentId: String? = null
        // Starts with every bit set. Reading itemId, cty and prid clears bits 1, 2 and 3; bit 0,
        // for deviceId, is never touched.
        var mask1 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    deviceId = stringAdapter.fromJson(reader)
                    // A JSON null for deviceId fails here at once, not at the missing-property
                    // check after the loop.
                    if (deviceId == null) {
                        throw Util.unexpectedNull("deviceId", "deviceId", reader)
                    }
                }
                1 -> {
                    contentId = nullableStringAdapter.fromJson(reader)
                    // The bit is cleared even when the value is an explicit null, so that null
                    // replaces the constructor default.
                    mask1 = mask1 and 0x00000002.inv()
                }
                2 -> {
                    catalogType = nullableStringAdapter.fromJson(reader)
                    mask1 = mask1 and 0x00000004.inv()
                }
                3 -> {
                    primaryContentId = nullableStringAdapter.fromJson(reader)
                    mask1 = mask1 and 0x00000008.inv()
                }
            }
        }
        reader.endObject()
        // This equals 0xfffffff1 only when all three optional fields were read. With only itemId
        // read, the mask is 0xfffffffd and the reflective path runs.
        if (mask1 == 0xfffffff1.toInt()) {
            if (deviceId == null) {
                throw Util.missingProperty("deviceId", "deviceId", reader)
            }
            return StreamConcurrencyRequest(
                deviceId = deviceId,
                contentId = contentId,
                catalogType = catalogType,
                primaryContentId = primaryContentId
            )
        } else {
            val localConstructorRef = StreamConcurrencyRequest::class.java.let {
                // Concurrent first calls may each look up the constructor before the cache is set,
                // which only repeats the same lookup.
                constructorRef ?: it.getDeclaredConstructor(
                    String::class.java, String::class.java, String::class.java, String::class.java,
                    Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
                .also { constructorRef = it }
            }
            if (deviceId == null) {
                throw Util.missingProperty("deviceId", "deviceId", reader)
            }
            // Bits still set in the mask make the constructor use defaults for those parameters;
            // the trailing null fills the marker slot.
            return localConstructorRef.newInstance(
                deviceId,
                contentId,
                catalogType,
                primaryContentId,
                mask1,
                null)
        }
    }

    override fun toJson(writer: JsonWriter, value: StreamConcurrencyRequest?) {
        // A null value is rejected here, so callers must wrap the adapter with nullSafe() to write
        // nulls.
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("deviceId")
        stringAdapter.toJson(writer, value.deviceId)
        writer.name("itemId")
        nullableStringAdapter.toJson(writer, value.contentId)
        writer.name("cty")
        nullableStringAdapter.toJson(writer, value.catalogType)
        writer.name("prid")
        nullableStringAdapter.toJson(writer, value.primaryContentId)
        writer.endObject()
    }
}

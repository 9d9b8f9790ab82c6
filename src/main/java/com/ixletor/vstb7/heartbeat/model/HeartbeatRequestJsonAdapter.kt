/*
 * Converts HeartbeatRequest to and from a JSON object whose keys are deviceId, itemId, offset, cty
 * and prid. Reading collects each key's value into locals and tracks in a bit mask which of the
 * three optional keys appeared. It then builds the object either through the plain constructor or
 * through a cached reflective constructor that fills in defaults. Writing emits all five keys in a
 * fixed order, and reading requires deviceId and itemId to be present and non-null.
 */
package com.ixletor.vstb7.heartbeat.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class HeartbeatRequestJsonAdapter(
    moshi: Moshi
) : JsonAdapter<HeartbeatRequest>() {
    /**
     * The position of each name here is the index selectName returns, so the when branches in
     * fromJson depend on this order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("deviceId",
            "itemId", "offset", "cty", "prid")

    /**
     * Shared by deviceId and itemId; fromJson checks its result for null by hand.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "deviceId")

    private val nullableLongAdapter: JsonAdapter<Long?> =
            moshi.adapter(Long::class.javaObjectType, emptySet(), "offsetMs")

    private val nullableStringAdapter: JsonAdapter<String?> =
            moshi.adapter(String::class.java, emptySet(), "catalogType")

    /**
     * Filled on the first read that needs default values and reused after that; Volatile makes a
     * stored reference visible to other threads.
     */
    @Volatile
    private var constructorRef: Constructor<HeartbeatRequest>? = null

    override fun toString(): String = StringBuilder(38).append("GeneratedJsonAdapter(")
            .append("HeartbeatRequest").append(')').toString()

    override fun fromJson(reader: JsonReader): HeartbeatRequest {
        var deviceId: String? = null
        var itemId: String? = null
        var offsetMs: Long? = null
        var catalogType: String? = null
        var primaryContentId: String? = null
        // Starts with every bit set. Bits 0x4, 0x8 and 0x10 stand for offsetMs, catalogType and
        // primaryContentId and are cleared when their key is read, so the bits left set mark
        // parameters that should take their default.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                0 -> {
                    deviceId = this.stringAdapter.fromJson(reader)
                    // An explicit JSON null is rejected here, while an absent key is only caught
                    // after endObject.
                    if (deviceId == null) {
                        throw Util.unexpectedNull("deviceId", "deviceId", reader)
                    }
                }
                1 -> {
                    itemId = this.stringAdapter.fromJson(reader)
                    if (itemId == null) {
                        throw Util.unexpectedNull("itemId", "itemId", reader)
                    }
                }
                2 -> {
                    offsetMs = this.nullableLongAdapter.fromJson(reader)
                    // The bit is cleared even when the value read is null, so a key present with
                    // null passes null instead of the default.
                    mask0 = mask0 and 0x4.inv()
                }
                3 -> {
                    catalogType = this.nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x8.inv()
                }
                4 -> {
                    primaryContentId = this.nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x10.inv()
                }
                -1 -> {
                    // Unknown keys are skipped together with their values.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // -29 is the inverse of 0x1C, so this branch runs only when offset, cty and prid all
        // appeared. For example, with prid missing, mask0 is -1 and not 0x4 and not 0x8, which is
        // -13, and the else branch runs.
        if (mask0 == -29) {
            if (deviceId == null) {
                throw Util.missingProperty("deviceId", "deviceId", reader)
            }
            if (itemId == null) {
                throw Util.missingProperty("itemId", "itemId", reader)
            }
            return HeartbeatRequest(
                deviceId,
                itemId,
                offsetMs,
                catalogType,
                primaryContentId
            )
        } else {
            // The lookup targets the constructor that takes the five values, an int mask and a
            // marker; set mask bits tell it which parameters get their declared default.
            @Suppress("UNCHECKED_CAST")
            val localConstructor = this.constructorRef ?:
                (HeartbeatRequest::class.java.getDeclaredConstructor(String::class.java,
                String::class.java, java.lang.Long::class.java, String::class.java,
                String::class.java, Integer.TYPE, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                    this.constructorRef = it })
            // Seven slots: five property values, the mask and a null marker.
            val objectArray = arrayOfNulls<Any?>(7)
            // The required values are checked again because this path is also reached when they
            // were absent.
            if (deviceId == null) {
                throw Util.missingProperty("deviceId", "deviceId", reader)
            }
            objectArray[0] = deviceId
            if (itemId == null) {
                throw Util.missingProperty("itemId", "itemId", reader)
            }
            objectArray[1] = itemId
            objectArray[2] = offsetMs
            objectArray[3] = catalogType
            objectArray[4] = primaryContentId
            objectArray[5] = mask0
            objectArray[6] = null
            return localConstructor.newInstance(*objectArray)
        }
    }

    /**
     * Null values are refused; wrapping the adapter with nullSafe writes JSON null instead.
     */
    override fun toJson(writer: JsonWriter, value: HeartbeatRequest?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("deviceId")
        this.stringAdapter.toJson(writer, value.deviceId)
        writer.name("itemId")
        this.stringAdapter.toJson(writer, value.itemId)
        // These JSON key names differ from the property names and must match the names in options
        // for a written object to read back.
        writer.name("offset")
        this.nullableLongAdapter.toJson(writer, value.offsetMs)
        writer.name("cty")
        this.nullableStringAdapter.toJson(writer, value.catalogType)
        writer.name("prid")
        this.nullableStringAdapter.toJson(writer, value.primaryContentId)
        writer.endObject()
    }
}

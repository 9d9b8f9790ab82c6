/*
 * Reads and writes TrackingRequest as a JSON object with one optional key, "aws.nextToken".
 * fromJson records in a bitmask whether that key appeared. It calls the primary constructor when
 * the key was present and a cached reflective defaults constructor when it was absent.
 */
package com.ixletor.vstb7.player.ad.mediatailor.internal.ad.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class TrackingRequestJsonAdapter(
    moshi: Moshi
) : JsonAdapter<TrackingRequest>() {

    /**
     * The dotted name is matched as one literal key, not as a nested path.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("aws.nextToken")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "nextToken")

    /**
     * 37 = 21 chars of "GeneratedJsonAdapter(" + 15 of "TrackingRequest" + 1 for ')'.
     */
    override fun toString(): String = buildString(37) {
        append("GeneratedJsonAdapter(")
        append("TrackingRequest")
        append(')')
    }

    override fun fromJson(reader: JsonReader): TrackingRequest {
        var nextToken: String? = null
        // Bit 0 stays set until "aws.nextToken" is read. Any other key leaves the mask unchanged.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    nextToken = nullableStringAdapter.fromJson(reader)
                    // The bit is cleared even for an explicit null, so an explicit null counts as
                    // present.
                    mask0 = mask0 and 0x1.inv()
                }
                -1 -> {
                    // Unknown name, skip it!
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // 0xfffffffe is -1 with bit 0 cleared, which means the key was seen.
        return if (mask0 == 0xfffffffe.toInt()) {
            TrackingRequest(
                nextToken = nextToken
            )
        } else {
            // The defaults constructor takes the String, an Int mask and Moshi's marker type. It
            // is looked up once and cached in constructorRef.
            @Suppress("LocalVariableName") val localConstructor: Constructor<TrackingRequest> = this.constructorRef
                ?: TrackingRequest::class.java.getDeclaredConstructor(String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            // With the key absent, mask0 is -1, so bit 0 is set and nextToken takes its declared
            // default.
            localConstructor.newInstance(
                nextToken,
                mask0,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: TrackingRequest?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("aws.nextToken")
        nullableStringAdapter.toJson(writer, value_.nextToken)
        writer.endObject()
    }

    /**
     * Volatile so that a cached constructor is visible across threads. A concurrent first call may
     * just repeat the lookup.
     */
    @Volatile
    private var constructorRef: Constructor<TrackingRequest>? = null
}

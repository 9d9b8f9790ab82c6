/*
 * Reads and writes TrackingResponse as a JSON object with three optional keys. Strings go through
 * a shared nullable string adapter, and avails goes through an array adapter built from Avail's
 * own adapter. fromJson tracks in a bitmask which keys appeared. It then uses the primary
 * constructor when all three were seen and otherwise a cached reflective defaults constructor.
 */
package com.ixletor.vstb7.player.ad.mediatailor.internal.ad.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class TrackingResponseJsonAdapter(
    moshi: Moshi
) : JsonAdapter<TrackingResponse>() {

    /**
     * Index order drives fromJson's when: 0 is dashAvailabilityStartTime, 1 is nextToken and 2 is
     * avails.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("dashAvailabilityStartTime", "nextToken", "avails")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "dashAvailabilityStartTime")

    /**
     * Types.arrayOf builds the Array<Avail> type, so Moshi resolves the element adapter for Avail
     * and reads a JSON array into it.
     */
    private val nullableArrayOfAvailAdapter: JsonAdapter<Array<Avail>?> =
        moshi.adapter(Types.arrayOf(Avail::class.java), emptySet(), "avails")

    /**
     * 38 = 21 chars of "GeneratedJsonAdapter(" + 16 of "TrackingResponse" + 1 for ')'.
     */
    override fun toString(): String = buildString(38) {
        append("GeneratedJsonAdapter(")
        append("TrackingResponse")
        append(')')
    }

    override fun fromJson(reader: JsonReader): TrackingResponse {
        var dashAvailabilityStartTime: String? = null
        var nextToken: String? = null
        var avails: Array<Avail>? = null
        // Bits 0, 1 and 2 stand for the three keys in constructor order. Each is cleared when its
        // key is read, even if the value is an explicit null.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    dashAvailabilityStartTime = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x1.inv()
                }
                1 -> {
                    nextToken = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x2.inv()
                }
                2 -> {
                    avails = nullableArrayOfAvailAdapter.fromJson(reader)
                    mask0 = mask0 and 0x4.inv()
                }
                -1 -> {
                    // Unknown name, skip it!
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // 0xfffffff8 is -1 with the low three bits cleared, so all three keys were present.
        return if (mask0 == 0xfffffff8.toInt()) {
            TrackingResponse(
                dashAvailabilityStartTime = dashAvailabilityStartTime,
                nextToken = nextToken,
                avails = avails
            )
        } else {
            // The defaults constructor takes the two Strings, the Avail array, an Int mask and
            // Moshi's marker type. It is looked up once and reused through constructorRef.
            @Suppress("LocalVariableName") val localConstructor: Constructor<TrackingResponse> = this.constructorRef
                ?: TrackingResponse::class.java.getDeclaredConstructor(String::class.java, String::class.java, Array<Avail>::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            // Set bits pick declared defaults. For example, if only avails is missing, bits 0 and
            // 1 are cleared, mask0 is 0xfffffffc and bit 2 makes avails take its default.
            localConstructor.newInstance(
                dashAvailabilityStartTime,
                nextToken,
                avails,
                mask0,
                null
            )
        }
    }

    /**
     * Writes all three keys in a fixed order with the names fromJson reads. The avails array is
     * written element by element through the Avail adapter.
     */
    override fun toJson(writer: JsonWriter, value_: TrackingResponse?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("dashAvailabilityStartTime")
        nullableStringAdapter.toJson(writer, value_.dashAvailabilityStartTime)
        writer.name("nextToken")
        nullableStringAdapter.toJson(writer, value_.nextToken)
        writer.name("avails")
        nullableArrayOfAvailAdapter.toJson(writer, value_.avails)
        writer.endObject()
    }

    /**
     * Volatile so that a constructor cached on one thread is seen by others. A racing first call
     * may only repeat the lookup.
     */
    @Volatile
    private var constructorRef: Constructor<TrackingResponse>? = null
}

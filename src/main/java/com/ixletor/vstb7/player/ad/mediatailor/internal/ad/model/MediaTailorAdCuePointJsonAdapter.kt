/*
 * Parses and writes MediaTailorAdCuePoint as a JSON object through Moshi. Each known key is routed
 * to its own typed sub-adapter, and unknown keys are skipped. fromJson collects values in local
 * variables and records in a bitmask which optional keys appeared. It then calls either the
 * primary constructor or a reflectively found defaults constructor, which is cached in
 * constructorRef. Duration and start are required, and a missing or null value throws a Moshi data
 * exception.
 */
package com.ixletor.vstb7.player.ad.mediatailor.internal.ad.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class MediaTailorAdCuePointJsonAdapter(
    moshi: Moshi
) : JsonAdapter<MediaTailorAdCuePoint>() {

    /**
     * selectName returns the index of a name in this list, so the order here must match the when
     * branches 0–5 in fromJson. The JSON keys "duration" and "start" map to the properties
     * durationMs and startTimeOffsetMs.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("id", "duration", "start", "isSkippable", "skipOffsetMs", "companionAd")

    /**
     * The last argument only labels the property in Moshi's lookup error messages; it does not
     * rename the JSON key.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "id")

    /**
     * Shared by both duration and start, which are non-null doubles.
     */
    private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.java, emptySet(), "durationMs")

    private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
        moshi.adapter(Boolean::class.javaObjectType, emptySet(), "isSkippable")

    private val nullableDoubleAdapter: JsonAdapter<Double?> =
        moshi.adapter(Double::class.javaObjectType, emptySet(), "skipOffsetMs")

    private val nullableWebCompanionAdAdapter: JsonAdapter<WebCompanionAd?> =
        moshi.adapter(WebCompanionAd::class.java, emptySet(), "companionAd")

    /**
     * The capacity of 43 is the exact length: 21 chars of "GeneratedJsonAdapter(", 21 of the type
     * name and 1 for ')'.
     */
    override fun toString(): String = buildString(43) {
        append("GeneratedJsonAdapter(")
        append("MediaTailorAdCuePoint")
        append(')')
    }

    override fun fromJson(reader: JsonReader): MediaTailorAdCuePoint {
        var id: String? = null
        var durationMs: Double? = null
        var startTimeOffsetMs: Double? = null
        var isSkippable: Boolean? = null
        var skipOffsetMs: Double? = null
        var companionAd: WebCompanionAd? = null
        // mask0 starts with every bit set. Each optional key that is read clears the bit at its
        // constructor position: 0 id, 3 isSkippable, 4 skipOffsetMs, 5 companionAd. Bits 1 and 2
        // are never cleared because duration and start are required.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    id = nullableStringAdapter.fromJson(reader)
                    // The bit is cleared even when the JSON value is an explicit null, so an
                    // explicit null replaces the property's default.
                    mask0 = mask0 and 0x1.inv()
                }
                // An explicit null throws unexpectedNull naming both the property and the JSON
                // key. If a key repeats, the later value overwrites the earlier one.
                1 -> durationMs = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("durationMs", "duration", reader)
                2 -> startTimeOffsetMs = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("startTimeOffsetMs", "start", reader)
                3 -> {
                    isSkippable = nullableBooleanAdapter.fromJson(reader)
                    mask0 = mask0 and 0x8.inv()
                }
                4 -> {
                    skipOffsetMs = nullableDoubleAdapter.fromJson(reader)
                    mask0 = mask0 and 0x10.inv()
                }
                5 -> {
                    companionAd = nullableWebCompanionAdAdapter.fromJson(reader)
                    mask0 = mask0 and 0x20.inv()
                }
                -1 -> {
                    // Unknown name, skip it!
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // All optional properties present: use the primary constructor, else the defaults constructor.
        return if (mask0 == 0xffffffc6.toInt()) {
            // 0xffffffc6 is -1 with 0x1, 0x8, 0x10 and 0x20 cleared (low byte 0xFF becomes 0xC6).
            // Required keys are checked only here, after the whole object has been consumed, and
            // durationMs is checked before startTimeOffsetMs.
            MediaTailorAdCuePoint(
                id,
                durationMs ?: throw Util.missingProperty("durationMs", "duration", reader),
                startTimeOffsetMs ?: throw Util.missingProperty("startTimeOffsetMs", "start", reader),
                isSkippable,
                skipOffsetMs,
                companionAd
            )
        } else {
            // Looks up the synthetic defaults constructor: the six properties, then an Int mask
            // and Moshi's marker type. The lookup runs once and is reused through constructorRef.
            val localConstructor: Constructor<MediaTailorAdCuePoint> = this.constructorRef
                ?: MediaTailorAdCuePoint::class.java.getDeclaredConstructor(
                    String::class.java,
                    Double::class.javaPrimitiveType,
                    Double::class.javaPrimitiveType,
                    Boolean::class.javaObjectType,
                    Double::class.javaObjectType,
                    WebCompanionAd::class.java,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER
                ).also { this.constructorRef = it }
            // Set bits in mask0 tell the constructor to use the declared default. For example, if
            // only isSkippable is absent, mask0 is 0xffffffce, bit 3 is still set and isSkippable
            // gets its default.
            localConstructor.newInstance(
                id,
                durationMs ?: throw Util.missingProperty("durationMs", "duration", reader),
                startTimeOffsetMs ?: throw Util.missingProperty("startTimeOffsetMs", "start", reader),
                isSkippable,
                skipOffsetMs,
                companionAd,
                mask0,
                null
            )
        }
    }

    /**
     * Writes all six keys in a fixed order using the same JSON names as options, so the output
     * reads back through fromJson. Whether null-valued keys appear depends on the writer's
     * serializeNulls setting.
     */
    override fun toJson(writer: JsonWriter, value_: MediaTailorAdCuePoint?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        nullableStringAdapter.toJson(writer, value_.id)
        writer.name("duration")
        doubleAdapter.toJson(writer, value_.durationMs)
        writer.name("start")
        doubleAdapter.toJson(writer, value_.startTimeOffsetMs)
        writer.name("isSkippable")
        nullableBooleanAdapter.toJson(writer, value_.isSkippable)
        writer.name("skipOffsetMs")
        nullableDoubleAdapter.toJson(writer, value_.skipOffsetMs)
        writer.name("companionAd")
        nullableWebCompanionAdAdapter.toJson(writer, value_.companionAd)
        writer.endObject()
    }

    /**
     * Volatile so that a constructor cached by one thread is visible to others. Concurrent first
     * calls may each do the lookup, which only repeats it.
     */
    @Volatile
    private var constructorRef: Constructor<MediaTailorAdCuePoint>? = null
}

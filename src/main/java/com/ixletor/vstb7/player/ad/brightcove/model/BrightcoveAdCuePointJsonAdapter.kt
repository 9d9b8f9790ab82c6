/*
 * Converts a JSON object into a BrightcoveAdCuePoint and back, delegating each property to a Moshi
 * adapter for its type. fromJson reads each key once into locals and records in a bit mask which
 * optional keys appeared. When all of them appeared it calls the primary constructor; otherwise it
 * calls a reflective constructor that takes the mask, so the model's defaults fill the gaps. That
 * constructor is looked up on first need and cached in constructorRef.
 */
package com.ixletor.vstb7.player.ad.brightcove.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

import java.lang.reflect.Constructor

import com.squareup.moshi.internal.Util

internal class BrightcoveAdCuePointJsonAdapter(moshi: Moshi) : JsonAdapter<BrightcoveAdCuePoint>() {
    /**
     * The order of these names fixes the indices that selectName returns, from 0 for id to 5 for
     * companionAd, and the when branches below match them.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("id", "duration", "start", "isSkippable", "skipOffsetMs", "companionAd")
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "id")
    /**
     * duration and start share this non-nullable adapter; both are required, so a JSON null for
     * either becomes an error instead of being stored.
     */
    private val doubleAdapter: JsonAdapter<Double> =
        moshi.adapter(Double::class.javaPrimitiveType, emptySet(), "durationMs")
    private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
        moshi.adapter(Boolean::class.javaObjectType, emptySet(), "isSkippable")
    private val nullableDoubleAdapter: JsonAdapter<Double?> =
        moshi.adapter(Double::class.javaObjectType, emptySet(), "skipOffsetMs")
    private val nullableWebCompanionAdAdapter: JsonAdapter<WebCompanionAd?> =
        moshi.adapter(WebCompanionAd::class.java, emptySet(), "companionAd")

    @Volatile
    private var constructorRef: Constructor<BrightcoveAdCuePoint>? = null

    override fun toString(): String = buildString(42) {
        append("GeneratedJsonAdapter(").append("BrightcoveAdCuePoint").append(')')
    }

    override fun fromJson(reader: JsonReader): BrightcoveAdCuePoint {
        reader.beginObject()
        var id: String? = null
        var durationMs: Double? = null
        var startTimeOffsetMs: Double? = null
        var isSkippable: Boolean? = null
        var skipOffsetMs: Double? = null
        var companionAd: WebCompanionAd? = null
        // Starts with all bits set; reading id, isSkippable, skipOffsetMs or companionAd clears
        // bit 0, 3, 4 or 5. A bit still set tells the constructor to use that parameter's default,
        // and duration and start never clear a bit.
        var constructorMask = -1
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown keys are skipped together with their values, so extra fields in the
                    // payload do not make parsing fail.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    id = nullableStringAdapter.fromJson(reader)
                    // The bit is cleared even when the value is JSON null, so an explicit null
                    // replaces the default while an absent key keeps it.
                    constructorMask = constructorMask and 1.inv()
                }
                1 -> {
                    // A JSON null here throws at once and names both the property and the JSON
                    // key; an absent key is caught only after the loop.
                    durationMs = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "durationMs",
                        "duration",
                        reader
                    )
                }
                2 -> {
                    startTimeOffsetMs = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "startTimeOffsetMs",
                        "start",
                        reader
                    )
                }
                3 -> {
                    isSkippable = nullableBooleanAdapter.fromJson(reader)
                    constructorMask = constructorMask and 8.inv()
                }
                4 -> {
                    skipOffsetMs = nullableDoubleAdapter.fromJson(reader)
                    constructorMask = constructorMask and 16.inv()
                }
                5 -> {
                    companionAd = nullableWebCompanionAdAdapter.fromJson(reader)
                    constructorMask = constructorMask and 32.inv()
                }
            }
        }
        reader.endObject()
        // -58 means every optional property was present, so the primary constructor can be used
        if (constructorMask == -58) {
            if (durationMs == null) {
                throw Util.missingProperty("durationMs", "duration", reader)
            }

            if (startTimeOffsetMs == null) {
                throw Util.missingProperty("startTimeOffsetMs", "start", reader)
            }

            return BrightcoveAdCuePoint(
                id = id,
                durationMs = durationMs,
                startTimeOffsetMs = startTimeOffsetMs,
                isSkippable = isSkippable,
                skipOffsetMs = skipOffsetMs,
                companionAd = companionAd
            )
        } else {
            // Example: if only companionAd is absent, the mask is -1 with bits 0, 3 and 4 cleared,
            // which is -26; bit 5 is still set, so companionAd gets its default.
            val localConstructor: Constructor<BrightcoveAdCuePoint> =
                this.constructorRef ?: BrightcoveAdCuePoint::class.java.getDeclaredConstructor(
                    String::class.java,
                    Double::class.javaPrimitiveType,
                    Double::class.javaPrimitiveType,
                    Boolean::class.javaObjectType,
                    Double::class.javaObjectType,
                    WebCompanionAd::class.java,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER
                ).also { this.constructorRef = it }
            // The trailing null fills the marker parameter; a missing duration or start throws
            // before the constructor is called.
            return localConstructor.newInstance(
                id,
                durationMs ?: throw Util.missingProperty("durationMs", "duration", reader),
                startTimeOffsetMs ?: throw Util.missingProperty("startTimeOffsetMs", "start", reader),
                isSkippable,
                skipOffsetMs,
                companionAd,
                constructorMask,
                null
            )
        }
    }

    /**
     * Writes every key in a fixed order, and throws on a null value instead of writing JSON null.
     */
    override fun toJson(writer: JsonWriter, value_: BrightcoveAdCuePoint?) {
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
}

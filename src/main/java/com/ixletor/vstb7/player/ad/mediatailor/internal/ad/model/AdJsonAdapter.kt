/*
 * Converts between JSON objects and Ad instances with Moshi. fromJson reads the thirteen known
 * names in any order against one name table, and clears one bit of an int mask for each name it
 * sees. When every name was seen, it calls the Ad constructor directly. Otherwise it reflectively
 * calls Kotlin's defaults constructor, passing the mask so that fields still unseen take Ad's
 * declared defaults. That reflective constructor is looked up once and kept in a volatile field
 * shared by all calls, and toJson writes the fields back in declaration order.
 */
package com.ixletor.vstb7.player.ad.mediatailor.internal.ad.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

import java.lang.reflect.Constructor

import com.squareup.moshi.internal.Util

class AdJsonAdapter(
    moshi: Moshi
) : JsonAdapter<Ad>() {

    /**
     * The order here is load-bearing: selectName returns the index, that index picks the branch in
     * fromJson, and field i owns mask bit 1 shl i, so reordering or inserting a name shifts every
     * branch and bit.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of(
            "startTime",
            "startTimeInSeconds",
            "adProgramDateTime",
            "duration",
            "durationInSeconds",
            "adId",
            "adParameters",
            "adSystem",
            "adTitle",
            "creativeId",
            "creativeSequence",
            "vastAdId",
            "skipOffset"
        )

    /**
     * One non-null String adapter serves both required text fields, startTime and adId.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(
        String::class.java,
        emptySet(),
        "startTime"
    )

    /**
     * The primitive double adapter is shared by startTimeInSeconds and durationInSeconds.
     */
    private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(
        Double::class.javaPrimitiveType,
        emptySet(),
        "startTimeInSeconds"
    )

    /**
     * This adapter is shared by all nine optional String fields; it accepts JSON null where
     * stringAdapter yields null for the caller to reject.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(
        String::class.java,
        emptySet(),
        "adProgramDateTime"
    )

    @Volatile
    private var constructorRef: Constructor<Ad>? = null

    override fun fromJson(reader: JsonReader): Ad {
        var result: Ad?
        var mask = -1
        // Absent required strings stay null here and are replaced by Ad's defaults through the
        // mask path below.
        var startTime: String? = null
        var startTimeInSeconds = 0.0
        var adProgramDateTime: String? = null
        var duration: String? = null
        var durationInSeconds = 0.0
        var adId: String? = null
        var adParameters: String? = null
        var adSystem: String? = null
        var adTitle: String? = null
        var creativeId: String? = null
        var creativeSequence: String? = null
        var vastAdId: String? = null
        var skipOffset: String? = null
        // Fails if the next token is not an object, so a JSON array or scalar never reaches the
        // field loop.
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown names are consumed with their values so extra server fields don't
                    // break parsing.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    startTime = stringAdapter.fromJson(reader)
                    // An explicit JSON null for a non-null field raises Moshi's unexpected-null
                    // error naming the field and path instead of building an Ad with null.
                    if (startTime == null) {
                        throw Util.unexpectedNull("startTime", "startTime", reader)
                    }
                    mask = mask and 0x1.inv()
                }
                1 -> {
                    startTimeInSeconds = doubleAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("startTimeInSeconds", "startTimeInSeconds", reader)
                    mask = mask and 0x2.inv()
                }
                2 -> {
                    // Optional fields accept null and still clear their bit, so an explicit null
                    // overrides the default, e.g. "skipOffset": null yields null rather than
                    // "-1.0".
                    adProgramDateTime = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0x4.inv()
                }
                3 -> {
                    duration = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0x8.inv()
                }
                4 -> {
                    durationInSeconds = doubleAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("durationInSeconds", "durationInSeconds", reader)
                    mask = mask and 0x10.inv()
                }
                5 -> {
                    adId = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("adId", "adId", reader)
                    mask = mask and 0x20.inv()
                }
                6 -> {
                    adParameters = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0x40.inv()
                }
                7 -> {
                    adSystem = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0x80.inv()
                }
                8 -> {
                    adTitle = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0x100.inv()
                }
                9 -> {
                    creativeId = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0x200.inv()
                }
                10 -> {
                    creativeSequence = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0x400.inv()
                }
                11 -> {
                    vastAdId = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0x800.inv()
                }
                12 -> {
                    // A repeated name is read again and overwrites the earlier value; clearing an
                    // already cleared bit changes nothing.
                    skipOffset = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0x1000.inv()
                }
            }
        }
        reader.endObject()
        // 0xffffe000 has exactly the low 13 bits clear, one per field, so this holds only when
        // every name appeared; the !! below can't fail because the required branches throw on
        // null.
        if (mask == 0xffffe000.toInt()) {
            // All parameters were present, call the constructor directly
            result = Ad(
                startTime = startTime!!,
                startTimeInSeconds = startTimeInSeconds,
                adProgramDateTime = adProgramDateTime,
                duration = duration,
                durationInSeconds = durationInSeconds,
                adId = adId!!,
                adParameters = adParameters,
                adSystem = adSystem,
                adTitle = adTitle,
                creativeId = creativeId,
                creativeSequence = creativeSequence,
                vastAdId = vastAdId,
                skipOffset = skipOffset
            )
        } else {
            // Reflectively invoke the synthetic constructor, caching the result for later uses
            @Suppress("UNCHECKED_CAST")
            val localConstructor = (
                constructorRef ?: Ad::class.java.getDeclaredConstructor(
                    String::class.java,
                    Double::class.javaPrimitiveType,
                    String::class.java,
                    String::class.java,
                    Double::class.javaPrimitiveType,
                    String::class.java,
                    String::class.java, String::class.java, String::class.java, String::class.java,
                    String::class.java, String::class.java, String::class.java, Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER
                ).also { constructorRef = it }
                )
            // Bits still set in mask tell the synthetic constructor which arguments to replace
            // with defaults, so a null startTime becomes "" and a missing skipOffset (bit 0x1000)
            // becomes "-1.0"; the trailing null fills the DefaultConstructorMarker parameter.
            result = localConstructor.newInstance(
                startTime,
                startTimeInSeconds,
                adProgramDateTime,
                duration,
                durationInSeconds,
                adId,
                adParameters,
                adSystem,
                adTitle,
                creativeId,
                creativeSequence,
                vastAdId,
                skipOffset,
                mask,
                null
            )
        }
        return result
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(Ad)"
    }

    /**
     * Null input is rejected rather than written, since this adapter is not wrapped in nullSafe;
     * each field uses the same adapter as in fromJson.
     */
    override fun toJson(writer: JsonWriter, value_: Ad?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("startTime")
        stringAdapter.toJson(writer, value_.startTime)
        writer.name("startTimeInSeconds")
        doubleAdapter.toJson(writer, value_.startTimeInSeconds)
        writer.name("adProgramDateTime")
        nullableStringAdapter.toJson(writer, value_.adProgramDateTime)
        writer.name("duration")
        nullableStringAdapter.toJson(writer, value_.duration)
        writer.name("durationInSeconds")
        doubleAdapter.toJson(writer, value_.durationInSeconds)
        writer.name("adId")
        stringAdapter.toJson(writer, value_.adId)
        writer.name("adParameters")
        nullableStringAdapter.toJson(writer, value_.adParameters)
        writer.name("adSystem")
        nullableStringAdapter.toJson(writer, value_.adSystem)
        writer.name("adTitle")
        nullableStringAdapter.toJson(writer, value_.adTitle)
        writer.name("creativeId")
        nullableStringAdapter.toJson(writer, value_.creativeId)
        writer.name("creativeSequence")
        nullableStringAdapter.toJson(writer, value_.creativeSequence)
        writer.name("vastAdId")
        nullableStringAdapter.toJson(writer, value_.vastAdId)
        writer.name("skipOffset")
        nullableStringAdapter.toJson(writer, value_.skipOffset)
        writer.endObject()
    }
}

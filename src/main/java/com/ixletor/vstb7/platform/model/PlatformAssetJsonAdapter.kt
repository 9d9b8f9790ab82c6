/*
 * Moshi JSON adapter for PlatformAsset: fromJson reads an object field by field into local
 * variables, then builds a PlatformAsset, and toJson writes every property back under the same
 * names. The four properties mediaID, mediaType, consumptionType and catalogType are required. The
 * other eleven have defaults in PlatformAsset, and a bit mask records which of them were present.
 * If all were present, the normal constructor is called. Otherwise the Kotlin defaults constructor
 * is called through reflection, and it is cached in constructorRef after the first lookup.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class PlatformAssetJsonAdapter(
    moshi: Moshi
) : JsonAdapter<PlatformAsset>() {
    /**
     * The position of each name here is the index that selectName returns, so the when branches in
     * fromJson must keep this exact order; 0 is mediaID and 14 is custom.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("mediaID", "mediaType",
            "consumptionType", "catalogType", "drmType", "delivery", "quality", "playbackMode",
            "primaryContentId", "eventId", "startTime", "endTime", "disableSsai", "urlParameters",
            "custom")

    /**
     * This non-null adapter is shared by mediaID and catalogType, so a JSON null for either one
     * makes fromJson throw.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
            emptySet(), "mediaID")

    private val mediaTypeAdapter: JsonAdapter<MediaType> = moshi.adapter<MediaType>(MediaType::class.java,
            emptySet(), "mediaType")

    private val consumptionTypeAdapter: JsonAdapter<ConsumptionType> =
            moshi.adapter<ConsumptionType>(ConsumptionType::class.java, emptySet(),
            "consumptionType")

    private val drmTypeAdapter: JsonAdapter<DrmType> = moshi.adapter<DrmType>(DrmType::class.java,
            emptySet(), "drmType")

    private val deliveryAdapter: JsonAdapter<Delivery> = moshi.adapter<Delivery>(Delivery::class.java,
            emptySet(), "delivery")

    /**
     * The nullable adapters accept a JSON null, so quality, playbackMode, the four string ids and
     * times, and both maps can be set to null explicitly.
     */
    private val nullableQualityAdapter: JsonAdapter<Quality?> =
            moshi.adapter<Quality?>(Quality::class.java, emptySet(), "quality")

    private val nullablePlaybackModeAdapter: JsonAdapter<PlaybackMode?> =
            moshi.adapter<PlaybackMode?>(PlaybackMode::class.java, emptySet(), "playbackMode")

    private val nullableStringAdapter: JsonAdapter<String?> =
            moshi.adapter<String?>(String::class.java, emptySet(), "primaryContentId")

    /**
     * Because this is the primitive boolean adapter, a JSON null for disableSsai returns null, and
     * fromJson turns that into unexpectedNull.
     */
    private val booleanAdapter: JsonAdapter<Boolean> =
            moshi.adapter<Boolean>(Boolean::class.javaPrimitiveType, emptySet(), "disableSsai")

    private val nullableMapOfStringStringAdapter: JsonAdapter<Map<String, String>?> =
            moshi.adapter<Map<String, String>?>(Types.newParameterizedType(Map::class.java,
            String::class.java, String::class.java), emptySet(), "urlParameters")

    private val nullableMapOfStringAnyAdapter: JsonAdapter<Map<String, Any>?> =
            moshi.adapter<Map<String, Any>?>(Types.newParameterizedType(Map::class.java,
            String::class.java, Any::class.java), emptySet(), "custom")

    /**
     * Holds the defaults constructor once the first incomplete object has looked it up. It is
     * volatile so that a reference stored by one thread is seen by other threads using the same
     * adapter.
     */
    @Volatile
    private var constructorRef: Constructor<PlatformAsset>? = null

    /**
     * The capacity is exact: "GeneratedJsonAdapter(" is 21 characters, "PlatformAsset" is 13 and
     * ")" is 1, which makes 35.
     */
    override fun toString(): String = buildString(35) {
        append("GeneratedJsonAdapter(").append("PlatformAsset").append(')')
    }

    override fun fromJson(reader: JsonReader): PlatformAsset {
        var mediaID: String? = null
        var mediaType: MediaType? = null
        var consumptionType: ConsumptionType? = null
        var catalogType: String? = null
        var drmType: DrmType? = null
        var delivery: Delivery? = null
        var quality: Quality? = null
        var playbackMode: PlaybackMode? = null
        var primaryContentId: String? = null
        var eventId: String? = null
        var startTime: String? = null
        var endTime: String? = null
        // Starts as false rather than null because it is passed to a primitive boolean constructor
        // parameter even when absent, and a null could not be unboxed there.
        var disableSsai: Boolean? = false
        var urlParameters: Map<String, String>? = null
        var custom: Map<String, Any>? = null
        // All bits start set. Bits 4 to 14 stand for drmType through custom, and each one is
        // cleared when that field is read. A set bit tells the defaults constructor to use
        // PlatformAsset's default for that parameter.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // Required fields clear no mask bit. An explicit null throws unexpectedNull here,
                // while an absent key throws missingProperty after the loop. If a key appears
                // twice, the later value wins.
                0 -> mediaID = stringAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("mediaID", "mediaID", reader)
                1 -> mediaType = mediaTypeAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("mediaType", "mediaType", reader)
                2 -> consumptionType = consumptionTypeAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("consumptionType", "consumptionType", reader)
                3 -> catalogType = stringAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("catalogType", "catalogType", reader)
                4 -> {
                    drmType = drmTypeAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("drmType", "drmType", reader)
                    // 0x0010 is bit 4, which is the fifth constructor parameter, drmType.
                    mask0 = mask0 and 0x0010.inv()
                }
                5 -> {
                    delivery = deliveryAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("delivery", "delivery", reader)
                    mask0 = mask0 and 0x0020.inv()
                }
                6 -> {
                    // An explicit JSON null still clears the bit, so null replaces PlatformAsset's
                    // default for quality instead of falling back to it.
                    quality = nullableQualityAdapter.fromJson(reader)
                    mask0 = mask0 and 0x0040.inv()
                }
                7 -> {
                    playbackMode = nullablePlaybackModeAdapter.fromJson(reader)
                    mask0 = mask0 and 0x0080.inv()
                }
                8 -> {
                    primaryContentId = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x0100.inv()
                }
                9 -> {
                    eventId = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x0200.inv()
                }
                10 -> {
                    startTime = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x0400.inv()
                }
                11 -> {
                    endTime = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x0800.inv()
                }
                12 -> {
                    disableSsai = booleanAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("disableSsai", "disableSsai", reader)
                    mask0 = mask0 and 0x1000.inv()
                }
                13 -> {
                    urlParameters = nullableMapOfStringStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x2000.inv()
                }
                14 -> {
                    custom = nullableMapOfStringAnyAdapter.fromJson(reader)
                    mask0 = mask0 and 0x4000.inv()
                }
                -1 -> {
                    // Names not in options give -1; both the name and its whole value, including
                    // nested objects, are consumed and ignored.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // 0xffff800f has bits 0-3 and 15-31 set and bits 4-14 clear, which happens only when all
        // eleven defaulted fields were read. In that case the plain constructor is used, and the
        // !! calls cannot fail because each bit is cleared only after its field has been assigned.
        if (mask0 == 0xffff800f.toInt()) {
            return PlatformAsset(mediaID = mediaID ?: throw
                    Util.missingProperty("mediaID", "mediaID", reader),
                    mediaType = mediaType ?: throw
                            Util.missingProperty("mediaType", "mediaType", reader),
                    consumptionType = consumptionType ?: throw
                            Util.missingProperty("consumptionType", "consumptionType", reader),
                    catalogType = catalogType ?: throw
                            Util.missingProperty("catalogType", "catalogType", reader),
                    drmType = drmType!!,
                    delivery = delivery!!,
                    quality = quality,
                    playbackMode = playbackMode,
                    primaryContentId = primaryContentId,
                    eventId = eventId,
                    startTime = startTime,
                    endTime = endTime,
                    disableSsai = disableSsai!!,
                    urlParameters = urlParameters,
                    custom = custom)
        } else {
            // Example: a JSON with only the four required fields plus drmType and delivery gives
            // mask0 = 0xffffffcf. Bits 6-14 are still set, so quality through custom take their
            // defaults. The lookup adds an Int mask and the marker type to the fifteen property
            // types.
            @Suppress("DEPRECATION")
            val localConstructor: Constructor<PlatformAsset> = this.constructorRef ?:
                    PlatformAsset::class.java.getDeclaredConstructor(String::class.java,
                    MediaType::class.java, ConsumptionType::class.java, String::class.java,
                    DrmType::class.java, Delivery::class.java, Quality::class.java,
                    PlaybackMode::class.java, String::class.java, String::class.java,
                    String::class.java, String::class.java, Boolean::class.javaPrimitiveType,
            Map::class.java, Map::class.java, Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER
            )
                    .also { this.constructorRef = it }
            // Arguments go in constructor order, followed by mask0 and a null marker. Locals whose
            // bit is still set pass their placeholder (null or false), and the constructor ignores
            // them.
            return localConstructor.newInstance(
                    mediaID ?: throw Util.missingProperty("mediaID", "mediaID", reader),
                    mediaType ?: throw Util.missingProperty("mediaType", "mediaType", reader),
                    consumptionType ?: throw
                            Util.missingProperty("consumptionType", "consumptionType", reader),
                    catalogType ?: throw Util.missingProperty("catalogType", "catalogType", reader),
                    drmType,
                    delivery,
                    quality,
                    playbackMode,
                    primaryContentId,
                    eventId,
                    startTime,
                    endTime,
                    disableSsai,
                    urlParameters,
                    custom,
                    mask0,
                    null
            )
        }
    }

    /**
     * Writing never uses defaults; every property is written in declaration order, and a null
     * PlatformAsset throws, because wrapping the adapter in nullSafe is how null is handled.
     */
    override fun toJson(writer: JsonWriter, value_: PlatformAsset?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("mediaID")
        stringAdapter.toJson(writer, value_.mediaID)
        writer.name("mediaType")
        mediaTypeAdapter.toJson(writer, value_.mediaType)
        writer.name("consumptionType")
        consumptionTypeAdapter.toJson(writer, value_.consumptionType)
        writer.name("catalogType")
        stringAdapter.toJson(writer, value_.catalogType)
        writer.name("drmType")
        drmTypeAdapter.toJson(writer, value_.drmType)
        writer.name("delivery")
        deliveryAdapter.toJson(writer, value_.delivery)
        // Null values go to the nullable adapters, and the writer's serializeNulls setting decides
        // whether the name and a null appear in the output.
        writer.name("quality")
        nullableQualityAdapter.toJson(writer, value_.quality)
        writer.name("playbackMode")
        nullablePlaybackModeAdapter.toJson(writer, value_.playbackMode)
        writer.name("primaryContentId")
        nullableStringAdapter.toJson(writer, value_.primaryContentId)
        writer.name("eventId")
        nullableStringAdapter.toJson(writer, value_.eventId)
        writer.name("startTime")
        nullableStringAdapter.toJson(writer, value_.startTime)
        writer.name("endTime")
        nullableStringAdapter.toJson(writer, value_.endTime)
        writer.name("disableSsai")
        booleanAdapter.toJson(writer, value_.disableSsai)
        writer.name("urlParameters")
        nullableMapOfStringStringAdapter.toJson(writer, value_.urlParameters)
        writer.name("custom")
        nullableMapOfStringAnyAdapter.toJson(writer, value_.custom)
        writer.endObject()
    }
}

/*
 * Converts CastPlatformAsset to and from JSON objects whose keys match its eleven properties.
 * fromJson reads the object once, decoding each recognized key through delegate adapters built
 * from the given Moshi, and records in a bit mask which of the six optional keys appeared. If all
 * six appeared, it calls the primary constructor. Otherwise it reflectively calls a defaults-aware
 * constructor that fills in the missing values. toJson writes every property back in declaration
 * order.
 */
package com.ixletor.vstb7.cast.model

import com.ixletor.vstb7.platform.model.ConsumptionType
import com.ixletor.vstb7.platform.model.DrmType
import com.ixletor.vstb7.platform.model.MediaType
import com.ixletor.vstb7.platform.model.PlaybackMode
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

import java.lang.reflect.Constructor
import java.lang.reflect.Type

/**
 * Moshi JSON adapter for [CastPlatformAsset].
 */
class CastPlatformAssetJsonAdapter(
    moshi: Moshi
) : JsonAdapter<CastPlatformAsset>() {
    /**
     * Key order fixes the index that selectName returns, so 0 is mediaID and 10 is urlParameters.
     * The when branches and mask bits below depend on this order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("mediaID", "consumptionType",
        "catalogType", "mediaType", "drmScheme", "playbackMode", "eventId", "startTime", "endTime",
        "initialPlaybackPositionMs", "urlParameters")

    /**
     * Shared by both required string properties, mediaID and catalogType.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java, emptySet(), "mediaID")

    private val consumptionTypeAdapter: JsonAdapter<ConsumptionType> =
        moshi.adapter<ConsumptionType>(ConsumptionType::class.java, emptySet(), "consumptionType")

    private val mediaTypeAdapter: JsonAdapter<MediaType> =
        moshi.adapter<MediaType>(MediaType::class.java, emptySet(), "mediaType")

    private val drmTypeAdapter: JsonAdapter<DrmType> =
        moshi.adapter<DrmType>(DrmType::class.java, emptySet(), "drmScheme")

    private val nullablePlaybackModeAdapter: JsonAdapter<PlaybackMode?> =
        moshi.adapter<PlaybackMode?>(PlaybackMode::class.java, emptySet(), "playbackMode")

    /**
     * Serves eventId, startTime and endTime alike.
     */
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter<String?>(String::class.java, emptySet(), "eventId")

    /**
     * Built from the primitive long class, matching the non-null Long property.
     */
    private val longAdapter: JsonAdapter<Long> = moshi.adapter<Long>(Long::class.javaPrimitiveType, emptySet(),
        "initialPlaybackPositionMs")

    private val nullableMapOfStringStringAdapter: JsonAdapter<Map<String, String>?> =
        moshi.adapter<Map<String, String>?>(Types.newParameterizedType(MutableMap::class.java, String::class.java,
            String::class.java), emptySet(), "urlParameters")

    /**
     * Caches the defaults-aware constructor after its first reflective lookup. Volatile makes the
     * stored reference visible across threads, and concurrent first calls may each do the lookup.
     */
    @Volatile
    private var constructorRef: Constructor<CastPlatformAsset>? = null

    /**
     * Accepts keys in any order and skips unknown ones; a repeated key overwrites the earlier
     * value. A required key holding JSON null throws unexpectedNull at once, while a required key
     * that never appears throws missingProperty after the object ends.
     */
    override fun fromJson(reader: JsonReader): CastPlatformAsset {
        // A set bit marks an optional parameter that was absent and takes its default value
        var mask0: Int = -1
        // Required locals start null and are checked only after the whole object has been read.
        var mediaID: String? = null
        var consumptionType: ConsumptionType? = null
        var catalogType: String? = null
        var mediaType: MediaType? = null
        var drmScheme: DrmType? = null
        var playbackMode: PlaybackMode? = null
        var eventId: String? = null
        var startTime: String? = null
        var endTime: String? = null
        // This placeholder is passed when the key is absent. Bit 9 then stays set, so the
        // defaults-aware constructor substitutes the declared -1 instead.
        var initialPlaybackPositionMs: Long? = 0L
        var urlParameters: Map<String, String>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                -1 -> {
                    // Both the name and the value must be consumed to leave the reader at the next
                    // key.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    mediaID = this.stringAdapter.fromJson(reader)
                    if (mediaID == null) {
                        throw Util.unexpectedNull("mediaID", "mediaID", reader)
                    }
                }
                1 -> {
                    consumptionType = this.consumptionTypeAdapter.fromJson(reader)
                    if (consumptionType == null) {
                        throw Util.unexpectedNull("consumptionType", "consumptionType",
                            reader)
                    }
                }
                2 -> {
                    catalogType = this.stringAdapter.fromJson(reader)
                    if (catalogType == null) {
                        throw Util.unexpectedNull("catalogType", "catalogType", reader)
                    }
                }
                3 -> {
                    mediaType = this.mediaTypeAdapter.fromJson(reader)
                    if (mediaType == null) {
                        throw Util.unexpectedNull("mediaType", "mediaType", reader)
                    }
                }
                4 -> {
                    drmScheme = this.drmTypeAdapter.fromJson(reader)
                    if (drmScheme == null) {
                        throw Util.unexpectedNull("drmScheme", "drmScheme", reader)
                    }
                }
                5 -> {
                    playbackMode = this.nullablePlaybackModeAdapter.fromJson(reader)
                    // Each optional branch clears the bit at its constructor parameter index:
                    // 0xffffffdf clears only bit 5 (0x20), for playbackMode at index 5. The bit is
                    // cleared even when the value is JSON null.
                    mask0 = mask0 and 0xffffffdf.toInt()
                }
                6 -> {
                    eventId = this.nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffbf.toInt()
                }
                7 -> {
                    startTime = this.nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffff7f.toInt()
                }
                8 -> {
                    endTime = this.nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffeff.toInt()
                }
                9 -> {
                    initialPlaybackPositionMs = this.longAdapter.fromJson(reader)
                    // Unlike the other optional properties, a JSON null here throws, because the
                    // property is a non-null Long.
                    if (initialPlaybackPositionMs == null) {
                        throw Util.unexpectedNull("initialPlaybackPositionMs",
                            "initialPlaybackPositionMs", reader)
                    }
                    mask0 = mask0 and 0xfffffdff.toInt()
                }
                10 -> {
                    urlParameters = this.nullableMapOfStringStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffbff.toInt()
                }
            }
        }
        reader.endObject()
        // 0xfffff81f is all ones except bits 5 through 10 (0x7e0), meaning every optional key was
        // seen. Example: if only playbackMode and eventId are present, mask0 ends as 0xffffff9f,
        // so the else branch runs.
        if (mask0 == 0xfffff81f.toInt()) {
            // Required properties have no mask bit, so their presence is checked by null here.
            if (mediaID == null) {
                throw Util.missingProperty("mediaID", "mediaID", reader)
            } else if (consumptionType == null) {
                throw Util.missingProperty("consumptionType", "consumptionType", reader)
            } else {
                if (catalogType == null) {
                    throw Util.missingProperty("catalogType", "catalogType", reader)
                } else if (mediaType == null) {
                    throw Util.missingProperty("mediaType", "mediaType", reader)
                } else if (drmScheme == null) {
                    throw Util.missingProperty("drmScheme", "drmScheme", reader)
                } else {
                    // The !! cannot fail: the variable starts at 0L and is only replaced by a
                    // value that was checked to be non-null.
                    return CastPlatformAsset(mediaID = mediaID, consumptionType = consumptionType, catalogType =
                    catalogType, mediaType = mediaType, drmScheme = drmScheme, playbackMode = playbackMode,
                        eventId = eventId, startTime = startTime, endTime = endTime, initialPlaybackPositionMs =
                        initialPlaybackPositionMs!!, urlParameters = urlParameters)
                }
            }
        } else {
            // Looks up Kotlin's synthetic defaults constructor, which takes the eleven property
            // types, then the Int mask and the marker type.
            val localConstructor: Constructor<CastPlatformAsset> = this.constructorRef ?:
            CastPlatformAsset::class.java.getDeclaredConstructor(String::class.java,
                ConsumptionType::class.java, String::class.java, MediaType::class.java,
                DrmType::class.java, PlaybackMode::class.java, String::class.java, String::class.java,
                String::class.java, Long::class.javaPrimitiveType, MutableMap::class.java,
                Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
                .also {
                this.constructorRef = it
            }
            // Each set bit in mask0 makes the constructor ignore the passed value and use that
            // parameter's default. In the example above, startTime, endTime,
            // initialPlaybackPositionMs and urlParameters get their defaults. The trailing null
            // fills the marker slot.
            return localConstructor.newInstance(mediaID ?: throw Util.missingProperty("mediaID", "mediaID",
                reader), consumptionType ?: throw Util.missingProperty("consumptionType", "consumptionType",
                reader), catalogType ?: throw Util.missingProperty("catalogType", "catalogType",
                reader), mediaType ?: throw Util.missingProperty("mediaType", "mediaType",
                reader), drmScheme ?: throw Util.missingProperty("drmScheme", "drmScheme",
                reader), playbackMode, eventId, startTime, endTime, initialPlaybackPositionMs, urlParameters,
                mask0, null)
        }
    }

    override fun toJson(writer: JsonWriter, value_: CastPlatformAsset?) {
        // Only non-null values are accepted; wrapping with nullSafe() handles null.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("mediaID")
        this.stringAdapter.toJson(writer, value_.mediaID)
        writer.name("consumptionType")
        this.consumptionTypeAdapter.toJson(writer, value_.consumptionType)
        writer.name("catalogType")
        this.stringAdapter.toJson(writer, value_.catalogType)
        writer.name("mediaType")
        this.mediaTypeAdapter.toJson(writer, value_.mediaType)
        writer.name("drmScheme")
        this.drmTypeAdapter.toJson(writer, value_.drmScheme)
        // Null optional values are still handed to their adapters, and whether the key is written
        // then depends on the writer's serializeNulls setting.
        writer.name("playbackMode")
        this.nullablePlaybackModeAdapter.toJson(writer, value_.playbackMode)
        writer.name("eventId")
        this.nullableStringAdapter.toJson(writer, value_.eventId)
        writer.name("startTime")
        this.nullableStringAdapter.toJson(writer, value_.startTime)
        writer.name("endTime")
        this.nullableStringAdapter.toJson(writer, value_.endTime)
        writer.name("initialPlaybackPositionMs")
        this.longAdapter.toJson(writer, value_.initialPlaybackPositionMs)
        writer.name("urlParameters")
        this.nullableMapOfStringStringAdapter.toJson(writer, value_.urlParameters)
        writer.endObject()
    }

    override fun toString(): String {
        // 39 is the exact length of "GeneratedJsonAdapter(CastPlatformAsset)": 21 + 17 + 1
        // characters.
        return buildString(39) {
            append("GeneratedJsonAdapter(")
            append("CastPlatformAsset")
            append(')')
        }
    }
}

/*
 * Converts ContentAuthorizationToken objects to and from JSON objects with Moshi. It maps 45 JSON
 * keys onto constructor parameters whose names often differ from the keys, such as "mediaFormat"
 * to mediaType and "cmsID" to contentSourceId. The constructor builds one delegate adapter per
 * value type from the given Moshi instance, and fromJson and toJson share these delegates and the
 * key table. fromJson gathers each key's value into a local and records in two bit masks which
 * defaulted parameters appeared. It then calls either the primary constructor or a reflective
 * defaults constructor that it looks up once and caches. toJson writes every property back under
 * the same keys, in the same order.
 */
package com.ixletor.vstb7.platform.model

import com.ixletor.vstb7.player.promo.Promo
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * Moshi JSON adapter for [ContentAuthorizationToken].
 */
class ContentAuthorizationTokenJsonAdapter(moshi: Moshi) : JsonAdapter<ContentAuthorizationToken>() {

    /**
     * selectName returns a key's position in this table, so this order must match the numbered
     * branches in fromJson. Moving or inserting a key without renumbering those branches would
     * send values into the wrong variables.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "contentId", "contentUrl", "licenseUrl", "licenseToken", "mediaFormat", "drm",
        "licenseProvider", "rentalExpiryTime", "heartbeatFlag", "heartbeatToken", "heartbeatFreq",
        "blackoutUrl", "blackoutAction", "ssaiEnabled", "assetKey", "cmsID", "liveStartTime",
        "liveEndTime", "pgmId", "pgmStartTime", "pgmEndTime", "pgmBlackout",
        "livePlaybackMode",
        "liveEventType", "preSlateStartTime", "preSlateEndTime", "preSlateContentUrl",
        "postSlateStartTime", "postSlateEndTime", "postSlateContentUrl",
        "licenseRefreshToken", "keyframe", "streamId", "bumperSegment", "adType",
        "ssaiAdProvider", "csaiAdProvider", "csaiAdCuePointVmap", "csaiAdCuePointVast", "live360Enabled",
        "live360StartTime", "live360EndTime", "live360ContentId", "playbackDuration", "custom"
    )
    /**
     * Non-null String delegate for contentId, contentUrl and licenseUrl. fromJson turns a JSON
     * null read through it into an unexpectedNull error rather than a missing-property error. The
     * last argument is the name Moshi uses when reporting problems with this adapter.
     */
    private val stringAdapter = moshi.adapter<String>(String::class.java, emptySet(), "contentID")
    /**
     * Types.newParameterizedType builds the List<LicenseToken> type so Moshi picks an element
     * adapter for LicenseToken. A JSON null under "licenseToken" yields a null list.
     */
    private val nullableListOfLicenseTokenAdapter = moshi.adapter<List<LicenseToken>?>(
        Types.newParameterizedType(List::class.java, LicenseToken::class.java), emptySet(), "licenseTokens"
    )
    /**
     * Non-null delegates, so fromJson rejects an explicit JSON null under "mediaFormat" or "drm".
     */
    private val mediaTypeAdapter = moshi.adapter<MediaType>(MediaType::class.java, emptySet(), "mediaType")
    private val drmTypeAdapter = moshi.adapter<DrmType>(DrmType::class.java, emptySet(), "drmType")
    private val nullableLicenseProviderAdapter = moshi.adapter<LicenseProvider?>(
        LicenseProvider::class.java, emptySet(), "licenseProvider"
    )
    /**
     * Shared by rentalExpiryTime, heartbeatFreq and playbackDuration. The boxed Long type lets a
     * JSON null become a Kotlin null instead of failing.
     */
    private val nullableLongAdapter = moshi.adapter<Long?>(
        Long::class.javaObjectType, emptySet(), "rentalExpiryTimeMs"
    )
    private val nullableBooleanAdapter = moshi.adapter<Boolean?>(
        Boolean::class.javaObjectType, emptySet(), "heartbeatFlag"
    )
    /**
     * Shared by every optional text key, from heartbeatToken through live360ContentId; a JSON null
     * simply leaves the local null.
     */
    private val nullableStringAdapter = moshi.adapter<String?>(
        String::class.java, emptySet(), "heartbeatToken"
    )
    private val nullableBlackoutActionAdapter = moshi.adapter<BlackoutAction?>(
        BlackoutAction::class.java, emptySet(), "blackoutAction"
    )
    /**
     * Unlike nullableBooleanAdapter, this delegate backs only pgmBlackout, where fromJson rejects
     * a JSON null even though that parameter has a default.
     */
    private val booleanAdapter = moshi.adapter<Boolean>(Boolean::class.java, emptySet(), "programBlackout")

    private val nullablePlaybackModeAdapter = moshi.adapter<PlaybackMode?>(
        PlaybackMode::class.java, emptySet(), "livePlaybackMode"
    )

    private val nullableKeyframeMetadataAdapter = moshi.adapter<KeyframeMetadata?>(
        KeyframeMetadata::class.java, emptySet(), "keyframeMetadata"
    )

    /**
     * bumperSegment has a default, yet a JSON null read through this delegate still clears its
     * mask bit. The constructor then receives null instead of its default.
     */
    private val nullableListOfPromoAdapter = moshi.adapter<List<Promo>?>(
        Types.newParameterizedType(List::class.java, Promo::class.java), emptySet(), "bumperSegment"
    )

    private val nullableAdInsertionTypeAdapter = moshi.adapter<AdInsertionType?>(
        AdInsertionType::class.java, emptySet(), "adType"
    )

    private val nullableListOfAdMetadataAdapter = moshi.adapter<List<AdMetadata>?>(
        Types.newParameterizedType(List::class.java, AdMetadata::class.java), emptySet(), "csaiAdCuePointVast"
    )

    /**
     * The Map<String, Any> type is read through Moshi's generic object handling, so values under
     * "custom" come back as plain maps, lists, strings, booleans or numbers (numbers as Double).
     */
    private val nullableMapOfStringAnyAdapter = moshi.adapter<Map<String, Any>?>(
        Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java), emptySet(), "custom"
    )

    @Volatile
    private var constructorRef: Constructor<ContentAuthorizationToken>? = null

    /**
     * Required keys contentId, contentUrl and mediaFormat throw missingProperty when absent. Keys
     * read through a non-null delegate (contentId, contentUrl, licenseUrl, mediaFormat, drm,
     * pgmBlackout) throw unexpectedNull on an explicit JSON null. A repeated key keeps its last
     * value.
     */
    override fun fromJson(reader: JsonReader): ContentAuthorizationToken {
        var contentId: String? = null
        var contentUrl: String? = null
        var licenseUrl: String? = null
        var licenseTokens: List<LicenseToken>? = null
        var mediaType: MediaType? = null
        var drmType: DrmType? = null
        var licenseProvider: LicenseProvider? = null
        var rentalExpiryTimeMs: Long? = null
        var heartbeatFlag: Boolean? = null
        var heartbeatToken: String? = null
        var heartbeatFrequencyMs: Long? = null
        var blackoutUrl: String? = null
        var blackoutAction: BlackoutAction? = null
        var ssaiEnabled: Boolean? = null
        var assetKey: String? = null
        var contentSourceId: String? = null
        var liveStartTime: String? = null
        var liveEndTime: String? = null
        var programId: String? = null
        var programStartTime: String? = null
        var programEndTime: String? = null
        // Starts as false rather than null because the defaults constructor declares this
        // parameter as a primitive boolean, and reflection cannot pass null there. When
        // pgmBlackout is absent its mask bit stays set, so the constructor substitutes its own
        // default anyway.
        var programBlackout: Boolean? = false
        var livePlaybackMode: PlaybackMode? = null
        var liveEventType: String? = null
        var preSlateStartTime: String? = null
        var preSlateEndTime: String? = null
        var preSlateContentUrl: String? = null
        var postSlateStartTime: String? = null
        var postSlateEndTime: String? = null
        var postSlateContentUrl: String? = null
        var licenseRefreshToken: String? = null
        var keyframeMetadata: KeyframeMetadata? = null
        var streamID: String? = null
        var bumperSegment: List<Promo>? = null

        var adType: AdInsertionType? = null
        var ssaiAdProvider: String? = null
        var csaiAdProvider: String? = null
        var csaiAdCuePointVmap: String? = null
        var csaiAdCuePointVast: List<AdMetadata>? = null
        var live360Enabled: Boolean? = null
        var live360StartTime: String? = null
        var live360EndTime: String? = null
        var live360ContentId: String? = null
        var playbackExpiryDuration: Long? = null
        var custom: Map<String, Any>? = null
        // A cleared bit marks a parameter with a default value that was read from the JSON
        var mask0 = -1
        // mask0 covers parameters 0 to 31 and mask1 covers parameters 32 to 44, one bit each by
        // constructor position. Only bits of defaulted parameters are ever cleared.
        var mask1 = -1
        // beginObject rejects input whose next token is not an object start, so an array or scalar
        // fails before any key is read.
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // unexpectedNull receives the Kotlin property name first and the JSON key second;
                // the same pairs are used for missingProperty later.
                0 -> contentId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("contentID", "contentId", reader)
                1 -> contentUrl = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("contentURL", "contentUrl", reader)
                2 -> {
                    licenseUrl = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("licenseURL", "licenseUrl", reader)
                    // licenseUrl is constructor index 2, so bit 0x4 is cleared; from -1 this gives
                    // 0xFFFFFFFB.
                    mask0 = mask0 and 0x4.inv()
                }
                3 -> licenseTokens = nullableListOfLicenseTokenAdapter.fromJson(reader)
                4 -> mediaType = mediaTypeAdapter.fromJson(reader) ?: throw Util.unexpectedNull("mediaType", "mediaFormat", reader)
                5 -> {
                    drmType = drmTypeAdapter.fromJson(reader) ?: throw Util.unexpectedNull("drmType", "drm", reader)
                    // drmType is constructor index 5, and 1 shl 5 is 0x20.
                    mask0 = mask0 and 0x20.inv()
                }
                6 -> licenseProvider = nullableLicenseProviderAdapter.fromJson(reader)
                7 -> rentalExpiryTimeMs = nullableLongAdapter.fromJson(reader)
                8 -> heartbeatFlag = nullableBooleanAdapter.fromJson(reader)
                9 -> heartbeatToken = nullableStringAdapter.fromJson(reader)
                10 -> heartbeatFrequencyMs = nullableLongAdapter.fromJson(reader)
                11 -> blackoutUrl = nullableStringAdapter.fromJson(reader)
                12 -> blackoutAction = nullableBlackoutActionAdapter.fromJson(reader)
                13 -> ssaiEnabled = nullableBooleanAdapter.fromJson(reader)
                14 -> assetKey = nullableStringAdapter.fromJson(reader)
                15 -> contentSourceId = nullableStringAdapter.fromJson(reader)
                16 -> liveStartTime = nullableStringAdapter.fromJson(reader)
                17 -> liveEndTime = nullableStringAdapter.fromJson(reader)
                18 -> programId = nullableStringAdapter.fromJson(reader)
                19 -> programStartTime = nullableStringAdapter.fromJson(reader)
                20 -> programEndTime = nullableStringAdapter.fromJson(reader)
                21 -> {
                    programBlackout = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("programBlackout", "pgmBlackout", reader)
                    // programBlackout is constructor index 21, and 1 shl 21 is 0x200000.
                    mask0 = mask0 and 0x200000.inv()
                }
                22 -> livePlaybackMode = nullablePlaybackModeAdapter.fromJson(reader)
                23 -> liveEventType = nullableStringAdapter.fromJson(reader)
                24 -> preSlateStartTime = nullableStringAdapter.fromJson(reader)
                25 -> preSlateEndTime = nullableStringAdapter.fromJson(reader)
                26 -> preSlateContentUrl = nullableStringAdapter.fromJson(reader)
                27 -> postSlateStartTime = nullableStringAdapter.fromJson(reader)
                28 -> postSlateEndTime = nullableStringAdapter.fromJson(reader)
                29 -> postSlateContentUrl = nullableStringAdapter.fromJson(reader)
                30 -> licenseRefreshToken = nullableStringAdapter.fromJson(reader)
                31 -> {
                    keyframeMetadata = nullableKeyframeMetadataAdapter.fromJson(reader)
                    // keyframeMetadata is index 31, the sign bit, so masking with 0x7fffffff
                    // clears it. A JSON null is accepted here and still counts as present.
                    mask0 = mask0 and 0x7fffffff
                }
                32 -> streamID = nullableStringAdapter.fromJson(reader)
                33 -> {
                    bumperSegment = nullableListOfPromoAdapter.fromJson(reader)
                    // bumperSegment is index 33, which is bit 1 of mask1 (33 minus 32), hence 0x2.
                    mask1 = mask1 and 0x2.inv()
                }
                34 -> adType = nullableAdInsertionTypeAdapter.fromJson(reader)
                35 -> ssaiAdProvider = nullableStringAdapter.fromJson(reader)
                36 -> csaiAdProvider = nullableStringAdapter.fromJson(reader)
                37 -> csaiAdCuePointVmap = nullableStringAdapter.fromJson(reader)
                38 -> csaiAdCuePointVast = nullableListOfAdMetadataAdapter.fromJson(reader)
                39 -> live360Enabled = nullableBooleanAdapter.fromJson(reader)
                40 -> live360StartTime = nullableStringAdapter.fromJson(reader)
                41 -> live360EndTime = nullableStringAdapter.fromJson(reader)
                42 -> live360ContentId = nullableStringAdapter.fromJson(reader)
                43 -> playbackExpiryDuration = nullableLongAdapter.fromJson(reader)
                44 -> custom = nullableMapOfStringAnyAdapter.fromJson(reader)
                -1 -> {
                    // For keys missing from options, selectName returns -1 without consuming the
                    // name, so both the name and its value are skipped to keep the reader aligned.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Every parameter with a default value was present, so the primary constructor can be used
        if (mask0 == 0x7fdfffdb && mask1 == -3) {
            // Worked check: clearing bits 2, 5, 21 and 31 of -1 gives 0x7fdfffdb, and clearing bit
            // 1 gives -3. So this branch runs only when all five defaulted keys were read. The
            // three required values have no default and are checked separately.
            if (contentId == null) throw Util.missingProperty("contentID", "contentId", reader)
            if (contentUrl == null) throw Util.missingProperty("contentURL", "contentUrl", reader)
            if (mediaType == null) throw Util.missingProperty("mediaType", "mediaFormat", reader)
            // The casts on licenseUrl and drmType cannot fail here, because their bits are cleared
            // only after a non-null read. The ?: false on programBlackout only satisfies the
            // nullable local's type.
            return ContentAuthorizationToken(
                contentID = contentId,
                contentURL = contentUrl,
                licenseURL = licenseUrl as String,
                licenseTokens = licenseTokens,
                mediaType = mediaType,
                drmType = drmType as DrmType,
                licenseProvider = licenseProvider,
                rentalExpiryTimeMs = rentalExpiryTimeMs,
                heartbeatFlag = heartbeatFlag,
                heartbeatToken = heartbeatToken,
                heartbeatFrequencyMs = heartbeatFrequencyMs,
                blackoutUrl = blackoutUrl,
                blackoutAction = blackoutAction,
                ssaiEnabled = ssaiEnabled,
                assetKey = assetKey,
                contentSourceId = contentSourceId,
                liveStartTime = liveStartTime,
                liveEndTime = liveEndTime,
                programId = programId,
                programStartTime = programStartTime,
                programEndTime = programEndTime,
                programBlackout = programBlackout ?: false,
                livePlaybackMode = livePlaybackMode,
                liveEventType = liveEventType,
                preSlateStartTime = preSlateStartTime,
                preSlateEndTime = preSlateEndTime,
                preSlateContentUrl = preSlateContentUrl,
                postSlateStartTime = postSlateStartTime,
                postSlateEndTime = postSlateEndTime,
                postSlateContentUrl = postSlateContentUrl,
                licenseRefreshToken = licenseRefreshToken,
                keyframeMetadata = keyframeMetadata,
                streamID = streamID,
                bumperSegment = bumperSegment,
                adType = adType,
                ssaiAdProvider = ssaiAdProvider,
                csaiAdProvider = csaiAdProvider,
                csaiAdCuePointVmap = csaiAdCuePointVmap,
                csaiAdCuePointVast = csaiAdCuePointVast,
                live360Enabled = live360Enabled,
                live360StartTime = live360StartTime,
                live360EndTime = live360EndTime,
                live360ContentId = live360ContentId,
                playbackExpiryDuration = playbackExpiryDuration,
                custom = custom
            )
        }
        // Otherwise the synthetic defaults constructor fills in the missing values
        val localConstructor: Constructor<ContentAuthorizationToken> = this.constructorRef
            ?: ContentAuthorizationToken::class.java.getDeclaredConstructor(
                String::class.java,
                String::class.java,
                String::class.java,
                List::class.java,
                MediaType::class.java,
                DrmType::class.java,
                LicenseProvider::class.java,
                Long::class.javaObjectType,
                Boolean::class.javaObjectType,
                String::class.java,
                Long::class.javaObjectType,
                String::class.java,
                BlackoutAction::class.java,
                Boolean::class.javaObjectType,
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                Boolean::class.javaPrimitiveType,
                PlaybackMode::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                KeyframeMetadata::class.java,
                String::class.java,
                List::class.java,
                AdInsertionType::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                List::class.java,
                Boolean::class.javaObjectType,
                String::class.java,
                String::class.java,
                String::class.java,
                Long::class.javaObjectType,
                Map::class.java,
                Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also { this.constructorRef = it }
        // Arguments follow the parameter order of the lookup above, then come mask0, mask1 and
        // null for the marker slot. Under Kotlin's defaults-constructor convention, each set bit
        // makes the constructor ignore the passed value and use the declared default, which is why
        // absent defaulted keys can be passed as null. Required keys still throw here, since a
        // missing one also routes reads to this path.
        return localConstructor.newInstance(
            contentId ?: throw Util.missingProperty("contentID", "contentId", reader),
            contentUrl ?: throw Util.missingProperty("contentURL", "contentUrl", reader),
            licenseUrl,
            licenseTokens,
            mediaType ?: throw Util.missingProperty("mediaType", "mediaFormat", reader),
            drmType,
            licenseProvider,
            rentalExpiryTimeMs,
            heartbeatFlag,
            heartbeatToken,
            heartbeatFrequencyMs,
            blackoutUrl,
            blackoutAction,
            ssaiEnabled,
            assetKey,
            contentSourceId,
            liveStartTime,
            liveEndTime,
            programId,
            programStartTime,
            programEndTime,
            programBlackout,
            livePlaybackMode,
            liveEventType,
            preSlateStartTime,
            preSlateEndTime,
            preSlateContentUrl,
            postSlateStartTime,
            postSlateEndTime,
            postSlateContentUrl,
            licenseRefreshToken,
            keyframeMetadata,
            streamID,
            bumperSegment,
            adType,
            ssaiAdProvider,
            csaiAdProvider,
            csaiAdCuePointVmap,
            csaiAdCuePointVast,
            live360Enabled,
            live360StartTime,
            live360EndTime,
            live360ContentId,
            playbackExpiryDuration,
            custom,
            mask0,
            mask1,
            null
        )
    }

    /**
     * Writes all 45 keys in the order of options. Nullable properties are emitted as JSON null,
     * which the writer keeps or drops according to its serializeNulls setting.
     */
    override fun toJson(writer: JsonWriter, value_: ContentAuthorizationToken?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("contentId"); stringAdapter.toJson(writer, value_.contentID)
        writer.name("contentUrl"); stringAdapter.toJson(writer, value_.contentURL)
        writer.name("licenseUrl"); stringAdapter.toJson(writer, value_.licenseURL)
        writer.name("licenseToken"); nullableListOfLicenseTokenAdapter.toJson(writer, value_.licenseTokens)
        writer.name("mediaFormat"); mediaTypeAdapter.toJson(writer, value_.mediaType)
        writer.name("drm"); drmTypeAdapter.toJson(writer, value_.drmType)
        writer.name("licenseProvider"); nullableLicenseProviderAdapter.toJson(writer, value_.licenseProvider)
        writer.name("rentalExpiryTime"); nullableLongAdapter.toJson(writer, value_.rentalExpiryTimeMs)
        writer.name("heartbeatFlag"); nullableBooleanAdapter.toJson(writer, value_.heartbeatFlag)
        writer.name("heartbeatToken"); nullableStringAdapter.toJson(writer, value_.heartbeatToken)
        writer.name("heartbeatFreq"); nullableLongAdapter.toJson(writer, value_.heartbeatFrequencyMs)
        writer.name("blackoutUrl"); nullableStringAdapter.toJson(writer, value_.blackoutUrl)
        writer.name("blackoutAction"); nullableBlackoutActionAdapter.toJson(writer, value_.blackoutAction)
        writer.name("ssaiEnabled"); nullableBooleanAdapter.toJson(writer, value_.ssaiEnabled)
        writer.name("assetKey"); nullableStringAdapter.toJson(writer, value_.assetKey)
        // Several keys differ from property names: contentSourceId is written as "cmsID",
        // keyframeMetadata as "keyframe" and playbackExpiryDuration as "playbackDuration". These
        // match what fromJson reads back.
        writer.name("cmsID"); nullableStringAdapter.toJson(writer, value_.contentSourceId)
        writer.name("liveStartTime"); nullableStringAdapter.toJson(writer, value_.liveStartTime)
        writer.name("liveEndTime"); nullableStringAdapter.toJson(writer, value_.liveEndTime)
        writer.name("pgmId"); nullableStringAdapter.toJson(writer, value_.programId)
        writer.name("pgmStartTime"); nullableStringAdapter.toJson(writer, value_.programStartTime)
        writer.name("pgmEndTime"); nullableStringAdapter.toJson(writer, value_.programEndTime)
        writer.name("pgmBlackout"); booleanAdapter.toJson(writer, value_.programBlackout)
        writer.name("livePlaybackMode"); nullablePlaybackModeAdapter.toJson(writer, value_.livePlaybackMode)
        writer.name("liveEventType"); nullableStringAdapter.toJson(writer, value_.liveEventType)
        writer.name("preSlateStartTime"); nullableStringAdapter.toJson(writer, value_.preSlateStartTime)
        writer.name("preSlateEndTime"); nullableStringAdapter.toJson(writer, value_.preSlateEndTime)
        writer.name("preSlateContentUrl"); nullableStringAdapter.toJson(writer, value_.preSlateContentUrl)
        writer.name("postSlateStartTime"); nullableStringAdapter.toJson(writer, value_.postSlateStartTime)
        writer.name("postSlateEndTime"); nullableStringAdapter.toJson(writer, value_.postSlateEndTime)
        writer.name("postSlateContentUrl"); nullableStringAdapter.toJson(writer, value_.postSlateContentUrl)
        writer.name("licenseRefreshToken"); nullableStringAdapter.toJson(writer, value_.licenseRefreshToken)
        writer.name("keyframe"); nullableKeyframeMetadataAdapter.toJson(writer, value_.keyframeMetadata)
        writer.name("streamId"); nullableStringAdapter.toJson(writer, value_.streamID)
        writer.name("bumperSegment"); nullableListOfPromoAdapter.toJson(writer, value_.bumperSegment)
        writer.name("adType"); nullableAdInsertionTypeAdapter.toJson(writer, value_.adType)
        writer.name("ssaiAdProvider"); nullableStringAdapter.toJson(writer, value_.ssaiAdProvider)
        writer.name("csaiAdProvider"); nullableStringAdapter.toJson(writer, value_.csaiAdProvider)
        writer.name("csaiAdCuePointVmap"); nullableStringAdapter.toJson(writer, value_.csaiAdCuePointVmap)
        writer.name("csaiAdCuePointVast"); nullableListOfAdMetadataAdapter.toJson(writer, value_.csaiAdCuePointVast)
        writer.name("live360Enabled"); nullableBooleanAdapter.toJson(writer, value_.live360Enabled)
        writer.name("live360StartTime"); nullableStringAdapter.toJson(writer, value_.live360StartTime)
        writer.name("live360EndTime"); nullableStringAdapter.toJson(writer, value_.live360EndTime)
        writer.name("live360ContentId"); nullableStringAdapter.toJson(writer, value_.live360ContentId)
        writer.name("playbackDuration"); nullableLongAdapter.toJson(writer, value_.playbackExpiryDuration)
        writer.name("custom"); nullableMapOfStringAnyAdapter.toJson(writer,value_.custom)
        writer.endObject()
    }

    /**
     * Fixed label shown when the adapter is printed, for example in debugging output.
     */
    override fun toString(): String = "GeneratedJsonAdapter(ContentAuthorizationToken)"
}

/*
 * Converts ContentAuthorizationRequest to and from JSON, renaming several properties on the way,
 * such as deviceType to "deviceName" and primaryContentId to "prid". fromJson reads each known key
 * into a local variable, and for a property that has a default it also clears the bit in mask0 at
 * that key's option index. After the object closes, the mask picks the path. If every defaulted
 * property was present, the constructor is called directly. Otherwise Kotlin's synthetic defaults
 * constructor is called through reflection with the mask, so absent properties take their
 * defaults. toJson writes each property under its JSON key in the same order as the options list.
 */
package com.ixletor.vstb7.platform.model

import com.ixletor.vstb7.platform.DisplayResolution
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ContentAuthorizationRequestJsonAdapter(
  moshi: Moshi
) : JsonAdapter<ContentAuthorizationRequest>() {
  @Volatile
  private var constructorRef: Constructor<ContentAuthorizationRequest>? = null

  /**
   * A name's position here is the index selectName returns and, for defaulted properties, the bit
   * cleared in mask0; for example "playbackMode" is index 16 and clears bit 16, so reordering
   * breaks both.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("deviceName",
      "deviceId", "deviceManufacturer", "deviceModelName", "deviceModelNumber",
      "deviceYear", "deviceOs", "deviceOsVersion", "proxyDeviceId", "contentId",
      "mediaFormat", "contentTypeId", "catalogType", "drm", "delivery",
      "quality", "playbackMode", "prid", "eventId", "startTime", "endTime",
      "disableSsai", "supportedResolution", "supportedAudio",
      "supportedAudioCodecs", "supportedVideoCodecs", "urlParameters",
      "supportedMaxWVSecurityLevel", "custom")

  /**
   * Shared by every String property that must not be null; the name argument only labels Moshi's
   * lookup errors.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
      emptySet(), "deviceType")

  /**
   * Same String adapter, but declared nullable so its null result for a JSON null is kept rather
   * than turned into an exception.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "deviceManufacturer")

  private val mediaTypeAdapter: JsonAdapter<MediaType> = moshi.adapter(MediaType::class.java,
      emptySet(), "mediaType")

  private val consumptionTypeAdapter: JsonAdapter<ConsumptionType> =
      moshi.adapter(ConsumptionType::class.java, emptySet(), "consumptionType")

  private val drmTypeAdapter: JsonAdapter<DrmType> = moshi.adapter(DrmType::class.java,
      emptySet(), "drmType")

  private val deliveryAdapter: JsonAdapter<Delivery> = moshi.adapter(Delivery::class.java,
      emptySet(), "delivery")

  private val nullableQualityAdapter: JsonAdapter<Quality?> =
      moshi.adapter(Quality::class.java, emptySet(), "quality")

  private val nullablePlaybackModeAdapter: JsonAdapter<PlaybackMode?> =
      moshi.adapter(PlaybackMode::class.java, emptySet(), "playbackMode")

  private val displayResolutionAdapter: JsonAdapter<DisplayResolution> =
      moshi.adapter(DisplayResolution::class.java, emptySet(),
      "supportedResolution")

  private val nullableMapOfStringStringAdapter:
      JsonAdapter<Map<String, String>?> = moshi.adapter(Types.newParameterizedType(Map::class.java,
      String::class.java, String::class.java), emptySet(), "urlParameters")

  /**
   * Values are typed Any, so nested JSON comes back as Moshi's generic maps, lists, strings,
   * Double numbers and booleans.
   */
  private val nullableMapOfStringAnyAdapter: JsonAdapter<Map<String, Any>?> =
          moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java), emptySet(),
          "custom")

  override fun toString(): String = """GeneratedJsonAdapter(${"ContentAuthorizationRequest"})"""

  override fun fromJson(reader: JsonReader): ContentAuthorizationRequest {
    var deviceType: String? = null
    var deviceID: String? = null
    var deviceManufacturer: String? = null
    var deviceModelName: String? = null
    var deviceModelNumber: String? = null
    var deviceYear: String? = null
    var deviceOs: String? = null
    var deviceOsVersion: String? = null
    var proxyDeviceId: String? = null
    var contentId: String? = null
    var mediaFormat: MediaType? = null
    var contentTypeId: ConsumptionType? = null
    var catalogType: String? = null
    var drm: DrmType? = null
    var delivery: Delivery? = null
    var quality: Quality? = null
    var playbackMode: PlaybackMode? = null
    var primaryContentId: String? = null
    var eventId: String? = null
    var startTime: String? = null
    var endTime: String? = null
    var disableSSAI: String? = null
    var supportedResolution: DisplayResolution? = null
    var supportedAudio: String? = null
    var supportedAudioCodecs: String? = null
    var supportedVideoCodecs: String? = null
    var urlParameters: Map<String, String>? = null
    var supportedMaxWVSecurityLevel: String? = null
    var custom: Map<String, Any>? = null
    // Starts with all 32 bits set; a set bit left at the end means "use the default". Bits 29 to
    // 31 belong to no property and stay set.
    var mask0 = -1

    reader.beginObject()
    while (reader.hasNext()) {
      // Unknown names return -1 and are skipped; a repeated key overwrites the earlier value and
      // clears the same bit again.
      when (reader.selectName(this.options)) {
        // Required keys throw on a JSON null here, or through missingProperty after the loop if
        // absent, and never touch mask0.
        0 -> deviceType = stringAdapter.fromJson(reader)
            ?: throw Util.unexpectedNull("deviceType", "deviceName", reader)

        1 -> {
          deviceID = stringAdapter.fromJson(reader)
              ?: throw Util.unexpectedNull("deviceID", "deviceId", reader)
        }

        2 -> {
          deviceManufacturer = nullableStringAdapter.fromJson(reader)
          // 0x00000004.inv() clears bit 2, this key's option index; keys 3 to 8 below clear bits 3
          // to 8 the same way.
          mask0 = mask0 and 0x00000004.inv()
        }

        3 -> {
          deviceModelName = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000008.inv()
        }

        4 -> {
          deviceModelNumber = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000010.inv()
        }

        5 -> {
          deviceYear = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000020.inv()
        }

        6 -> {
          deviceOs = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000040.inv()
        }

        7 -> {
          deviceOsVersion = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000080.inv()
        }

        8 -> {
          proxyDeviceId = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000100.inv()
        }

        9 -> {
          contentId = stringAdapter.fromJson(reader)
              ?: throw Util.unexpectedNull("contentID", "contentId", reader)
        }

        10 -> {
          mediaFormat = mediaTypeAdapter.fromJson(reader)
              ?: throw Util.unexpectedNull("mediaType", "mediaFormat", reader)
        }

        11 -> {
          contentTypeId = consumptionTypeAdapter.fromJson(reader)
              ?: throw Util.unexpectedNull("consumptionType", "contentTypeId",
                  reader)
        }

        12 -> {
          catalogType = stringAdapter.fromJson(reader)
              ?: throw Util.unexpectedNull("catalogType", "catalogType", reader)
        }

        13 -> {
          drm = drmTypeAdapter.fromJson(reader)
              ?: throw Util.unexpectedNull("drmType", "drm", reader)
        }

        14 -> {
          // delivery rejects null yet clears bit 14, so it is non-null with a default. A cleared
          // bit therefore implies a non-null value, which is why the direct-constructor branch
          // casts it without a check.
          delivery = deliveryAdapter.fromJson(reader)
              ?: throw Util.unexpectedNull("delivery", "delivery", reader)
          mask0 = mask0 and 0x00004000.inv()
        }

        // quality changes no bit, so bit 15 stays set and whatever was read, or null, reaches the
        // constructor as is.
        15 -> quality = nullableQualityAdapter.fromJson(reader)

        16 -> {
          playbackMode = nullablePlaybackModeAdapter.fromJson(reader)
          // From here the mask is written as a complement, e.g. 0xfffeffff keeps every bit except
          // bit 16. The literal is too large for Int, so it is a Long, and toInt() keeps its low
          // 32 bits as a negative Int.
          mask0 = mask0 and 0xfffeffff.toInt()
        }

        17 -> {
          primaryContentId = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffdffff.toInt()
        }

        18 -> {
          eventId = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffbffff.toInt()
        }

        19 -> {
          startTime = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfff7ffff.toInt()
        }

        20 -> {
          endTime = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffefffff.toInt()
        }

        21 -> {
          disableSSAI = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffdfffff.toInt()
        }

        22 -> {
          // supportedResolution and supportedAudio are required, so bits 22 and 23 stay set.
          supportedResolution = displayResolutionAdapter.fromJson(reader)
              ?: throw Util.unexpectedNull("supportedResolution",
                  "supportedResolution", reader)
        }

        23 -> {
          supportedAudio = stringAdapter.fromJson(reader)
              ?: throw Util.unexpectedNull("supportedAudio", "supportedAudio",
                  reader)
        }

        24 -> {
          supportedAudioCodecs = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfeffffff.toInt()
        }

        25 -> {
          supportedVideoCodecs = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfdffffff.toInt()
        }

        26 -> {
          urlParameters = nullableMapOfStringStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfbffffff.toInt()
        }

        27 -> {
          supportedMaxWVSecurityLevel = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xf7ffffff.toInt()
        }

        28 -> {
          custom = nullableMapOfStringAnyAdapter.fromJson(reader)
          // Bit 28 belongs to custom, the last option; nothing clears bits above it.
          mask0 = mask0 and 0xefffffff.toInt()

        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xe0c0be03 has set bits only at 0, 1, 9 to 13, 15, 22, 23 and 29 to 31, which are the
    // required properties, quality and the unused bits. Equality means every defaulted key was
    // read. Example: a body missing only "eventId" leaves bit 18 set, making the mask 0xe0c4be03,
    // so the reflective branch runs instead.
    if (mask0 == 0xe0c0be03.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return ContentAuthorizationRequest(deviceType = deviceType ?:
      throw Util.missingProperty("deviceType", "deviceName", reader),
          deviceID = deviceID ?: throw Util.missingProperty("deviceID", "deviceId",
              reader), deviceManufacturer = deviceManufacturer,
          deviceModelName = deviceModelName, deviceModelNumber = deviceModelNumber,
          deviceYear = deviceYear, deviceOs = deviceOs, deviceOsVersion =
          deviceOsVersion, proxyDeviceID = proxyDeviceId, contentID = contentId
              ?: throw Util.missingProperty("contentID", "contentId", reader),
          mediaType = mediaFormat ?: throw Util.missingProperty("mediaType",
              "mediaFormat", reader), consumptionType = contentTypeId ?:
          throw Util.missingProperty("consumptionType", "contentTypeId", reader),
          catalogType = catalogType ?: throw Util.missingProperty("catalogType",
              "catalogType", reader), drmType = drm ?: throw Util.missingProperty("drmType",
          "drm", reader), delivery = delivery as Delivery, quality = quality, playbackMode =
              playbackMode, primaryContentId = primaryContentId, eventId = eventId,
          startTime = startTime, endTime = endTime, disableSSAI = disableSSAI,
          supportedResolution = supportedResolution ?: throw Util.missingProperty("supportedResolution",
              "supportedResolution", reader), supportedAudio = supportedAudio ?:
          throw Util.missingProperty("supportedAudio", "supportedAudio", reader),
          supportedAudioCodecs = supportedAudioCodecs, supportedVideoCodecs =
              supportedVideoCodecs, urlParameters = urlParameters, supportedMaxWVSecurityLevel
          = supportedMaxWVSecurityLevel, custom = custom)
    } else {
      // Reflectively invoke the synthetic defaults constructor
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<ContentAuthorizationRequest> =
          this.constructorRef ?: ContentAuthorizationRequest::class.java.getDeclaredConstructor(String::class.java,
                  String::class.java, String::class.java, String::class.java,
                  String::class.java, String::class.java, String::class.java,
                  String::class.java, String::class.java, String::class.java,
                  MediaType::class.java, ConsumptionType::class.java,
                  String::class.java, DrmType::class.java, Delivery::class.java, Quality::class.java,
                  PlaybackMode::class.java, String::class.java, String::class.java, String::class.java,
                  String::class.java, String::class.java, DisplayResolution::class.java,
                  String::class.java, String::class.java, String::class.java, Map::class.java,
                  String::class.java, Map::class.java, Int::class.javaPrimitiveType,
                  Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // The getDeclaredConstructor types above must match the class's constructor parameters in
      // order, followed by the Int mask and the marker class, so a change to the class needs both
      // lists updated. For each set bit, the defaults constructor ignores the passed value (here a
      // null local) and uses the default. Required properties are still checked here, so a missing
      // one throws before construction.
      return localConstructor.newInstance(
          deviceType ?: throw Util.missingProperty("deviceType", "deviceName", reader),
          deviceID ?: throw Util.missingProperty("deviceID", "deviceId", reader),
          deviceManufacturer,
          deviceModelName,
          deviceModelNumber,
          deviceYear,
          deviceOs,
          deviceOsVersion,
          proxyDeviceId,
          contentId ?: throw Util.missingProperty("contentID", "contentId", reader),
          mediaFormat ?: throw Util.missingProperty("mediaType", "mediaFormat", reader),
          contentTypeId ?: throw Util.missingProperty("consumptionType", "contentTypeId", reader),
          catalogType ?: throw Util.missingProperty("catalogType", "catalogType", reader),
          drm ?: throw Util.missingProperty("drmType", "drm", reader),
          delivery, quality, playbackMode, primaryContentId, eventId, startTime, endTime, disableSSAI,
          supportedResolution ?: throw Util.missingProperty("supportedResolution", "supportedResolution", reader),
          supportedAudio ?: throw Util.missingProperty("supportedAudio", "supportedAudio", reader),
          supportedAudioCodecs, supportedVideoCodecs, urlParameters, supportedMaxWVSecurityLevel, custom,
          mask0, null)
    }
  }

  override fun toJson(writer: JsonWriter, value: ContentAuthorizationRequest?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    // deviceType is written under "deviceName", the same key fromJson reads it from.
    writer.name("deviceName")
    stringAdapter.toJson(writer, value.deviceType)

    writer.name("deviceId")
    stringAdapter.toJson(writer, value.deviceID)

    writer.name("deviceManufacturer")
    nullableStringAdapter.toJson(writer, value.deviceManufacturer)

    writer.name("deviceModelName")
    nullableStringAdapter.toJson(writer, value.deviceModelName)

    writer.name("deviceModelNumber")
    nullableStringAdapter.toJson(writer, value.deviceModelNumber)

    writer.name("deviceYear")
    nullableStringAdapter.toJson(writer, value.deviceYear)

    writer.name("deviceOs")
    nullableStringAdapter.toJson(writer, value.deviceOs)

    writer.name("deviceOsVersion")
    nullableStringAdapter.toJson(writer, value.deviceOsVersion)

    writer.name("proxyDeviceId")
    nullableStringAdapter.toJson(writer, value.proxyDeviceID)

    writer.name("contentId")
    stringAdapter.toJson(writer, value.contentID)

    writer.name("mediaFormat")
    mediaTypeAdapter.toJson(writer, value.mediaType)

    // consumptionType goes out as "contentTypeId" and mediaType above as "mediaFormat", matching
    // option indices 11 and 10.
    writer.name("contentTypeId")
    consumptionTypeAdapter.toJson(writer, value.consumptionType)

    writer.name("catalogType")
    stringAdapter.toJson(writer, value.catalogType)

    writer.name("drm")
    drmTypeAdapter.toJson(writer, value.drmType)

    writer.name("delivery")
    deliveryAdapter.toJson(writer, value.delivery)

    writer.name("quality")
    nullableQualityAdapter.toJson(writer, value.quality)

    writer.name("playbackMode")
    nullablePlaybackModeAdapter.toJson(writer, value.playbackMode)

    // primaryContentId uses the short key "prid", which fromJson reads at index 17.
    writer.name("prid")
    nullableStringAdapter.toJson(writer, value.primaryContentId)

    writer.name("eventId")
    nullableStringAdapter.toJson(writer, value.eventId)

    writer.name("startTime")
    nullableStringAdapter.toJson(writer, value.startTime)

    writer.name("endTime")
    nullableStringAdapter.toJson(writer, value.endTime)

    writer.name("disableSsai")
    nullableStringAdapter.toJson(writer, value.disableSSAI)

    writer.name("supportedResolution")
    displayResolutionAdapter.toJson(writer, value.supportedResolution)

    writer.name("supportedAudio")
    stringAdapter.toJson(writer, value.supportedAudio)

    writer.name("supportedAudioCodecs")
    nullableStringAdapter.toJson(writer, value.supportedAudioCodecs)

    writer.name("supportedVideoCodecs")
    nullableStringAdapter.toJson(writer, value.supportedVideoCodecs)

    writer.name("urlParameters")
    nullableMapOfStringStringAdapter.toJson(writer, value.urlParameters)

    writer.name("supportedMaxWVSecurityLevel")
    nullableStringAdapter.toJson(writer, value.supportedMaxWVSecurityLevel)

      // Each value of custom is written by Moshi's Any adapter, which picks an adapter from the
      // value's runtime type.
      writer.name("custom")
      nullableMapOfStringAnyAdapter.toJson(writer, value.custom)

    writer.endObject()
  }
}

/*
 * Reads and writes APSBidRequest as JSON, using one Moshi adapter per property type, including
 * parameterized ones for the impression list and the String-to-Any extension map. fromJson stores
 * each field in a local and records in a bit mask which of the two defaulted parameters appeared.
 * It then calls either the primary constructor or the Kotlin defaults constructor, which is looked
 * up by reflection and cached in constructorRef. Required fields throw when null or absent on both
 * paths.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class APSBidRequestJsonAdapter(
  moshi: Moshi
) : JsonAdapter<APSBidRequest>() {
  private val options: JsonReader.Options = JsonReader.Options.of("id", "app", "device", "imp",
      "regs", "customExtensions")

  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "id")

  private val aPSApplicationAdapter: JsonAdapter<APSApplication> =
      moshi.adapter(APSApplication::class.java, emptySet(), "application")

  private val aPSDeviceInfoAdapter: JsonAdapter<APSDeviceInfo> =
      moshi.adapter(APSDeviceInfo::class.java, emptySet(), "device")

  private val listOfAPSVideoImpressionAdapter: JsonAdapter<List<APSVideoImpression>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, APSVideoImpression::class.java),
      emptySet(), "videoImpressions")

  private val aPSRegulationAdapter: JsonAdapter<APSRegulation> =
      moshi.adapter(APSRegulation::class.java, emptySet(), "regulation")

  private val nullableMapOfStringAnyAdapter: JsonAdapter<Map<String, Any>?> =
      moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java),
      emptySet(), "customExtensions")

  @Volatile
  private var constructorRef: Constructor<APSBidRequest>? = null

  override fun fromJson(reader: JsonReader): APSBidRequest {
    var id: String? = null
    var application: APSApplication? = null
    var device: APSDeviceInfo? = null
    var videoImpressions: List<APSVideoImpression>? = null
    var regulation: APSRegulation? = null
    var customExtensions: Map<String, Any>? = null
    // Each cleared bit marks a defaulted parameter that was present in the JSON.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          id = nullableStringAdapter.fromJson(reader)
          // Clearing bit 0 records that id was present, even as JSON null, so an explicit null
          // stays null instead of becoming a new UUID.
          mask0 = mask0 and 0x1.inv()
        }
        // A JSON null in any required field throws here, before the missing-property checks run.
        1 -> application = aPSApplicationAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("application", "app", reader)
        2 -> device = aPSDeviceInfoAdapter.fromJson(reader) ?: throw Util.unexpectedNull("device",
            "device", reader)
        3 -> videoImpressions = listOfAPSVideoImpressionAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("videoImpressions", "imp", reader)
        4 -> regulation = aPSRegulationAdapter.fromJson(reader) ?: throw Util.unexpectedNull("regulation", "regs", reader)
        5 -> {
          customExtensions = nullableMapOfStringAnyAdapter.fromJson(reader)
          // Bit 5 matches the parameter position of customExtensions, and clearing it marks that
          // key as present.
          mask0 = mask0 and 0x20.inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // -34 is -1 with bits 0 and 5 cleared, meaning both defaulted keys were present; if only "id"
    // appeared, mask0 is -2 and the else branch runs.
    if (mask0 == -34) {
      // All parameters with defaults are set, invoke the constructor directly.
      return APSBidRequest(
          id = id,
          application = application ?: throw Util.missingProperty("application", "app", reader),
          device = device ?: throw Util.missingProperty("device", "device", reader),
          videoImpressions = videoImpressions ?: throw Util.missingProperty("videoImpressions", "imp", reader),
          regulation = regulation ?: throw Util.missingProperty("regulation", "regs", reader),
          customExtensions = customExtensions
      )
    } else {
      // Invoke the synthetic defaults constructor so missing parameters get their defaults.
      val localConstructor: Constructor<APSBidRequest> = this.constructorRef
          ?: APSBidRequest::class.java.getDeclaredConstructor(String::class.java,
              APSApplication::class.java, APSDeviceInfo::class.java, List::class.java,
              APSRegulation::class.java, Map::class.java, Int::class.javaPrimitiveType,
              Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // Arguments follow the signature looked up above. Bits still set in mask0 tell the
      // constructor to use the defaults: bit 0 gives a random UUID id and bit 5 gives null
      // extensions. The trailing null fills the marker slot.
      return localConstructor.newInstance(
          id,
          application ?: throw Util.missingProperty("application", "app", reader),
          device ?: throw Util.missingProperty("device", "device", reader),
          videoImpressions ?: throw Util.missingProperty("videoImpressions", "imp", reader),
          regulation ?: throw Util.missingProperty("regulation", "regs", reader),
          customExtensions,
          mask0,
          null
      )
    }
  }

  /**
   * All six keys are written in a fixed order, and null id or customExtensions values pass through
   * the nullable adapters.
   */
  override fun toJson(writer: JsonWriter, value: APSBidRequest?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    nullableStringAdapter.toJson(writer, value.id)
    writer.name("app")
    aPSApplicationAdapter.toJson(writer, value.application)
    writer.name("device")
    aPSDeviceInfoAdapter.toJson(writer, value.device)
    writer.name("imp")
    listOfAPSVideoImpressionAdapter.toJson(writer, value.videoImpressions)
    writer.name("regs")
    aPSRegulationAdapter.toJson(writer, value.regulation)
    writer.name("customExtensions")
    nullableMapOfStringAnyAdapter.toJson(writer, value.customExtensions)
    writer.endObject()
  }

  /**
   * Capacity 35 is the exact length: 21 for "GeneratedJsonAdapter(", 13 for "APSBidRequest" and 1
   * for ")".
   */
  override fun toString(): String = buildString(35) {
    append("GeneratedJsonAdapter(").append("APSBidRequest").append(')')
  }
}

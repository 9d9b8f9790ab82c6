/*
 * Reads and writes APSDeviceInfo JSON, translating the short keys ua, dnt, ifa, w and h. fromJson
 * collects values into nullable locals and clears a mask bit for each defaulted property it sees.
 * When model, make and customExtensions all appeared, it calls the normal constructor; otherwise a
 * cached reflective defaults constructor fills the rest. toJson writes every property in a fixed
 * order.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.lang.reflect.Constructor
import com.squareup.moshi.internal.Util

/**
 * JSON adapter for [APSDeviceInfo]; `model`, `make` and `customExtensions` fall back to the
 * class defaults when absent.
 */
public class APSDeviceInfoJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<APSDeviceInfo>() {
  /**
   * selectName returns the position in this list, and the when branches and mask bits in fromJson
   * depend on it, so reordering breaks decoding.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("ua", "dnt", "ifa", "w",
      "h", "model", "language", "make", "customExtensions")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
      emptySet(), "userAgent")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
      emptySet(), "privacyRule")

  /**
   * Nullable, so an explicit JSON null for customExtensions is accepted rather than rejected.
   */
  private val nullableMapOfStringAnyAdapter: JsonAdapter<Map<String, Any>?> =
      moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java),
      emptySet(), "customExtensions")

  @Volatile
  private var constructorRef: Constructor<APSDeviceInfo>? = null

  /**
   * Throws if a required key is missing or a non-nullable value is JSON null; unknown keys are
   * skipped.
   */
  public override fun fromJson(reader: JsonReader): APSDeviceInfo {
    // Null means the key has not been seen yet; a repeated key overwrites the earlier value.
    var userAgent: String? = null
    var privacyRule: Int? = null
    var advertisingID: String? = null
    var width: Int? = null
    var height: Int? = null
    var model: String? = null
    var language: String? = null
    var make: String? = null
    var customExtensions: Map<String, Any>? = null
    // A cleared bit marks a parameter with a default value that was present in the JSON
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> userAgent = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("userAgent",
            "ua", reader)
        1 -> privacyRule = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("privacyRule",
            "dnt", reader)
        2 -> advertisingID = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("advertisingID",
            "ifa", reader)
        3 -> width = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("width", "w", reader)
        4 -> height = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("height", "h",
            reader)
        5 -> {
          model = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("model", "model",
              reader)
          // 0x20 is 1 shl 5, matching model's position among the constructor parameters; make uses
          // 0x80 and customExtensions uses 0x100 the same way.
          mask0 = mask0 and (0x20).inv()
        }
        6 -> language = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("language",
            "language", reader)
        7 -> {
          make = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("make", "make",
              reader)
          mask0 = mask0 and (0x80).inv()
        }
        8 -> {
          // An explicit null still clears the bit, so the result holds that null instead of the
          // default.
          customExtensions = nullableMapOfStringAnyAdapter.fromJson(reader)
          mask0 = mask0 and (0x100).inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Discards the value together with any nested objects or arrays.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Example: with all three keys read, bits 0x20, 0x80 and 0x100 are cleared, giving the inverse
    // of 0x1A0; if make is missing, 0x80 remains set and the defaults path runs.
    if (mask0 == (0x20 or 0x80 or 0x100).inv()) {
      // Every parameter with a default value was present, so the primary constructor is used
      return APSDeviceInfo(
          userAgent = userAgent ?: throw Util.missingProperty("userAgent", "ua", reader),
          privacyRule = privacyRule ?: throw Util.missingProperty("privacyRule", "dnt", reader),
          advertisingID = advertisingID ?: throw Util.missingProperty("advertisingID", "ifa",
              reader),
          width = width ?: throw Util.missingProperty("width", "w", reader),
          height = height ?: throw Util.missingProperty("height", "h", reader),
          model = model as String,
          language = language ?: throw Util.missingProperty("language", "language", reader),
          make = make as String,
          customExtensions = customExtensions
      )
    } else {
      // Let the defaults constructor fill in the missing parameters selected by the mask
      val localConstructor: Constructor<APSDeviceInfo> = this.constructorRef
          ?: APSDeviceInfo::class.java.getDeclaredConstructor(String::class.java,
              Int::class.javaPrimitiveType, String::class.java, Int::class.javaPrimitiveType,
              Int::class.javaPrimitiveType, String::class.java, String::class.java,
              String::class.java, Map::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
              .also { this.constructorRef = it }
      // Set bits in the mask select the parameters to replace with defaults, so a null model or
      // make passed here is ignored; the final null fills the marker parameter.
      return localConstructor.newInstance(
          userAgent ?: throw Util.missingProperty("userAgent", "ua", reader),
          privacyRule ?: throw Util.missingProperty("privacyRule", "dnt", reader),
          advertisingID ?: throw Util.missingProperty("advertisingID", "ifa", reader),
          width ?: throw Util.missingProperty("width", "w", reader),
          height ?: throw Util.missingProperty("height", "h", reader),
          model,
          language ?: throw Util.missingProperty("language", "language", reader),
          make,
          customExtensions,
          mask0,
          null
      )
    }
  }

  /**
   * A null customExtensions is still named; whether the null is emitted depends on the writer's
   * serializeNulls setting.
   */
  public override fun toJson(writer: JsonWriter, value_: APSDeviceInfo?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("ua")
    stringAdapter.toJson(writer, value_.userAgent)
    writer.name("dnt")
    intAdapter.toJson(writer, value_.privacyRule)
    writer.name("ifa")
    stringAdapter.toJson(writer, value_.advertisingID)
    writer.name("w")
    intAdapter.toJson(writer, value_.width)
    writer.name("h")
    intAdapter.toJson(writer, value_.height)
    writer.name("model")
    stringAdapter.toJson(writer, value_.model)
    writer.name("language")
    stringAdapter.toJson(writer, value_.language)
    writer.name("make")
    stringAdapter.toJson(writer, value_.make)
    writer.name("customExtensions")
    nullableMapOfStringAnyAdapter.toJson(writer, value_.customExtensions)
    writer.endObject()
  }

  /**
   * 35 is the exact length of the resulting text.
   */
  public override fun toString(): String {
    return buildString(35) {
        append("GeneratedJsonAdapter(").append("APSDeviceInfo").append(')')
      }
  }
}

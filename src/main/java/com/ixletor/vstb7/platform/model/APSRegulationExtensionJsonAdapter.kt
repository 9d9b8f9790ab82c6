/*
 * Reads and writes APSRegulationExtension JSON with the keys us_privacy and customExtensions.
 * fromJson requires us_privacy and tracks in a one-bit mask whether customExtensions appeared. It
 * calls the normal constructor when the key appeared, or a cached reflective defaults constructor
 * when it did not. toJson writes both properties.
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
 * JSON adapter for [APSRegulationExtension]; `customExtensions` falls back to the class
 * default when absent.
 */
public class APSRegulationExtensionJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<APSRegulationExtension>() {
  /**
   * Indexes 0 and 1 returned by selectName drive the when branches below.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("us_privacy", "customExtensions")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
      emptySet(), "privacyToken")

  private val nullableMapOfStringAnyAdapter: JsonAdapter<Map<String, Any>?> =
      moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java),
      emptySet(), "customExtensions")

  @Volatile
  private var constructorRef: Constructor<APSRegulationExtension>? = null

  public override fun fromJson(reader: JsonReader): APSRegulationExtension {
    var privacyToken: String? = null
    var customExtensions: Map<String, Any>? = null
    // A cleared bit marks a parameter with a default value that was present in the JSON
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A JSON null for us_privacy is rejected here, and a missing us_privacy is rejected after
        // the loop.
        0 -> privacyToken = stringAdapter.fromJson(reader)
            ?: throw Util.unexpectedNull("privacyToken", "us_privacy", reader)
        1 -> {
          customExtensions = nullableMapOfStringAnyAdapter.fromJson(reader)
          // 0x2 is 1 shl 1, the position of customExtensions among the constructor parameters; an
          // explicit null still clears it.
          mask0 = mask0 and (0x2).inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Example: when customExtensions was read, the mask is -1 without bit 0x2, which equals the
    // inverse of 2; otherwise it stays -1 and the defaults constructor supplies the missing map.
    if (mask0 == (0x2).inv()) {
      // Every parameter with a default value was present, so the primary constructor is used
      return APSRegulationExtension(
          privacyToken = privacyToken
              ?: throw Util.missingProperty("privacyToken", "us_privacy", reader),
          customExtensions = customExtensions
      )
    } else {
      // Let the defaults constructor fill in the missing parameters selected by the mask
      val localConstructor: Constructor<APSRegulationExtension> = this.constructorRef
          ?: APSRegulationExtension::class.java.getDeclaredConstructor(String::class.java,
              Map::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
              .also { this.constructorRef = it }
      // The mask keeps bit 0x2 set, so the null customExtensions passed here is replaced by its
      // default; the last null fills the marker parameter.
      return localConstructor.newInstance(
          privacyToken ?: throw Util.missingProperty("privacyToken", "us_privacy", reader),
          customExtensions,
          mask0,
          null
      )
    }
  }

  public override fun toJson(writer: JsonWriter, value_: APSRegulationExtension?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("us_privacy")
    stringAdapter.toJson(writer, value_.privacyToken)
    writer.name("customExtensions")
    nullableMapOfStringAnyAdapter.toJson(writer, value_.customExtensions)
    writer.endObject()
  }

  /**
   * 44 is the exact length of the resulting text.
   */
  public override fun toString(): String {
    return buildString(44) {
        append("GeneratedJsonAdapter(").append("APSRegulationExtension").append(')')
      }
  }
}

/*
 * Reads and writes APSApplicationExtension JSON. fromJson records in a bit mask whether
 * customExtensions appeared. If it did, the primary constructor is called. Otherwise a reflected
 * default-argument constructor is used, so the declared default applies. That constructor is
 * looked up once and cached in constructorRef.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class APSApplicationExtensionJsonAdapter(
  moshi: Moshi
) : JsonAdapter<APSApplicationExtension>() {
  private val options: JsonReader.Options = JsonReader.Options.of("inventorypartnerdomain",
      "customExtensions")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "inventoryPartnerDomain")

  private val nullableMapOfStringAnyAdapter: JsonAdapter<Map<String, Any>?> =
      moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java),
      emptySet(), "customExtensions")

  /**
   * Volatile, so a constructor cached by one thread is seen by others; concurrent first calls may
   * both look it up, which only repeats the lookup.
   */
  @Volatile
  private var constructorRef: Constructor<APSApplicationExtension>? = null

  public override fun fromJson(reader: JsonReader): APSApplicationExtension {
    var inventoryPartnerDomain: String? = null
    var customExtensions: Map<String, Any>? = null
    // All bits start set, meaning every defaultable parameter takes its default; bit 1 matches
    // parameter index 1, customExtensions.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> inventoryPartnerDomain = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
            "inventoryPartnerDomain", "inventorypartnerdomain", reader)
        1 -> {
          customExtensions = nullableMapOfStringAnyAdapter.fromJson(reader)
          // Clearing bit 1 marks customExtensions as supplied, even when its JSON value is null.
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Example: with customExtensions present, mask0 is 0xfffffffd and the primary constructor
    // runs. Without it, mask0 stays -1 and the else branch passes -1, so the default null is used.
    if (mask0 == 0xfffffffd.toInt()) {
      return APSApplicationExtension(
          inventoryPartnerDomain = inventoryPartnerDomain ?: throw Util.missingProperty(
              "inventoryPartnerDomain", "inventorypartnerdomain", reader),
          customExtensions = customExtensions
      )
    } else {
      val localConstructor = constructorRef ?:
          APSApplicationExtension::class.java.getDeclaredConstructor(String::class.java,
              Map::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
              .also { constructorRef = it }
      // Arguments follow the reflected signature: the two properties, then the mask, then null for
      // the marker parameter.
      return localConstructor.newInstance(
          inventoryPartnerDomain ?: throw Util.missingProperty("inventoryPartnerDomain",
              "inventorypartnerdomain", reader),
          customExtensions,
          mask0,
          null
      )
    }
  }

  public override fun toJson(writer: JsonWriter, value: APSApplicationExtension?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("inventorypartnerdomain")
    stringAdapter.toJson(writer, value.inventoryPartnerDomain)
    writer.name("customExtensions")
    nullableMapOfStringAnyAdapter.toJson(writer, value.customExtensions)
    writer.endObject()
  }

  public override fun toString(): String = buildString(45) {
      append("GeneratedJsonAdapter(").append("APSApplicationExtension").append(')') }
}

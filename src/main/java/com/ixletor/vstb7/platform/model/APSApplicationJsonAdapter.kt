/*
 * Reads and writes APSApplication JSON. One shared string adapter handles the string fields, and
 * nested objects go to the content, extension and map adapters taken from the same Moshi instance.
 * fromJson collects each key into a local and tracks in mask0 whether customExtensions appeared.
 * After the object closes, it checks every required field. The mask decides which constructor
 * builds the result, and the reflected one is cached in constructorRef.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class APSApplicationJsonAdapter(
  moshi: Moshi
) : JsonAdapter<APSApplication>() {
  /**
   * Key order fixes the indexes that selectName returns below: id is 0 and customExtensions is 7.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "name", "domain", "bundle",
      "storeurl", "content", "ext", "customExtensions")

  /**
   * Shared by id, name, domain, bundle and storeURL.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "id")

  private val aPSContentAdapter: JsonAdapter<APSContent> = moshi.adapter(APSContent::class.java,
      emptySet(), "content")

  private val aPSApplicationExtensionAdapter: JsonAdapter<APSApplicationExtension> =
      moshi.adapter(APSApplicationExtension::class.java, emptySet(), "appExtension")

  private val nullableMapOfStringAnyAdapter: JsonAdapter<Map<String, Any>?> =
      moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java),
      emptySet(), "customExtensions")

  /**
   * Holds the default-argument constructor after its first reflective lookup.
   */
  @Volatile
  private var constructorRef: Constructor<APSApplication>? = null

  public override fun fromJson(reader: JsonReader): APSApplication {
    var id: String? = null
    var name: String? = null
    var domain: String? = null
    var bundle: String? = null
    var storeURL: String? = null
    var content: APSContent? = null
    var appExtension: APSApplicationExtension? = null
    var customExtensions: Map<String, Any>? = null
    // Bit 7 stands for parameter index 7, customExtensions; a set bit means that parameter takes
    // its default.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
        1 -> name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name",
            reader)
        2 -> domain = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("domain",
            "domain", reader)
        3 -> bundle = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("bundle", "bundle",
            reader)
        4 -> storeURL = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("storeURL",
            "storeurl", reader)
        // Nested objects are decoded by their own adapters; a JSON null for content or ext fails
        // at once.
        5 -> content = aPSContentAdapter.fromJson(reader) ?: throw Util.unexpectedNull("content",
            "content", reader)
        6 -> appExtension = aPSApplicationExtensionAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("appExtension", "ext", reader)
        7 -> {
          customExtensions = nullableMapOfStringAnyAdapter.fromJson(reader)
          // 0xffffff7f clears only bit 7; a null JSON value still counts as supplied.
          mask0 = mask0 and 0xffffff7f.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Example: a payload with all eight keys leaves mask0 at 0xffffff7f and uses the primary
    // constructor. One lacking customExtensions keeps -1 and takes the else branch.
    if (mask0 == 0xffffff7f.toInt()) {
      return APSApplication(
          id = id ?: throw Util.missingProperty("id", "id", reader),
          name = name ?: throw Util.missingProperty("name", "name", reader),
          domain = domain ?: throw Util.missingProperty("domain", "domain", reader),
          bundle = bundle ?: throw Util.missingProperty("bundle", "bundle", reader),
          storeURL = storeURL ?: throw Util.missingProperty("storeURL", "storeurl", reader),
          content = content ?: throw Util.missingProperty("content", "content", reader),
          appExtension = appExtension ?: throw Util.missingProperty("appExtension", "ext", reader),
          customExtensions = customExtensions
      )
    } else {
      // The signature lists the eight property types, then the int mask and the marker type that
      // Kotlin's default-argument constructor expects.
      val localConstructor = constructorRef ?:
          APSApplication::class.java.getDeclaredConstructor(String::class.java, String::class.java,
              String::class.java, String::class.java, String::class.java, APSContent::class.java,
              APSApplicationExtension::class.java, Map::class.java, Int::class.javaPrimitiveType,
              Util.DEFAULT_CONSTRUCTOR_MARKER)
              .also { constructorRef = it }
      // Required fields are checked in declaration order, so the first absent one is the one
      // reported.
      return localConstructor.newInstance(
          id ?: throw Util.missingProperty("id", "id", reader),
          name ?: throw Util.missingProperty("name", "name", reader),
          domain ?: throw Util.missingProperty("domain", "domain", reader),
          bundle ?: throw Util.missingProperty("bundle", "bundle", reader),
          storeURL ?: throw Util.missingProperty("storeURL", "storeurl", reader),
          content ?: throw Util.missingProperty("content", "content", reader),
          appExtension ?: throw Util.missingProperty("appExtension", "ext", reader),
          customExtensions,
          mask0,
          null
      )
    }
  }

  /**
   * Writes all eight keys in declaration order, with nested objects going through their adapters;
   * a null value must be handled by wrapping in nullSafe.
   */
  public override fun toJson(writer: JsonWriter, value: APSApplication?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    stringAdapter.toJson(writer, value.id)
    writer.name("name")
    stringAdapter.toJson(writer, value.name)
    writer.name("domain")
    stringAdapter.toJson(writer, value.domain)
    writer.name("bundle")
    stringAdapter.toJson(writer, value.bundle)
    writer.name("storeurl")
    stringAdapter.toJson(writer, value.storeURL)
    writer.name("content")
    aPSContentAdapter.toJson(writer, value.content)
    writer.name("ext")
    aPSApplicationExtensionAdapter.toJson(writer, value.appExtension)
    writer.name("customExtensions")
    nullableMapOfStringAnyAdapter.toJson(writer, value.customExtensions)
    writer.endObject()
  }

  /**
   * Capacity 36 equals the length of GeneratedJsonAdapter(APSApplication).
   */
  public override fun toString(): String = buildString(36) {
      append("GeneratedJsonAdapter(").append("APSApplication").append(')') }
}

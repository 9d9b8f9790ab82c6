/*
 * Converts KeyframeMetadata to and from JSON with Moshi, matching keys by their position in a
 * fixed name table and passing values to string, list and int adapters. Reading gathers each field
 * into a nullable local and records in a bit mask whether the optional name key appeared. It then
 * builds the object either directly or through the Kotlin default-argument constructor. Writing
 * emits all seven keys in table order.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class KeyframeMetadataJsonAdapter(moshi: Moshi) : JsonAdapter<KeyframeMetadata>() {
  /**
   * Index order must match the when branches in fromJson: 0 is name, 1 is ia, and so on through 6
   * for columns. Reordering one without the other stores values in the wrong field.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("name", "ia", "frequency",
      "width", "height", "rows", "columns")

  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "genericName")

  private val listOfStringAdapter: JsonAdapter<List<String>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), emptySet(),
          "spriteSuffixes")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
      emptySet(), "thumbnailFrequency")

  /**
   * Lazily resolved default-argument constructor. It is volatile so a lookup by one thread is
   * visible to others; two threads racing here only repeat the same lookup.
   */
  @Volatile
  private var constructorRef: Constructor<KeyframeMetadata>? = null

  override fun fromJson(reader: JsonReader): KeyframeMetadata {
    var genericName: String? = null
    var spriteSuffixes: List<String>? = null
    var thumbnailFrequency: Int? = null
    var thumbnailWidth: Int? = null
    var thumbnailHeight: Int? = null
    var numberOfRows: Int? = null
    var numberOfColumns: Int? = null
    // All bits set means every defaultable parameter keeps its default; only bit 0, for the name
    // parameter, is ever cleared.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          // Clear the default bit: the property was present in the JSON.
          genericName = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          // An explicit JSON null for a required key throws at once, while a repeated key simply
          // overwrites the earlier value.
          spriteSuffixes = listOfStringAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("spriteSuffixes", "ia", reader)
        }
        2 -> {
          thumbnailFrequency = intAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("thumbnailFrequency", "frequency", reader)
        }
        3 -> {
          thumbnailWidth = intAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("thumbnailWidth", "width", reader)
        }
        4 -> {
          thumbnailHeight = intAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("thumbnailHeight", "height", reader)
        }
        5 -> {
          numberOfRows = intAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("numberOfRows", "rows", reader)
        }
        6 -> {
          numberOfColumns = intAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("numberOfColumns", "columns", reader)
        }
      }
    }
    reader.endObject()
    // The mask equals 0xfffffffe only when name appeared, so no default is needed and the plain
    // constructor is used; otherwise the name default must come from the synthetic constructor.
    if (mask0 == 0xfffffffe.toInt()) {
      return KeyframeMetadata(
          genericName = genericName,
          spriteSuffixes = spriteSuffixes ?: throw Util.missingProperty("spriteSuffixes", "ia", reader),
          thumbnailFrequency = thumbnailFrequency ?: throw Util.missingProperty("thumbnailFrequency", "frequency", reader),
          thumbnailWidth = thumbnailWidth ?: throw Util.missingProperty("thumbnailWidth", "width", reader),
          thumbnailHeight = thumbnailHeight ?: throw Util.missingProperty("thumbnailHeight", "height", reader),
          numberOfRows = numberOfRows ?: throw Util.missingProperty("numberOfRows", "rows", reader),
          numberOfColumns = numberOfColumns ?: throw Util.missingProperty("numberOfColumns", "columns", reader)
      )
    } else {
      // Lookup types are the seven property types, one more int for the mask, and the marker
      // class. For example, with name absent mask0 stays -1, and bit 0 tells the constructor to
      // apply the name default.
      val localConstructor: Constructor<KeyframeMetadata> = this.constructorRef ?:
          KeyframeMetadata::class.java.getDeclaredConstructor(String::class.java, List::class.java,
          Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
          Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // Required fields are checked here as well, so a missing ia or numeric key throws
      // missingProperty before the constructor is reached.
      return localConstructor.newInstance(
          genericName,
          spriteSuffixes ?: throw Util.missingProperty("spriteSuffixes", "ia", reader),
          thumbnailFrequency ?: throw Util.missingProperty("thumbnailFrequency", "frequency", reader),
          thumbnailWidth ?: throw Util.missingProperty("thumbnailWidth", "width", reader),
          thumbnailHeight ?: throw Util.missingProperty("thumbnailHeight", "height", reader),
          numberOfRows ?: throw Util.missingProperty("numberOfRows", "rows", reader),
          numberOfColumns ?: throw Util.missingProperty("numberOfColumns", "columns", reader),
          mask0,
          null
      )
    }
  }

  /**
   * A null top-level value is rejected, so callers who need null must wrap the adapter with
   * nullSafe. A null name still goes to the string adapter, and whether it is written depends on
   * the writer's serializeNulls setting.
   */
  override fun toJson(writer: JsonWriter, value_: KeyframeMetadata?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("name")
    nullableStringAdapter.toJson(writer, value_.genericName)

    writer.name("ia")
    listOfStringAdapter.toJson(writer, value_.spriteSuffixes)

    writer.name("frequency")
    intAdapter.toJson(writer, value_.thumbnailFrequency)

    writer.name("width")
    intAdapter.toJson(writer, value_.thumbnailWidth)

    writer.name("height")
    intAdapter.toJson(writer, value_.thumbnailHeight)

    writer.name("rows")
    intAdapter.toJson(writer, value_.numberOfRows)

    writer.name("columns")
    intAdapter.toJson(writer, value_.numberOfColumns)

    writer.endObject()
  }

  /**
   * Capacity 38 is the exact length: 21 prefix characters, 16 for the type name and one closing
   * parenthesis.
   */
  override fun toString(): String = buildString(38) {
    append("GeneratedJsonAdapter(").append("KeyframeMetadata").append(')')
  }
}

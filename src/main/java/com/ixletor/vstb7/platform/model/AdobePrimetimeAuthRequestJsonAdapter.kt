/*
 * Converts AdobePrimetimeAuthRequest to and from JSON. fromJson uses a bit mask to record which
 * optional keys were present. If every optional key is present, it calls the normal constructor.
 * Otherwise it calls Kotlin's defaults constructor through reflection so that absent keys get
 * their declared defaults. That constructor is looked up once and then cached.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

import java.lang.reflect.Constructor

import com.squareup.moshi.internal.Util as JsonAdapterUtil

class AdobePrimetimeAuthRequestJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<AdobePrimetimeAuthRequest>() {
  private val options: JsonReader.Options = JsonReader.Options.of("deviceId", "deviceInfo", "userId", "profileId")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "deviceId")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(),
      "userId")

  /**
   * Volatile makes a cached constructor visible to other threads; if two threads race, the lookup
   * just happens twice.
   */
  @Volatile
  private var constructorRef: Constructor<AdobePrimetimeAuthRequest>? = null

  override fun toString(): String = buildString(47) {
      append("GeneratedJsonAdapter(").append("AdobePrimetimeAuthRequest").append(')')
  }

  override fun fromJson(reader: JsonReader): AdobePrimetimeAuthRequest {
    var deviceId: String? = null
    var deviceInfo: String? = null
    var userId: String? = null
    var profileId: String? = null
    reader.beginObject()
    // All bits start set, meaning "use default". Bit 2 (value 4) stands for userId and bit 3
    // (value 8) for profileId, which are their parameter positions.
    var mask0 = -1
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          deviceId = stringAdapter.fromJson(reader)
          if (deviceId == null) {
            throw JsonAdapterUtil.unexpectedNull("deviceId", "deviceId", reader)
          }
        }
        1 -> {
          deviceInfo = stringAdapter.fromJson(reader)
          if (deviceInfo == null) {
            throw JsonAdapterUtil.unexpectedNull("deviceInfo", "deviceInfo", reader)
          }
        }
        2 -> {
          userId = nullableStringAdapter.fromJson(reader)
          // The bit is cleared even when the value is null, so an explicit null overrides the
          // default.
          mask0 = mask0 and 0x00000004.inv()
        }
        3 -> {
          profileId = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000008.inv()
        }
      }
    }
    reader.endObject()
    // -13 is -1 with bits 2 and 3 cleared, meaning both optional keys appeared. With only userId
    // present, mask0 is -5, so control falls through to the reflective path.
    if (mask0 == -13) {
      @Suppress("UNCHECKED_CAST")
      return AdobePrimetimeAuthRequest(
          deviceId = deviceId ?: throw JsonAdapterUtil.missingProperty("deviceId", "deviceId", reader),
          deviceInfo = deviceInfo ?: throw JsonAdapterUtil.missingProperty("deviceInfo", "deviceInfo", reader),
          userId = userId,
          profileId = profileId
              )
    }
    // The signature is the four properties, then the int mask, then the marker type; a set bit
    // makes that parameter take its default.
    val localConstructor: Constructor<AdobePrimetimeAuthRequest> = this.constructorRef
        ?: AdobePrimetimeAuthRequest::class.java.getDeclaredConstructor(String::class.java,
            String::class.java, String::class.java, String::class.java, Int::class.javaPrimitiveType,
            JsonAdapterUtil.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
    // The trailing null fills the marker parameter. In the -5 example, bit 3 is still set, so
    // profileId takes its default of null.
    return localConstructor.newInstance(
        deviceId ?: throw JsonAdapterUtil.missingProperty("deviceId", "deviceId", reader),
        deviceInfo ?: throw JsonAdapterUtil.missingProperty("deviceInfo", "deviceInfo", reader),
        userId,
        profileId,
        mask0,
        null
    )
  }

  override fun toJson(writer: JsonWriter, value_: AdobePrimetimeAuthRequest?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("deviceId")
    stringAdapter.toJson(writer, value_.deviceId)
    writer.name("deviceInfo")
    stringAdapter.toJson(writer, value_.deviceInfo)
    writer.name("userId")
    nullableStringAdapter.toJson(writer, value_.userId)
    writer.name("profileId")
    nullableStringAdapter.toJson(writer, value_.profileId)
    writer.endObject()
  }
}

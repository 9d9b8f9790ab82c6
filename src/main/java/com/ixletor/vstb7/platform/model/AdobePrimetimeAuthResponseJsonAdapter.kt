/*
 * Converts AdobePrimetimeAuthResponse to and from JSON. The token must be present and non-null.
 * The expires_in key is optional: a one-bit mask records whether it appeared. That mask chooses
 * between the normal constructor and a cached reflective defaults constructor.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

import java.lang.reflect.Constructor

import com.squareup.moshi.internal.Util as JsonAdapterUtil

class AdobePrimetimeAuthResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<AdobePrimetimeAuthResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("token", "expires_in")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "token")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(),
      "tokenExpiryInSeconds")

  /**
   * Cached after the first reflective lookup; volatile so that other threads see the stored value.
   */
  @Volatile
  private var constructorRef: Constructor<AdobePrimetimeAuthResponse>? = null

  override fun toString(): String = buildString(48) {
      append("GeneratedJsonAdapter(").append("AdobePrimetimeAuthResponse").append(')')
  }

  override fun fromJson(reader: JsonReader): AdobePrimetimeAuthResponse {
    var token: String? = null
    var tokenExpiryInSeconds: String? = null
    reader.beginObject()
    // Bit 1 (value 2) stands for tokenExpiryInSeconds, the second parameter; every bit starts set.
    var mask0 = -1
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          token = stringAdapter.fromJson(reader)
          if (token == null) {
            throw JsonAdapterUtil.unexpectedNull("token", "token", reader)
          }
        }
        1 -> {
          tokenExpiryInSeconds = nullableStringAdapter.fromJson(reader)
          // Clearing happens even for an explicit null, which then replaces the default.
          mask0 = mask0 and 0x00000002.inv()
        }
      }
    }
    reader.endObject()
    // -3 is -1 with only bit 1 cleared, meaning expires_in was present. A reply holding just a
    // token leaves mask0 at -1 and takes the reflective path.
    if (mask0 == -3) {
      @Suppress("UNCHECKED_CAST")
      return AdobePrimetimeAuthResponse(
          token = token ?: throw JsonAdapterUtil.missingProperty("token", "token", reader),
          tokenExpiryInSeconds = tokenExpiryInSeconds
              )
    }
    // The parameter types must match the synthetic constructor exactly: two strings, the int mask
    // and the marker class.
    val localConstructor: Constructor<AdobePrimetimeAuthResponse> = this.constructorRef
        ?: AdobePrimetimeAuthResponse::class.java.getDeclaredConstructor(String::class.java,
            String::class.java, Int::class.javaPrimitiveType,
            JsonAdapterUtil.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef =
                it }
    // With mask0 at -1, bit 1 is set, so tokenExpiryInSeconds gets its declared default. The final
    // null fills the marker argument.
    return localConstructor.newInstance(
        token ?: throw JsonAdapterUtil.missingProperty("token", "token", reader),
        tokenExpiryInSeconds,
        mask0,
        null
    )
  }

  override fun toJson(writer: JsonWriter, value_: AdobePrimetimeAuthResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("token")
    stringAdapter.toJson(writer, value_.token)
    writer.name("expires_in")
    nullableStringAdapter.toJson(writer, value_.tokenExpiryInSeconds)
    writer.endObject()
  }
}

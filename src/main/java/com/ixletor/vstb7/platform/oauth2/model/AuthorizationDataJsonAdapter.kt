/*
 * Reads and writes AuthorizationData as a JSON object with the keys accessToken,
 * tokenExpiresInSeconds, tokenType and scope, using one delegate adapter per value type. While
 * reading, a bit mask records which properties that have defaults were seen, and that mask picks
 * either the plain constructor or the synthetic defaults constructor. The synthetic constructor is
 * found by reflection once and then cached. accessToken and tokenType must be present and
 * non-null, or reading throws.
 */
package com.ixletor.vstb7.platform.oauth2.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * Generated Json adapter for [AuthorizationData], produced from @JsonClass(generateAdapter = true).
 */
internal class AuthorizationDataJsonAdapter(moshi: Moshi) : JsonAdapter<AuthorizationData>() {
  /**
   * The order here fixes the index selectName returns below: 0 accessToken, 1
   * tokenExpiresInSeconds, 2 tokenType, 3 scope.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("accessToken", "tokenExpiresInSeconds", "tokenType", "scope")

  /**
   * Non-null adapter shared by accessToken and tokenType.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "accessToken")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType!!, emptySet(),
      "tokenExpiresInSeconds")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "scope")

  /**
   * Filled on the first read that leaves a defaulted property unset, then reused.
   */
  @Volatile
  private var constructorRef: Constructor<AuthorizationData>? = null

  override fun fromJson(reader: JsonReader): AuthorizationData {
    var accessToken: String? = null
    // The 0 is only a placeholder; if the key is absent its mask bit stays set and the defaults
    // constructor substitutes Int.MIN_VALUE.
    var tokenExpiresInSeconds: Int = 0
    var tokenType: String? = null
    var scope: String? = null
    // Bits of properties with defaults: cleared when the property was read (2 = tokenExpiresInSeconds, 8 = scope).
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> accessToken = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("accessToken",
          "accessToken", reader)
        1 -> {
          tokenExpiresInSeconds = intAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("tokenExpiresInSeconds", "tokenExpiresInSeconds", reader)
          mask0 = mask0 and 2.inv()
        }
        2 -> tokenType = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("tokenType", "tokenType",
          reader)
        3 -> {
          // An explicit JSON null is accepted here and still counts as present.
          scope = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 8.inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Clearing bits 2 and 8 from -1 gives -1 - 2 - 8 = -11, so this branch runs only when both
    // defaulted keys were read.
    if (mask0 == -11) {
      // All defaulted properties were present, so the primary constructor can be used.
      return AuthorizationData(
          accessToken = accessToken ?: throw Util.missingProperty("accessToken", "accessToken", reader),
          tokenExpiresInSeconds = tokenExpiresInSeconds,
          tokenType = tokenType ?: throw Util.missingProperty("tokenType", "tokenType", reader),
          scope = scope
      )
    }
    // Otherwise use the synthetic defaults constructor so missing properties take their default values.
    val localConstructor: Constructor<AuthorizationData> = this.constructorRef
        ?: AuthorizationData::class.java.getDeclaredConstructor(String::class.java, Int::class.javaPrimitiveType,
            String::class.java, String::class.java, Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
    // The mask tells the synthetic constructor which arguments to replace with defaults; for
    // example, with scope absent, mask0 is -3 and scope becomes null. The trailing null fills the
    // marker parameter.
    return localConstructor.newInstance(
        accessToken ?: throw Util.missingProperty("accessToken", "accessToken", reader),
        tokenExpiresInSeconds,
        tokenType ?: throw Util.missingProperty("tokenType", "tokenType", reader),
        scope,
        mask0,
        null
    )
  }

  override fun toJson(writer: JsonWriter, value_: AuthorizationData?) {
    if (value_ == null) {
      // Only non-null values are accepted; nullable use goes through nullSafe().
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("accessToken")
    stringAdapter.toJson(writer, value_.accessToken)
    writer.name("tokenExpiresInSeconds")
    intAdapter.toJson(writer, value_.tokenExpiresInSeconds)
    writer.name("tokenType")
    stringAdapter.toJson(writer, value_.tokenType)
    // The name is written even when scope is null; how the null value then appears is left to the
    // nullable adapter and the writer.
    writer.name("scope")
    nullableStringAdapter.toJson(writer, value_.scope)
    writer.endObject()
  }

  override fun toString(): String {
    // 39 is the exact length of "GeneratedJsonAdapter(AuthorizationData)": 21 + 17 + 1.
    return buildString(39) {
        append("GeneratedJsonAdapter(")
        append("AuthorizationData")
        append(')')
      }
  }
}

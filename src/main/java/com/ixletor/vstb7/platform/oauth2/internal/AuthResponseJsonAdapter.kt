/*
 * Reads and writes AuthResponse as a JSON object keyed by the OAuth error and token field names.
 * One nullable string adapter handles six of the fields, and an int adapter handles expires_in.
 * While reading, mask0 records which keys appeared. If any key was absent, the result is built
 * through a cached reflective constructor that lets the class's declared defaults fill the gaps;
 * otherwise the primary constructor is used. Writing always emits all seven keys.
 */
package com.ixletor.vstb7.platform.oauth2.internal

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class AuthResponseJsonAdapter(moshi: Moshi) : JsonAdapter<AuthResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("error", "error_description",
      "error_uri", "access_token", "expires_in", "token_type", "scope")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "error")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
      emptySet(), "tokenExpiresInSeconds")

  /**
   * Caches the lookup of the constructor that takes the default mask. If several first reads run
   * at once, each may look it up, and any of the results is kept.
   */
  @Volatile
  private var constructorRef: Constructor<AuthResponse>? = null

  override fun toString(): String = buildString(34) {
      append("GeneratedJsonAdapter(").append("AuthResponse").append(')')
    }

  override fun fromJson(reader: JsonReader): AuthResponse? {
    var error: String? = null
    var errorDescription: String? = null
    var errorUri: String? = null
    var accessToken: String? = null
    // This 0 is only a placeholder: if expires_in is absent, its bit stays set and the
    // constructor's default of Int.MIN_VALUE is used instead.
    var tokenExpiresInSeconds: Int? = 0
    var tokenType: String? = null
    var scope: String? = null
    // Starts with every bit set, and each key found clears its own bit, from 1 for error through
    // 0x40 for scope. A repeated key overwrites the value and clears the same bit again.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          error = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 1.inv()
        }
        1 -> {
          errorDescription = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 2.inv()
        }
        2 -> {
          errorUri = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 4.inv()
        }
        3 -> {
          accessToken = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 8.inv()
        }
        4 -> {
          // A JSON null for expires_in throws because the property is a non-null Int, but a
          // missing key is allowed.
          tokenExpiresInSeconds = intAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("tokenExpiresInSeconds", "expires_in", reader)
          mask0 = mask0 and 0x10.inv()
        }
        5 -> {
          tokenType = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x20.inv()
        }
        6 -> {
          scope = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x40.inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // All seven properties present: call the primary constructor directly
    return if (mask0 == -128) {
      @Suppress("UNCHECKED_CAST")
      AuthResponse(
        error = error,
        errorDescription = errorDescription,
        errorUri = errorUri,
        accessToken = accessToken,
        tokenExpiresInSeconds = tokenExpiresInSeconds!!,
        tokenType = tokenType,
        scope = scope
      )
    } else {
      // For example, a body with only access_token, expires_in and token_type clears 8, 0x10 and
      // 0x20. That gives mask0 = -1 - 8 - 16 - 32 = -57, which is not -128, so this path runs and
      // error, error_description, error_uri and scope take their defaults of null.
      val localConstructor = constructorRef ?:
          AuthResponse::class.java.getDeclaredConstructor(String::class.java, String::class.java,
          String::class.java, String::class.java, Int::class.javaPrimitiveType, String::class.java,
          String::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { constructorRef = it }
      localConstructor.newInstance(
          error,
          errorDescription,
          errorUri,
          accessToken,
          tokenExpiresInSeconds,
          tokenType,
          scope,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: AuthResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("error")
    nullableStringAdapter.toJson(writer, value_.error)
    writer.name("error_description")
    nullableStringAdapter.toJson(writer, value_.errorDescription)
    writer.name("error_uri")
    nullableStringAdapter.toJson(writer, value_.errorUri)
    writer.name("access_token")
    nullableStringAdapter.toJson(writer, value_.accessToken)
    writer.name("expires_in")
    intAdapter.toJson(writer, value_.tokenExpiresInSeconds)
    writer.name("token_type")
    nullableStringAdapter.toJson(writer, value_.tokenType)
    writer.name("scope")
    nullableStringAdapter.toJson(writer, value_.scope)
    writer.endObject()
  }
}

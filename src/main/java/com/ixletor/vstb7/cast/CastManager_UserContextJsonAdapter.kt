/*
 * Moshi adapter for CastManager.UserContext, a JSON object holding a userAuthToken string and two
 * nested client objects, platformClient and platformProxyClient. Nested objects are handed to
 * whatever adapter Moshi supplies for PlatformClientData, so its own field rules apply inside
 * them. All three fields are required and non-null on read, and they are written in a fixed order.
 */
package com.ixletor.vstb7.cast

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class CastManager_UserContextJsonAdapter(
  moshi: Moshi
) : JsonAdapter<CastManager.UserContext>() {
  /**
   * Positions 0, 1 and 2 here are the branch numbers the when below switches on, so reordering
   * names means reordering branches.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("userAuthToken", "platformClient",
      "platformProxyClient")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
      emptySet(), "userAuthToken")

  /**
   * One adapter instance serves both platformClient and platformProxyClient since they share a
   * type.
   */
  private val platformClientDataAdapter: JsonAdapter<CastManager.PlatformClientData> =
      moshi.adapter(CastManager.PlatformClientData::class.java, emptySet(), "platformClient")

  /**
   * 45 is the exact length of GeneratedJsonAdapter(CastManager.UserContext): 21 + 23 + 1.
   */
  public override fun toString(): String = buildString(45) {
      append("GeneratedJsonAdapter(").append("CastManager.UserContext").append(')') }

  public override fun fromJson(reader: JsonReader): CastManager.UserContext {
    var userAuthToken: String? = null
    var platformClient: CastManager.PlatformClientData? = null
    var platformProxyClient: CastManager.PlatformClientData? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // Unknown keys hit -1 and are skipped with their values; a repeated known key overwrites the
      // earlier value.
      when (reader.selectName(options)) {
        0 -> {
            userAuthToken = stringAdapter.fromJson(reader)
                ?: throw Util.unexpectedNull("userAuthToken", "userAuthToken", reader)
        }
        1 -> {
            platformClient = platformClientDataAdapter.fromJson(reader)
                ?: throw Util.unexpectedNull("platformClient", "platformClient", reader)
        }
        2 -> {
            platformProxyClient = platformClientDataAdapter.fromJson(reader)
                ?: throw Util.unexpectedNull("platformProxyClient", "platformProxyClient", reader)
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Missing fields are checked in declaration order, so with both token and platformClient
    // absent the error names userAuthToken.
    return CastManager.UserContext(
        userAuthToken = userAuthToken ?: throw Util.missingProperty("userAuthToken", "userAuthToken", reader),
        platformClient = platformClient ?: throw Util.missingProperty("platformClient", "platformClient", reader),
        platformProxyClient = platformProxyClient ?:
            throw Util.missingProperty("platformProxyClient", "platformProxyClient", reader)
    )
  }

  public override fun toJson(writer: JsonWriter, `value`: CastManager.UserContext?) {
    if (`value` == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("userAuthToken")
    stringAdapter.toJson(writer, `value`.userAuthToken)
    writer.name("platformClient")
    platformClientDataAdapter.toJson(writer, `value`.platformClient)
    writer.name("platformProxyClient")
    platformClientDataAdapter.toJson(writer, `value`.platformProxyClient)
    writer.endObject()
  }
}

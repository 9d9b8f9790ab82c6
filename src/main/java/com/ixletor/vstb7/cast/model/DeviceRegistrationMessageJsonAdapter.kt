/*
 * Converts DeviceRegistrationMessage to and from a JSON object using Moshi. fromJson reads the
 * three fields in any order into nullable locals and skips unknown keys. It builds the message
 * only after the object is closed. toJson writes the same three fields in a fixed order. A single
 * PlatformClient adapter serves both the platformClient and proxyPlatformClient fields.
 */
package com.ixletor.vstb7.cast.model

import com.ixletor.vstb7.platform.PlatformClient
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

import com.squareup.moshi.internal.Util

public class DeviceRegistrationMessageJsonAdapter(moshi: Moshi) :
    JsonAdapter<DeviceRegistrationMessage>() {
  /**
   * The position of each name here is the index that selectName returns, so 0, 1 and 2 must stay
   * in step with the branches of the when in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("userAuthToken", "platformClient",
      "proxyPlatformClient")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "userAuthToken")

  private val platformClientAdapter: JsonAdapter<PlatformClient> =
      moshi.adapter(PlatformClient::class.java, emptySet(), "platformClient")

  public override fun fromJson(reader: JsonReader): DeviceRegistrationMessage {
    var userAuthToken: String? = null
    var platformClient: PlatformClient? = null
    var proxyPlatformClient: PlatformClient? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // selectName returns -1 for any key not in options, and that key is then skipped together
      // with its value.
      when (reader.selectName(options)) {
        // An explicit JSON null fails immediately with unexpectedNull. An absent key is caught
        // only after endObject, by missingProperty.
        0 -> userAuthToken = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
            "userAuthToken", "userAuthToken", reader)
        1 -> platformClient = platformClientAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
            "platformClient", "platformClient", reader)
        2 -> proxyPlatformClient = platformClientAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("proxyPlatformClient", "proxyPlatformClient", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // A duplicated key keeps its last value, because each branch overwrites its local variable.
    return DeviceRegistrationMessage(
        userAuthToken = userAuthToken ?: throw Util.missingProperty("userAuthToken",
            "userAuthToken", reader),
        platformClient = platformClient ?: throw Util.missingProperty("platformClient",
            "platformClient", reader),
        proxyPlatformClient = proxyPlatformClient ?: throw Util.missingProperty("proxyPlatformClient",
            "proxyPlatformClient", reader)
    )
  }

  public override fun toJson(writer: JsonWriter, value_: DeviceRegistrationMessage?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("userAuthToken")
    stringAdapter.toJson(writer, value_.userAuthToken)
    writer.name("platformClient")
    platformClientAdapter.toJson(writer, value_.platformClient)
    writer.name("proxyPlatformClient")
    platformClientAdapter.toJson(writer, value_.proxyPlatformClient)
    writer.endObject()
  }

  /**
   * 47 is the exact length of the result, GeneratedJsonAdapter(DeviceRegistrationMessage), which
   * is 21 + 25 + 1 characters.
   */
  public override fun toString(): String = buildString(47) {
      append("GeneratedJsonAdapter(").append("DeviceRegistrationMessage").append(')') }
}

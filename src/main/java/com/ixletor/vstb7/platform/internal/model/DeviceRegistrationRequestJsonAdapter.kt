/*
 * Converts DeviceRegistrationRequest to and from a JSON object keyed UniqueId and castDeviceId.
 * fromJson matches each key against options by index and reads its value through one of the two
 * string adapters. It skips unknown keys and builds the request once the object closes. toJson
 * writes both keys in a fixed order.
 */
package com.ixletor.vstb7.platform.internal.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class DeviceRegistrationRequestJsonAdapter(
  moshi: Moshi
) : JsonAdapter<DeviceRegistrationRequest>() {
  private val options: JsonReader.Options = JsonReader.Options.of("UniqueId", "castDeviceId")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "deviceID")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "proxyDeviceID")

  public override fun fromJson(reader: JsonReader): DeviceRegistrationRequest {
    var deviceID: String? = null
    var proxyDeviceID: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // The index follows the order in options: 0 is UniqueId and 1 is castDeviceId. A repeated
      // key overwrites the earlier value.
      when (reader.selectName(options)) {
        0 -> deviceID = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("deviceID",
            "UniqueId", reader)
        1 -> proxyDeviceID = nullableStringAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // An explicit JSON null for UniqueId already failed above with unexpectedNull; an absent key
    // fails here with missingProperty.
    return DeviceRegistrationRequest(
        deviceID = deviceID ?: throw Util.missingProperty("deviceID", "UniqueId", reader),
        proxyDeviceID = proxyDeviceID
    )
  }

  public override fun toJson(writer: JsonWriter, value: DeviceRegistrationRequest?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("UniqueId")
    stringAdapter.toJson(writer, value.deviceID)
    writer.name("castDeviceId")
    nullableStringAdapter.toJson(writer, value.proxyDeviceID)
    writer.endObject()
  }

  /**
   * Capacity 47 is the exact length of GeneratedJsonAdapter(DeviceRegistrationRequest).
   */
  public override fun toString(): String = buildString(47) {
      append("GeneratedJsonAdapter(").append("DeviceRegistrationRequest").append(')') }
}

/*
 * Converts a ClientRegistrationToken to and from a JSON object whose keys "secret", "expiry" and
 * "deviceId" hold the properties jwaSecret, expireInSeconds and deviceID. fromJson gathers each
 * key into a local and builds the token only after the object closes, and it requires all three
 * keys with non-null values.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class ClientRegistrationTokenJsonAdapter(
  moshi: Moshi
) : JsonAdapter<ClientRegistrationToken>() {
  /**
   * Key order fixes the index selectName returns, so reordering this list means renumbering the
   * when branches in fromJson to match.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("secret",
      "expiry", "deviceId")

  /**
   * Both string properties share this adapter; the trailing name only labels Moshi's lookup
   * errors.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
      emptySet(), "jwaSecret")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java,
      emptySet(), "expireInSeconds")

  override fun toString(): String = """GeneratedJsonAdapter(${"ClientRegistrationToken"})"""

  override fun fromJson(reader: JsonReader): ClientRegistrationToken {
    var jwaSecret: String? = null
    var expiry: Long? = null
    var deviceId: String? = null

    reader.beginObject()
    while (reader.hasNext()) {
      // A repeated key overwrites the earlier value, so the last occurrence wins.
      when (reader.selectName(this.options)) {
        // A JSON null fails at once here, while a key that never appears fails only after
        // endObject.
        0 -> jwaSecret = stringAdapter.fromJson(reader)
            ?: throw Util.unexpectedNull("jwaSecret", "secret", reader)

        1 -> {
          expiry = longAdapter.fromJson(reader)
              ?: throw Util.unexpectedNull("expireInSeconds", "expiry", reader)
        }

        2 -> {
          deviceId = stringAdapter.fromJson(reader)
              ?: throw Util.unexpectedNull("deviceID", "deviceId", reader)
        }

        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return ClientRegistrationToken(
        jwaSecret = jwaSecret ?: throw Util.missingProperty("jwaSecret",
            "secret", reader),
        expireInSeconds = expiry ?: throw Util.missingProperty("expireInSeconds",
            "expiry", reader),
        deviceID = deviceId ?: throw Util.missingProperty("deviceID", "deviceId",
            reader)
    )
  }

  override fun toJson(writer: JsonWriter, value: ClientRegistrationToken?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("secret")
    stringAdapter.toJson(writer, value.jwaSecret)

    writer.name("expiry")
    longAdapter.toJson(writer, value.expireInSeconds)

    writer.name("deviceId")
    stringAdapter.toJson(writer, value.deviceID)

    writer.endObject()
  }
}

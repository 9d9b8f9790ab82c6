/*
 * Converts CastMessage to and from JSON objects with Moshi, using one adapter per field built from
 * the Moshi instance at construction. Reading scans the object, keeps the last value seen for each
 * known name and skips the rest. It then calls the constructor directly, since no field has a
 * default. Every field is required: a JSON null or a missing name throws.
 */
package com.ixletor.vstb7.cast.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class CastMessageJsonAdapter(moshi: Moshi) : JsonAdapter<CastMessage>() {
  private val options: JsonReader.Options = JsonReader.Options.of("messageName", "messageType",
      "messageOrigin", "message")

  private val messageNameAdapter: JsonAdapter<MessageName> =
      moshi.adapter(MessageName::class.java, emptySet(), "messageName")

  private val messageTypeAdapter: JsonAdapter<MessageType> =
      moshi.adapter(MessageType::class.java, emptySet(), "messageType")

  private val messageOriginAdapter: JsonAdapter<MessageOrigin> =
      moshi.adapter(MessageOrigin::class.java, emptySet(), "messageOrigin")

  /**
   * The payload is typed as Any, so Moshi's object adapter decodes it into maps, lists, strings,
   * doubles or booleans, and when writing it picks an adapter from the value's runtime class.
   */
  private val anyAdapter: JsonAdapter<Any> = moshi.adapter(Any::class.java, emptySet(), "message")

  override fun fromJson(reader: JsonReader): CastMessage {
    var messageName: MessageName? = null
    var messageType: MessageType? = null
    var messageOrigin: MessageOrigin? = null
    var message: Any? = null

    reader.beginObject()
    while (reader.hasNext()) {
      // Indices follow the order in options, from 0 for messageName to 3 for message, and -1 means
      // no name matched.
      when (reader.selectName(options)) {
        0 -> messageName =
            messageNameAdapter.fromJson(reader) ?: throw Util.unexpectedNull("messageName",
                "messageName", reader)
        1 -> messageType =
            messageTypeAdapter.fromJson(reader) ?: throw Util.unexpectedNull("messageType",
                "messageType", reader)
        2 -> messageOrigin =
            messageOriginAdapter.fromJson(reader) ?: throw Util.unexpectedNull("messageOrigin",
                "messageOrigin", reader)
        3 -> message = anyAdapter.fromJson(reader) ?: throw Util.unexpectedNull("message", "message", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // With no defaults there is no mask to track; any field still null here was absent from the
    // JSON.
    return CastMessage(
        messageName = messageName ?: throw Util.missingProperty("messageName", "messageName",
            reader),
        messageType = messageType ?: throw Util.missingProperty("messageType", "messageType",
            reader),
        messageOrigin = messageOrigin ?: throw Util.missingProperty("messageOrigin",
            "messageOrigin", reader),
        message = message ?: throw Util.missingProperty("message", "message", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value: CastMessage?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("messageName")
    messageNameAdapter.toJson(writer, value.messageName)
    writer.name("messageType")
    messageTypeAdapter.toJson(writer, value.messageType)
    writer.name("messageOrigin")
    messageOriginAdapter.toJson(writer, value.messageOrigin)
    writer.name("message")
    anyAdapter.toJson(writer, value.message)
    writer.endObject()
  }

  /**
   * Capacity 33 matches the length of GeneratedJsonAdapter(CastMessage).
   */
  override fun toString(): String = buildString(33) {
    append("GeneratedJsonAdapter(").append("CastMessage").append(')')
  }
}

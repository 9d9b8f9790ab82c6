/*
 * Converts ClientID to and from a JSON object with one deviceId field. Reading matches keys
 * against a prepared name table, and writing emits that single field; both hand the string value
 * to the String adapter obtained from the Moshi instance.
 */
package com.ixletor.vstb7.streamconcurrency.internal

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class ClientIDJsonAdapter(moshi: Moshi) : JsonAdapter<ClientID>() {
    /**
     * selectName returns 0 for deviceId and -1 for any other key.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("deviceId")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "id")

    override fun fromJson(reader: JsonReader): ClientID {
        var id: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit JSON null for deviceId fails at once instead of leaving id unset.
                0 -> id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "deviceId", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // If deviceId never appeared, id is still null and reading fails; if the key repeats, the
        // last value wins.
        return ClientID(id
                ?: throw Util.missingProperty("id", "deviceId", reader)
        )
    }

    override fun toJson(writer: JsonWriter, clientId: ClientID?) {
        if (clientId == null) {
            // A null ClientID is refused rather than written as JSON null.
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("deviceId")
        stringAdapter.toJson(writer, clientId.id)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(ClientID)"
}

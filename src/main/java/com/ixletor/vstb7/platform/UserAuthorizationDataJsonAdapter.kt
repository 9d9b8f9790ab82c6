/*
 * Reads and writes UserAuthorizationData as a JSON object with one accessToken string, passing the
 * string itself to Moshi's String adapter. fromJson walks the object's names, keeps accessToken
 * and skips every other name and value, then builds the data class; toJson writes the single field
 * back.
 */
package com.ixletor.vstb7.platform

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonReader.Options
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

import com.squareup.moshi.internal.Util

public class UserAuthorizationDataJsonAdapter(
    moshi: Moshi
) : JsonAdapter<UserAuthorizationData>() {
    /**
     * selectName returns index 0 for accessToken and -1 for any other name.
     */
    private val options: Options = Options.of("accessToken")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "accessToken")

    override fun toString(): String = buildString(43) {
        append("GeneratedJsonAdapter(").append("UserAuthorizationData").append(')')
    }

    override fun fromJson(reader: JsonReader): UserAuthorizationData {
        var accessToken: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A repeated accessToken replaces the earlier value, and an explicit JSON null
                // fails at once.
                0 -> accessToken = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "accessToken", "accessToken", reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Throws if the object had no accessToken, so a returned result always carries a token.
        var result = UserAuthorizationData(
            accessToken = accessToken ?: throw Util.missingProperty("accessToken", "accessToken",
                reader)
        )
        return result
    }

    override fun toJson(writer: JsonWriter, value_: UserAuthorizationData?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("accessToken")
        stringAdapter.toJson(writer, value_.accessToken)
        writer.endObject()
    }
}

/*
 * Converts LicenseRefreshResponse to and from a JSON object whose only recognised name is
 * licenseUrl, using Moshi's String adapter. fromJson skips other names and requires licenseUrl to
 * be present and non-null. toJson writes that one property back.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util as JsonAdapterSupport

class LicenseRefreshResponseJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<LicenseRefreshResponse>() {
    private val options: JsonReader.Options = JsonReader.Options.of("licenseUrl")

    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "licenseUrl")

    override fun fromJson(reader: JsonReader): LicenseRefreshResponse {
        var licenseUrl: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A JSON null fails here immediately. If the name repeats, the later value wins.
                0 ->
                    licenseUrl = stringAdapter.fromJson(reader)
                        ?: throw JsonAdapterSupport.unexpectedNull(
                            "licenseUrl",
                            "licenseUrl",
                            reader,
                        )
                -1 -> {
                    // Every other name is ignored, so extra response fields do not break parsing.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // Reached with licenseUrl still null only when the name was absent, and that case is
        // reported as a missing property.
        return LicenseRefreshResponse(
            licenseUrl = licenseUrl ?: throw JsonAdapterSupport.missingProperty(
                "licenseUrl",
                "licenseUrl",
                reader,
            ),
        )
    }

    override fun toJson(writer: JsonWriter, value: LicenseRefreshResponse?) {
        // Null responses can only be written through nullSafe().
        if (value == null) {
            throw NullPointerException(
                "value_ was null! Wrap in .nullSafe() to write nullable values.",
            )
        }

        writer.beginObject()
        writer.name("licenseUrl")
        stringAdapter.toJson(writer, value.licenseUrl)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(LicenseRefreshResponse)"
}

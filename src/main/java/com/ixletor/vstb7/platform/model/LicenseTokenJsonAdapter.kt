/*
 * Converts between JSON objects and LicenseToken values, reading the three string keys in any
 * order into local slots and building the token only after the object closes. Reading needs every
 * key present with a non-null string, and writing emits all three keys in a fixed order.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * Moshi adapter that reads and writes [LicenseToken] objects.
 */
class LicenseTokenJsonAdapter(moshi: Moshi) : JsonAdapter<LicenseToken>() {
    /**
     * The position of each name here is the index that selectName returns, so the when branches
     * below depend on this order.
     */
    private val options = JsonReader.Options.of("type","name","value")

    /**
     * One non-null String adapter serves all three fields, so a JSON null comes back as null and
     * the matching branch throws.
     */
    private val stringAdapter = moshi.adapter<String>(String::class.java, emptySet(), "type")

    override fun fromJson(reader: JsonReader): LicenseToken?
    {
        reader.beginObject()

        var type: String? = null
        var name: String? = null
        var value: String? = null
        // A repeated key overwrites the earlier value, so the last occurrence wins.
        while (reader.hasNext())
        {
            when (reader.selectName(options))
            {
                // An explicit null, e.g. {"type":null}, fails here at once, before any later keys
                // are read.
                0 -> type = stringAdapter.fromJson(reader)?: throw Util.unexpectedNull("type", "type", reader)
                1 -> name = stringAdapter.fromJson(reader)?: throw Util.unexpectedNull("name", "name", reader)
                2 -> value = stringAdapter.fromJson(reader)?: throw Util.unexpectedNull("value__", "value", reader)

                -1 ->
                {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }

        reader.endObject()

        // A missing key can only be detected once the loop is done, so it is reported here; type
        // is checked first, then name, then value.
        return LicenseToken(
                type?: throw Util.missingProperty("type", "type", reader),
                name?: throw Util.missingProperty("name", "name", reader),
                value?: throw Util.missingProperty("value__", "value", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: LicenseToken?)
    {
        if (value_ == null)
        {
            // A null token is rejected rather than written as JSON null; wrapping this adapter
            // with nullSafe() handles null before this point.
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("type")
        stringAdapter.toJson(writer, value_.type)
        writer.name("name")
        stringAdapter.toJson(writer, value_.name)
        writer.name("value")
        stringAdapter.toJson(writer, value_.value)
        writer.endObject()
    }

    override fun toString() = buildString(34) { append("GeneratedJsonAdapter(").append("LicenseToken").append(')') }
}

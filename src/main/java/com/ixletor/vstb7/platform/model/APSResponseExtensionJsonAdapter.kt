/*
 * Converts APSResponseExtension to and from a JSON object whose amznregion and amznbrmId keys each
 * hold a list of strings. fromJson accepts the keys in any order, skips unknown ones, and requires
 * both lists to be present and non-null. toJson writes both keys in a fixed order and throws on a
 * null value.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

/**
 * [JsonAdapter] for [APSResponseExtension].
 */
class APSResponseExtensionJsonAdapter(
    moshi: Moshi
) : JsonAdapter<APSResponseExtension>() {
    private val options: JsonReader.Options = JsonReader.Options.of("amznregion", "amznbrmId")
    /**
     * One adapter serves both properties because they share the type List<String>; the regions
     * label only names the property.
     */
    private val listOfStringAdapter: JsonAdapter<List<String>?> =
        moshi.adapter(
            Types.newParameterizedType(
                MutableList::class.java,
                String::class.java
            ), emptySet(), "regions"
        )

    @kotlin.Suppress("DEPRECATION")
    override fun toString(): String = buildString(42) {
        append("GeneratedJsonAdapter(").append("APSResponseExtension")
        append(')')
    }

    @kotlin.Suppress("DEPRECATION")
    override fun fromJson(reader: JsonReader): APSResponseExtension {
        var regions: List<String>? = null
        var brmIDs: List<String>? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // amznregion
                    regions = listOfStringAdapter.fromJson(reader)
                    // A key holding JSON null fails here with unexpectedNull, while a key that
                    // never appears fails later with missingProperty.
                    if (regions == null) {
                        throw Util.unexpectedNull("regions", "amznregion", reader)
                    }
                }
                1 -> {
                    // amznbrmId
                    brmIDs = listOfStringAdapter.fromJson(reader)
                    if (brmIDs == null) {
                        throw Util.unexpectedNull("brmIDs", "amznbrmId", reader)
                    }
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // If a key appears twice the later value wins, since each read overwrites the local;
        // regions is checked before brmIDs, so an object missing both reports regions.
        return APSResponseExtension(
            regions = regions ?: throw Util.missingProperty("regions", "amznregion", reader),
            brmIDs = brmIDs ?: throw Util.missingProperty("brmIDs", "amznbrmId", reader)
        )
    }

    @kotlin.Suppress("DEPRECATION")
    override fun toJson(writer: JsonWriter, value: APSResponseExtension?) {
        if (value == null) {
            throw NullPointerException(
                "value_ was null! Wrap in .nullSafe() to write nullable values."
            )
        }
        writer.beginObject()
        writer.name("amznregion")
        listOfStringAdapter.toJson(writer, value.regions)
        writer.name("amznbrmId")
        listOfStringAdapter.toJson(writer, value.brmIDs)
        writer.endObject()
    }
}

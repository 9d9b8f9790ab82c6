/*
 * Converts a wrapper holding one CastAsset to and from a JSON object with a single "castAsset"
 * key. The nested value is handed to a CastAsset adapter taken from the Moshi instance at
 * construction. Reading walks the object's names, skips any it does not know, and fails if the key
 * is absent or null. Writing rejects a null wrapper outright.
 */
package com.ixletor.vstb7.cast.internal

import com.ixletor.vstb7.cast.model.CastAsset
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class CastPlayerAdapter_CastAssetWrapperJsonAdapter(
    moshi: Moshi
) : JsonAdapter<CastPlayerAdapter.CastAssetWrapper>() {
    /**
     * selectName returns 0 for "castAsset" and -1 for any other name, which is what the when
     * branches below match on.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("castAsset")

    private val castAssetAdapter: JsonAdapter<CastAsset> = moshi.adapter(CastAsset::class.java,
            emptySet(), "castAsset")

    @Suppress("DEPRECATION")
    override fun fromJson(reader: JsonReader): CastPlayerAdapter.CastAssetWrapper {
        var castAsset: CastAsset? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    castAsset = castAssetAdapter.fromJson(reader)
                    // A JSON null is rejected here rather than stored, so the check after the loop
                    // only catches an absent key.
                    if (castAsset == null) {
                        throw Util.unexpectedNull("castAsset", "castAsset",
                                reader)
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
        // Reached when the object never had the key, e.g. "{}" or {"other":1}, since unknown names
        // were skipped.
        if (castAsset == null) {
            throw Util.missingProperty("castAsset", "castAsset", reader)
        }
        return CastPlayerAdapter.CastAssetWrapper(
                castAsset = castAsset
                )
    }


    override fun toJson(writer: JsonWriter, value: CastPlayerAdapter.CastAssetWrapper?) {
        when(value) {
            // A null wrapper is never written as JSON null; callers that need that must wrap this
            // adapter with nullSafe().
            null -> throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
            else
            -> {
            writer.beginObject()
            writer.name("castAsset")
            castAssetAdapter.toJson(writer, value.castAsset)
            writer.endObject()
        }
        }
    }

    override fun toString(): String = buildString(56) {
        append("GeneratedJsonAdapter(").append("CastPlayerAdapter.CastAssetWrapper").append(')') }
    }

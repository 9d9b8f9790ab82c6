/*
 * Converts PartnerContentAuthorizationRequest to and from a JSON object with five keys. Reading
 * matches each key against a fixed name table, sends the value to the string adapter or the
 * ConsumptionType adapter, and keeps it in a local. The request is built only after the object
 * closes. Writing emits the same five keys in a fixed order.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import kotlin.collections.emptySet
import com.squareup.moshi.internal.Util

/**
 * GeneratedJsonAdapter for [PartnerContentAuthorizationRequest].
 */
class PartnerContentAuthorizationRequestJsonAdapter(
    moshi: Moshi
    ) : JsonAdapter<PartnerContentAuthorizationRequest>() {

    /**
     * selectName returns the position of a key in this list, and the when branches in fromJson
     * depend on those positions. Reordering the list without also reordering the branches would
     * put values into the wrong fields.
     */
    private val options = JsonReader.Options.of(
        "deviceName", "deviceId", "contentId", "contentTypeId", "catalogType"
    )

    /**
     * One String adapter serves all four string fields. Only consumptionType needs its own
     * adapter.
     */
    private val stringAdapter = moshi.adapter<String>(String::class.java, emptySet(), "deviceType")
    private val consumptionTypeAdapter = moshi.adapter<ConsumptionType>(ConsumptionType::class.java, emptySet(), "consumptionType")

    /**
     * Each local stays null until its key is read. If a key appears twice, the later value wins. A
     * JSON null for any known key throws at once. A key that never appears throws only after the
     * whole object has been read.
     */
    override fun fromJson(reader: JsonReader): PartnerContentAuthorizationRequest? {
        var deviceType: String? = null
        var deviceID: String? = null
        var contentID: String? = null
        var consumptionType: ConsumptionType? = null
        var catalogType: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    deviceType = stringAdapter.fromJson(reader) ?: throw Util.missingProperty("deviceType", "deviceName", reader)
                }
                1 -> {
                    deviceID = stringAdapter.fromJson(reader) ?: throw Util.missingProperty("deviceID", "deviceId", reader)
                }
                2 -> {
                    contentID = stringAdapter.fromJson(reader) ?: throw Util.missingProperty("contentID", "contentId", reader)
                }
                3 -> {
                    consumptionType = consumptionTypeAdapter.fromJson(reader) ?: throw Util.missingProperty("consumptionType", "contentTypeId", reader)
                }
                4 -> {
                    catalogType = stringAdapter.fromJson(reader) ?: throw Util.missingProperty("catalogType", "catalogType", reader)
                }

                -1 -> {
                    // The name and the value of an unknown key must both be skipped so that the
                    // reader stays on the next key.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // This step skips the Builder's checks. For example, {"contentId":"", ...} with all five
        // keys present still produces a request with an empty contentID.
        return PartnerContentAuthorizationRequest(
            deviceType = deviceType ?: throw Util.unexpectedNull("deviceType", "deviceName", reader),
            deviceID = deviceID ?: throw Util.unexpectedNull("deviceID", "deviceId", reader),
            contentID = contentID ?: throw Util.unexpectedNull("contentID", "contentId", reader),
            consumptionType = consumptionType ?: throw Util.unexpectedNull("consumptionType", "contentTypeId", reader),
            catalogType = catalogType ?: throw Util.unexpectedNull("catalogType", "catalogType", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: PartnerContentAuthorizationRequest?) {
        val request = value_ ?: throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        // Keys are written with the same names the reader expects, so the output of toJson can be
        // read back by fromJson.
        writer.beginObject()
        writer.name("deviceName")
        stringAdapter.toJson(writer, request.deviceType)
        writer.name("deviceId")
        stringAdapter.toJson(writer, request.deviceID)
        writer.name("contentId")
        stringAdapter.toJson(writer, request.contentID)
        writer.name("contentTypeId")
        consumptionTypeAdapter.toJson(writer, request.consumptionType)
        writer.name("catalogType")
        stringAdapter.toJson(writer, request.catalogType)
        writer.endObject()
    }

    override fun toString(): String {
        // The argument 56 is only the initial capacity of the StringBuilder. The result is always
        // the same fixed label.
        return buildString(56) {
            append("GeneratedJsonAdapter(").append("PartnerContentAuthorizationRequest").append(')')
        }
    }
}

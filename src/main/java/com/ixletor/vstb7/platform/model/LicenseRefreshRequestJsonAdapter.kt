/*
 * Converts LicenseRefreshRequest to and from a seven-property JSON object, delegating each value
 * to an adapter obtained from Moshi. fromJson reads names in any order into nullable locals and
 * records in mask0 which of the four defaulted properties (deviceName, deviceId, drm, delivery)
 * were present. When all four were present it calls the primary constructor. Otherwise it calls
 * the reflective defaults constructor, so absent ones fall back to PlatformClient.Default's type
 * and id, DrmType.WIDEVINE and Delivery.STREAMING. toJson writes every property back out, defaults
 * included.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util as JsonAdapterSupport
import java.lang.reflect.Constructor

/**
 * JsonAdapter for [LicenseRefreshRequest].
 *
 * This adapter is used by Moshi to serialize and deserialize the `LicenseRefreshRequest` object.
 */
class LicenseRefreshRequestJsonAdapter(
    moshi: Moshi
) : JsonAdapter<LicenseRefreshRequest>() {

    /**
     * Cached on first use by the defaults path; volatile so a constructor stored by one thread is
     * seen by others.
     */
    @Volatile
    private var constructorRef: Constructor<LicenseRefreshRequest>? = null

    /**
     * The when branches in fromJson match positions in this list, so reordering it remaps
     * properties.
     */
    private val options = JsonReader.Options.of(
        "deviceName", "deviceId", "contentId", "drm", "delivery", "licenseUrl", "licenseRefreshToken"
    )

    /**
     * Shared by all five String properties; the name argument only labels this adapter.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "deviceName")
    private val nullableDrmTypeAdapter: JsonAdapter<DrmType?> = moshi.adapter(DrmType::class.java, emptySet(), "drm")
    private val nullableDeliveryAdapter: JsonAdapter<Delivery?> = moshi.adapter(Delivery::class.java, emptySet(), "delivery")

    override fun fromJson(reader: JsonReader): LicenseRefreshRequest {
        // Each cleared bit marks a property with a default value that was present in the JSON
        var mask0 = -1
        var deviceName: String? = null
        var deviceId: String? = null
        var contentId: String? = null
        var drm: DrmType? = null
        var delivery: Delivery? = null
        var licenseUrl: String? = null
        var licenseRefreshToken: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // deviceName cannot be null but has a default, so a JSON null throws while
                    // absence only leaves bit 0 set.
                    deviceName = stringAdapter.fromJson(reader) ?: throw JsonAdapterSupport.unexpectedNull("deviceName", "deviceName", reader)
                    mask0 = mask0 and 1.inv()
                }
                1 -> {
                    deviceId = stringAdapter.fromJson(reader) ?: throw JsonAdapterSupport.unexpectedNull("deviceId", "deviceId", reader)
                    mask0 = mask0 and 2.inv()
                }
                2 -> contentId = stringAdapter.fromJson(reader) ?: throw JsonAdapterSupport.unexpectedNull("contentId", "contentId", reader)
                3 -> {
                    drm = nullableDrmTypeAdapter.fromJson(reader)
                    // drm is parameter 3, hence bit 8. An explicit JSON null clears the bit and
                    // yields a null drm instead of WIDEVINE.
                    mask0 = mask0 and 8.inv()
                }
                4 -> {
                    delivery = nullableDeliveryAdapter.fromJson(reader)
                    mask0 = mask0 and 0x10.inv()
                }
                5 -> licenseUrl = stringAdapter.fromJson(reader) ?: throw JsonAdapterSupport.unexpectedNull("licenseUrl", "licenseUrl", reader)
                6 -> licenseRefreshToken = stringAdapter.fromJson(reader) ?: throw JsonAdapterSupport.unexpectedNull("licenseRefreshToken", "licenseRefreshToken", reader)
                -1 -> {
                    // Unrecognised names are skipped together with their entire value.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // -28 is -1 with bits 0, 1, 3 and 4 cleared (-1 - 1 - 2 - 8 - 16). The casts below hold
        // because those bits clear only after a non-null String was read.
        if (mask0 == -28) {
            // All properties with defaults were present, so the primary constructor is enough
            return LicenseRefreshRequest(
                deviceName = deviceName as String,
                deviceId = deviceId as String,
                contentId = contentId ?: throw JsonAdapterSupport.missingProperty("contentId", "contentId", reader),
                drm = drm,
                delivery = delivery,
                licenseUrl = licenseUrl ?: throw JsonAdapterSupport.missingProperty("licenseUrl", "licenseUrl", reader),
                licenseRefreshToken = licenseRefreshToken ?: throw JsonAdapterSupport.missingProperty("licenseRefreshToken", "licenseRefreshToken", reader)
            )
        }

        // Missing properties take their defaults through the synthetic defaults constructor
        val localConstructor: Constructor<LicenseRefreshRequest> = this.constructorRef
            ?: LicenseRefreshRequest::class.java.getDeclaredConstructor(
                String::class.java, String::class.java, String::class.java, DrmType::class.java, Delivery::class.java,
                String::class.java, String::class.java, Int::class.javaPrimitiveType, JsonAdapterSupport.DEFAULT_CONSTRUCTOR_MARKER
            ).also { this.constructorRef = it }
        // Example: JSON holding only contentId, licenseUrl and licenseRefreshToken keeps mask0 at
        // -1. The nulls passed for deviceName, deviceId, drm and delivery are then replaced by
        // their declared defaults. The trailing null fills the marker parameter.
        return localConstructor.newInstance(
            deviceName,
            deviceId,
            contentId ?: throw JsonAdapterSupport.missingProperty("contentId", "contentId", reader),
            drm,
            delivery,
            licenseUrl ?: throw JsonAdapterSupport.missingProperty("licenseUrl", "licenseUrl", reader),
            licenseRefreshToken ?: throw JsonAdapterSupport.missingProperty("licenseRefreshToken", "licenseRefreshToken", reader),
            mask0,
            null
        )
    }

    override fun toJson(writer: JsonWriter, value: LicenseRefreshRequest?) {
        if (value == null) {
            // Nullable request values must be written through nullSafe().
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        // Writes every property, so the receiver sees resolved defaults such as the device name
        // and id as explicit values.
        writer.beginObject()
        writer.name("deviceName")
        stringAdapter.toJson(writer, value.deviceName)
        writer.name("deviceId")
        stringAdapter.toJson(writer, value.deviceId)
        writer.name("contentId")
        stringAdapter.toJson(writer, value.contentId)
        writer.name("drm")
        nullableDrmTypeAdapter.toJson(writer, value.drm)
        writer.name("delivery")
        nullableDeliveryAdapter.toJson(writer, value.delivery)
        writer.name("licenseUrl")
        stringAdapter.toJson(writer, value.licenseUrl)
        writer.name("licenseRefreshToken")
        stringAdapter.toJson(writer, value.licenseRefreshToken)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(LicenseRefreshRequest)"
}

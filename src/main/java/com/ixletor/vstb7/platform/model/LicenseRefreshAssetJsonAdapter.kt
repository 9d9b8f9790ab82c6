/*
 * Reads and writes LicenseRefreshAsset as a flat six-property JSON object, using per-type adapters
 * taken from Moshi once, at construction. fromJson collects values into locals and clears a mask
 * bit for each of drm, delivery and drmLicenseRetryCount it meets. It then builds the object
 * directly when all three appeared, or otherwise through the defaults-taking constructor, which is
 * found by reflection and cached in constructorRef. contentId, licenseUrl and licenseRefreshToken
 * must be present and non-null, while the other three may be null.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util as JsonAdapterSupport
import java.lang.reflect.Constructor

/**
 * JsonAdapter for [LicenseRefreshAsset].
 */
class LicenseRefreshAssetJsonAdapter(
    moshi: Moshi
) : JsonAdapter<LicenseRefreshAsset>() {

    /**
     * Filled on the first decode that needs defaults and reused afterwards; volatile so a
     * constructor cached by one thread is visible to others.
     */
    @Volatile
    private var constructorRef: Constructor<LicenseRefreshAsset>? = null

    /**
     * selectName returns a position in this list, so the numbered when branches in fromJson depend
     * on this exact order.
     */
    private val options = JsonReader.Options.of(
        "contentId", "drm", "delivery", "licenseUrl", "licenseRefreshToken", "drmLicenseRetryCount"
    )

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "contentId")
    private val nullableDrmTypeAdapter: JsonAdapter<DrmType?> = moshi.adapter(DrmType::class.java, emptySet(), "drm")
    private val nullableDeliveryAdapter = moshi.adapter<Delivery?>(Delivery::class.java, emptySet(), "delivery")
    /**
     * Boxed Integer type, so a JSON null can be kept as a null retry count.
     */
    private val nullableIntAdapter = moshi.adapter<Int?>(Int::class.javaObjectType, emptySet(), "drmLicenseRetryCount")

    override fun fromJson(reader: JsonReader): LicenseRefreshAsset {
        // Each cleared bit marks a property with a default value that was present in the JSON
        var mask0 = -1
        var contentId: String? = null
        var drm: DrmType? = null
        var delivery: Delivery? = null
        var licenseUrl: String? = null
        var licenseRefreshToken: String? = null
        var drmLicenseRetryCount: Int? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A JSON null throws here at once; a name that never appears is reported later as
                // a missing property.
                0 -> contentId = stringAdapter.fromJson(reader) ?: throw JsonAdapterSupport.unexpectedNull("contentId", "contentId", reader)
                1 -> {
                    drm = nullableDrmTypeAdapter.fromJson(reader)
                    // Bit positions follow constructor parameter order (drm is parameter 1). An
                    // explicit JSON null still clears the bit, so null is passed rather than the
                    // class default.
                    mask0 = mask0 and 2.inv()
                }
                2 -> {
                    delivery = nullableDeliveryAdapter.fromJson(reader)
                    mask0 = mask0 and 4.inv()
                }
                3 -> licenseUrl = stringAdapter.fromJson(reader) ?: throw JsonAdapterSupport.unexpectedNull("licenseUrl", "licenseUrl", reader)
                4 -> licenseRefreshToken = stringAdapter.fromJson(reader) ?: throw JsonAdapterSupport.unexpectedNull("licenseRefreshToken", "licenseRefreshToken", reader)
                5 -> {
                    drmLicenseRetryCount = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0x20.inv()
                }
                -1 -> {
                    // Unknown names are discarded together with their whole value, nested or not.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // -39 is -1 with bits 1, 2 and 5 cleared (-1 - 2 - 4 - 32). JSON lacking only delivery
        // leaves -35, so this path is skipped and delivery takes its declared default.
        if (mask0 == -39) {
            // All properties with defaults were present, so the primary constructor is enough
            return LicenseRefreshAsset(
                contentId = contentId ?: throw JsonAdapterSupport.missingProperty("contentId", "contentId", reader),
                drm = drm,
                delivery = delivery,
                licenseUrl = licenseUrl ?: throw JsonAdapterSupport.missingProperty("licenseUrl", "licenseUrl", reader),
                licenseRefreshToken = licenseRefreshToken ?: throw JsonAdapterSupport.missingProperty("licenseRefreshToken", "licenseRefreshToken", reader),
                drmLicenseRetryCount = drmLicenseRetryCount
            )
        }

        // Missing properties take their defaults through the synthetic defaults constructor
        val localConstructor: Constructor<LicenseRefreshAsset> = this.constructorRef
            ?: LicenseRefreshAsset::class.java.getDeclaredConstructor(
                String::class.java, DrmType::class.java, Delivery::class.java, String::class.java, String::class.java,
                Int::class.javaObjectType, Int::class.javaPrimitiveType, JsonAdapterSupport.DEFAULT_CONSTRUCTOR_MARKER
            ).also { this.constructorRef = it }
        // Set bits in mask0 tell this constructor which parameters to replace with their declared
        // defaults, and the final null fills the marker parameter. A missing required property
        // throws before construction.
        return localConstructor.newInstance(
            contentId ?: throw JsonAdapterSupport.missingProperty("contentId", "contentId", reader),
            drm,
            delivery,
            licenseUrl ?: throw JsonAdapterSupport.missingProperty("licenseUrl", "licenseUrl", reader),
            licenseRefreshToken ?: throw JsonAdapterSupport.missingProperty("licenseRefreshToken", "licenseRefreshToken", reader),
            drmLicenseRetryCount,
            mask0,
            null
        )
    }

    override fun toJson(writer: JsonWriter, value: LicenseRefreshAsset?) {
        if (value == null) {
            // Callers that may hold null must wrap this adapter with nullSafe().
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        // All six names are written in a fixed order, so values defaulted on read come out as
        // explicit values.
        writer.beginObject()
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
        writer.name("drmLicenseRetryCount")
        nullableIntAdapter.toJson(writer, value.drmLicenseRetryCount)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(LicenseRefreshAsset)"
}

package com.ixletor.vstb7.analytics.model

/**
 * Represents the Location details from which the analytics are being reported
 * @param postalCode:String?
 * @param latitude: Float?
 * @param longitude: Float?
 */
data class Location(val postalCode: String? = null,
                    val latitude: Float? = null,
                    val longitude: Float? = null) : ReportingData {
    /**
     * Holds only the non-null fields, so an all-null Location adds nothing when merged.
     */
    override val data = mutableMapOf<String, Any>()

    init {
        postalCode?.let {
            data[POSTAL_CODE] = it
        }

        latitude?.let {
            data[LATITUDE] = getRoundedLocationValue(latitude)
        }

        longitude?.let {
            data[LONGITUDE] = getRoundedLocationValue(longitude)
        }
    }

    /**
     * LatLong data points are to be reported to analytics at .01 increments
     */
    private fun getRoundedLocationValue(value: Float): String {
        // For example, 43.6532f becomes "43.65" and -79.3832f becomes "-79.38". The decimal
        // separator follows the default locale.
        return String.format("%.2f", value)
    }

    companion object {
        const val POSTAL_CODE = "postal_code"
        const val LATITUDE = "latitude"
        const val LONGITUDE = "longitude"
    }
}

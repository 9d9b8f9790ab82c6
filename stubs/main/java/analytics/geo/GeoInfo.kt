// Stand-in for the Pritenix analytics SDK's geolocation data (its partial copy's ParamMappings stores it, and lacks
// the class): the fields that are read, each null when unknown; timezoneOffset is in seconds.
package analytics.geo

class GeoInfo(
    val continent: String? = null,
    val continentCode: String? = null,
    val country: String? = null,
    val countryCode: String? = null,
    val region: String? = null,
    val regionCode: String? = null,
    val city: String? = null,
    val district: String? = null,
    val postalCode: String? = null,
    val latitude: Number? = null,
    val longitude: Number? = null,
    val timezoneName: String? = null,
    val timezoneOffset: Int? = null,
    val isp: String? = null,
    val asn: String? = null,
    val asnOrganization: String? = null,
    val mobileConnection: Boolean? = null,
)

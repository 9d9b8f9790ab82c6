package com.ixletor.vstb7.platform.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Geo location data structure
 */
@JsonClass(generateAdapter = true)
data class GeoLocation(
    @Json(name = "continent")
    val continent: String?,
    @Json(name = "continentName")
    val continentName: String?,
    @Json(name = "country")
    val country: String?,
    @Json(name = "countryName")
    val countryName: String?,
    @Json(name = "region")
    val region: String?,
    @Json(name = "regionName")
    val regionName: String?,
    @Json(name = "city")
    val city: String?,
    @Json(name = "district")
    val district: String?,
    @Json(name = "zip")
    val zip: String?,
    @Json(name = "lat")
    val lat: Double?,
    @Json(name = "lon")
    val lon: Double?,
    @Json(name = "timeZone")
    val timeZone: String?,
    @Json(name = "isp")
    val isp: String?,
    @Json(name = "mobile")
    val mobile: Boolean?,
    @Json(name = "proxy")
    val proxy: Boolean?,
    @Json(name = "hosting")
    val hosting: Boolean?,
    @Json(name = "zone")
    val zone: String?
)

/*
 * Converts GeoLocation values to and from JSON objects using Moshi's streaming reader and writer.
 * The constructor asks the given Moshi instance for one nullable adapter per value kind (string,
 * double, boolean), and both directions pass every field through those three. Reading matches each
 * key against a fixed Options table by index and collects values in locals before building the
 * object in one call. Writing emits the same seventeen names in the same order.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class GeoLocationJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<GeoLocation>() {
  /**
   * The position of each name here is the number matched in fromJson's when branches, so adding,
   * removing or reordering a name means renumbering those branches; selectName gives -1 for any
   * name not listed.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("continent", "continentName",
      "country", "countryName", "region", "regionName", "city", "district", "zip", "lat", "lon",
      "timeZone", "isp", "mobile", "proxy", "hosting", "zone")

  /**
   * One adapter serves every string field; the name argument is used only in Moshi's diagnostics.
   */
  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "continent")

  /**
   * javaObjectType asks for boxed java.lang.Double instead of primitive double, so a JSON null
   * reads as null instead of throwing.
   */
  private val nullableDoubleAdapter: JsonAdapter<Double?> =
      moshi.adapter(Double::class.javaObjectType, emptySet(), "lat")

  /**
   * Boxed Boolean for the same reason as the Double adapter: JSON null must map to null.
   */
  private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
      moshi.adapter(Boolean::class.javaObjectType, emptySet(), "mobile")

  /**
   * A key missing from the input leaves its local at null. A repeated key keeps its last value,
   * because each branch simply overwrites.
   */
  override fun fromJson(reader: JsonReader): GeoLocation {
    var continent: String? = null
    var continentName: String? = null
    var country: String? = null
    var countryName: String? = null
    var region: String? = null
    var regionName: String? = null
    var city: String? = null
    var district: String? = null
    var zip: String? = null
    var lat: Double? = null
    var lon: Double? = null
    var timeZone: String? = null
    var isp: String? = null
    var mobile: Boolean? = null
    var proxy: Boolean? = null
    var hosting: Boolean? = null
    var zone: String? = null

    reader.beginObject()
    while (reader.hasNext()) {
      // For example, the key "lat" sits at index 9 of options, so its value is read by the double
      // adapter into lat.
      when (reader.selectName(options)) {
        0 -> continent = nullableStringAdapter.fromJson(reader)
        1 -> continentName = nullableStringAdapter.fromJson(reader)
        2 -> country = nullableStringAdapter.fromJson(reader)
        3 -> countryName = nullableStringAdapter.fromJson(reader)
        4 -> region = nullableStringAdapter.fromJson(reader)
        5 -> regionName = nullableStringAdapter.fromJson(reader)
        6 -> city = nullableStringAdapter.fromJson(reader)
        7 -> district = nullableStringAdapter.fromJson(reader)
        8 -> zip = nullableStringAdapter.fromJson(reader)
        9 -> lat = nullableDoubleAdapter.fromJson(reader)
        10 -> lon = nullableDoubleAdapter.fromJson(reader)
        11 -> timeZone = nullableStringAdapter.fromJson(reader)
        12 -> isp = nullableStringAdapter.fromJson(reader)
        13 -> mobile = nullableBooleanAdapter.fromJson(reader)
        14 -> proxy = nullableBooleanAdapter.fromJson(reader)
        15 -> hosting = nullableBooleanAdapter.fromJson(reader)
        16 -> zone = nullableStringAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // The value must be skipped as well. Otherwise the reader stays on a value, and the next
          // selectName call would fail.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Every constructor parameter is nullable, so no required-field check is needed before
    // building.
    return GeoLocation(
        continent = continent,
        continentName = continentName,
        country = country,
        countryName = countryName,
        region = region,
        regionName = regionName,
        city = city,
        district = district,
        zip = zip,
        lat = lat,
        lon = lon,
        timeZone = timeZone,
        isp = isp,
        mobile = mobile,
        proxy = proxy,
        hosting = hosting,
        zone = zone
    )
  }

  /**
   * Null is refused outright. A caller that wants null written as JSON null must wrap this adapter
   * with nullSafe.
   */
  override fun toJson(writer: JsonWriter, value_: GeoLocation?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Whether null fields come out as name/null pairs or are dropped depends on the writer's
    // serializeNulls setting, not on this method.
    writer.beginObject()
    writer.name("continent")
    nullableStringAdapter.toJson(writer, value_.continent)
    writer.name("continentName")
    nullableStringAdapter.toJson(writer, value_.continentName)
    writer.name("country")
    nullableStringAdapter.toJson(writer, value_.country)
    writer.name("countryName")
    nullableStringAdapter.toJson(writer, value_.countryName)
    writer.name("region")
    nullableStringAdapter.toJson(writer, value_.region)
    writer.name("regionName")
    nullableStringAdapter.toJson(writer, value_.regionName)
    writer.name("city")
    nullableStringAdapter.toJson(writer, value_.city)
    writer.name("district")
    nullableStringAdapter.toJson(writer, value_.district)
    writer.name("zip")
    nullableStringAdapter.toJson(writer, value_.zip)
    writer.name("lat")
    nullableDoubleAdapter.toJson(writer, value_.lat)
    writer.name("lon")
    nullableDoubleAdapter.toJson(writer, value_.lon)
    writer.name("timeZone")
    nullableStringAdapter.toJson(writer, value_.timeZone)
    writer.name("isp")
    nullableStringAdapter.toJson(writer, value_.isp)
    writer.name("mobile")
    nullableBooleanAdapter.toJson(writer, value_.mobile)
    writer.name("proxy")
    nullableBooleanAdapter.toJson(writer, value_.proxy)
    writer.name("hosting")
    nullableBooleanAdapter.toJson(writer, value_.hosting)
    writer.name("zone")
    nullableStringAdapter.toJson(writer, value_.zone)
    writer.endObject()
  }

  /**
   * 33 is the builder's starting capacity and matches the output length: 21 characters for the
   * prefix, 11 for GeoLocation and 1 for the closing parenthesis.
   */
  override fun toString(): String = buildString(33) {
      append("GeneratedJsonAdapter(").append("GeoLocation").append(')')
    }
}

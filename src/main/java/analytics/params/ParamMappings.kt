/*
 * Extension functions that copy device, geo and connection data into a MetadataStore and read
 * groups of its entries back as flat maps keyed by each MetaDataKey's value string. Every *Params
 * reader probes a fixed list of keys through getParam, which skips keys with no stored value, so a
 * returned map holds only keys that were present. The put* writers go the other way. Device data
 * goes through restore with MetaData built by newParam, while geo and connection data go through
 * store and skip null fields. sessionParams also pulls the session id and start time from a
 * SessionHolder.
 */
package analytics.params

import analytics.geo.GeoInfo
import pritenix.model.DeviceInfo
import pritenix.model.MetaData
import pritenix.model.MetaData.MetaDataKey
import playback.events.SessionHolder

/**
 * Each call builds a new map, so callers may change or merge it without touching the store.
 */
fun MetadataStore.adParams(): HashMap<String, Any> {
    val map = HashMap<String, Any>()
    getParam(MetaDataKey.AD_ID)?.let { map[it.first] = it.second }
    getParam(MetaDataKey.AD_POSITION)?.let { map[it.first] = it.second }
    getParam(MetaDataKey.AD_TIME_OFFSET)?.let { map[it.first] = it.second }
    getParam(MetaDataKey.AD_SYSTEM)?.let { map[it.first] = it.second }
    getParam(MetaDataKey.AD_CLICK_URL)?.let { map[it.first] = it.second }
    getParam(MetaDataKey.AD_DURATION_SEC)?.let { map[it.first] = it.second }
    getParam(MetaDataKey.AD_BREAK_ID)?.let { map[it.first] = it.second }
    getParam(MetaDataKey.AD_SESSION_ID)?.let { map[it.first] = it.second }
    getParam(MetaDataKey.AD_CREATIVE_ID)?.let { map[it.first] = it.second }
    getParam(MetaDataKey.AD_PARTNER)?.let { map[it.first] = it.second }
    getParam(MetaDataKey.AD_SKIPPED)?.let { map[it.first] = it.second }
    return map
}

/**
 * ADVERTISING_ID and AD_TRACKING_OPT_OUT are read here but not written by putDeviceInfo, so they
 * appear only if stored elsewhere.
 */
fun MetadataStore.deviceParams(): HashMap<String, Any> {
    val map = HashMap<String, Any>()
    getParam(MetaDataKey.DEVICE_MFG)?.let { map[it.first] = it.second }
    getParam(MetaDataKey.ORIENTATION)?.let { map[it.first] = it.second }
    getParam(MetaDataKey.DEVICE_NAME)?.let { map[it.first] = it.second }
    getParam(MetaDataKey.DEVICE_ID)?.let { map[it.first] = it.second }
    getParam(MetaDataKey.OS_VERSION)?.let { map[it.first] = it.second }
    getParam(MetaDataKey.ADVERTISING_ID)?.let { map[it.first] = it.second }
    getParam(MetaDataKey.AD_TRACKING_OPT_OUT)?.let { map[it.first] = it.second }
    getParam(MetaDataKey.OS_NAME)?.let { map[it.first] = it.second }
    getParam(MetaDataKey.DEVICE_TYPE)?.let { map[it.first] = it.second }
    return map
}

/**
 * Every field is written, with no null check, unlike putGeoInfo. FULLSCREEN is written here but
 * read back by playerParams, not deviceParams.
 */
fun MetadataStore.putDeviceInfo(info: DeviceInfo) {
    restore(MetaDataKey.DEVICE_MFG.newParam(info.manufacturer))
    restore(MetaDataKey.ORIENTATION.newParam(info.orientation))
    restore(MetaDataKey.DEVICE_NAME.newParam(info.name))
    restore(MetaDataKey.DEVICE_ID.newParam(info.id))
    restore(MetaDataKey.OS_VERSION.newParam(info.osVersion))
    restore(MetaDataKey.OS_NAME.newParam(info.osName))
    restore(MetaDataKey.DEVICE_TYPE.newParam(info.type))
    restore(MetaDataKey.FULLSCREEN.newParam(info.isFullScreen))
}

fun MetadataStore.geoParams(): HashMap<String, Any> {
    val map = HashMap<String, Any>()
    getParam(MetaDataKey.CONTINENT)?.let { map[it.first] = it.second }
    getParam(MetaDataKey.COUNTRY)?.let { map[it.first] = it.second }
    getParam(MetaDataKey.CITY)?.let { map[it.first] = it.second }
    getParam(MetaDataKey.TIMEZONE_OFFSET)?.let { map[it.first] = it.second }
    getParam(MetaDataKey.LATITUDE)?.let { map[it.first] = it.second }
    getParam(MetaDataKey.LONGITUDE)?.let { map[it.first] = it.second }
    getParam(MetaDataKey.CONTINENT_CODE)?.let { map[it.first] = it.second }
    getParam(MetaDataKey.COUNTRY_CODE)?.let { map[it.first] = it.second }
    getParam(MetaDataKey.TIMEZONE_NAME)?.let { map[it.first] = it.second }
    getParam(MetaDataKey.POSTAL_CODE)?.let { map[it.first] = it.second }
    getParam(MetaDataKey.REGION)?.let { map[it.first] = it.second }
    getParam(MetaDataKey.REGION_CODE)?.let { map[it.first] = it.second }
    getParam(MetaDataKey.DISTRICT)?.let { map[it.first] = it.second }
    return map
}

fun MetadataStore.putGeoInfo(geo: GeoInfo) {

    geo.continent?.also { store(MetaDataKey.CONTINENT, it) }
    geo.country?.also { store(MetaDataKey.COUNTRY, it) }
    geo.city?.also { store(MetaDataKey.CITY, it) }
    // offset comes in seconds and is stored in hours
    geo.timezoneOffset?.also { store(MetaDataKey.TIMEZONE_OFFSET, it / 3600f) }
    // Coordinates are stored as Double whatever numeric type GeoInfo holds.
    geo.latitude?.also { store(MetaDataKey.LATITUDE, it.toDouble()) }
    geo.longitude?.also { store(MetaDataKey.LONGITUDE, it.toDouble()) }

    geo.continentCode?.also { store(MetaDataKey.CONTINENT_CODE, it) }
    geo.countryCode?.also { store(MetaDataKey.COUNTRY_CODE, it) }
    geo.district?.also { store(MetaDataKey.DISTRICT, it) }
    geo.timezoneName?.also { store(MetaDataKey.TIMEZONE_NAME, it) }
    geo.postalCode?.also { store(MetaDataKey.POSTAL_CODE, it) }
    geo.region?.also { store(MetaDataKey.REGION, it) }
    geo.regionCode?.also { store(MetaDataKey.REGION_CODE, it) }
}

/**
 * Reads before removing, so with remove set to true the pair still carries the value that was just
 * taken out. The key is removed even when it was absent, and null is returned in that case.
 */
internal fun HashMap<String, Any>.takeParam(
    type: MetaDataKey,
    remove: Boolean = false
): Pair<String, Any>? {
    val result = this[type.value]?.let { Pair(type.value, it) }
    if (remove) this.remove(type.value)
    return result
}

/**
 * Returns null when the store has nothing for the key, which lets callers skip absent keys with
 * ?.let.
 */
internal fun MetadataStore.getParam(type: MetaDataKey): Pair<String, Any>? {
    return get<Any>(type)?.let { Pair(type.value, it) }
}

/**
 * These keys are filled by putConnectionInfo from the same GeoInfo that putGeoInfo uses.
 */
fun MetadataStore.connectionParams(): HashMap<String, Any> {
    val map = HashMap<String, Any>()

    getParam(MetaDataKey.MOBILE_CONNECTION)?.let { map[it.first] = it.second }
    getParam(MetaDataKey.ASN)?.let { map[it.first] = it.second }
    getParam(MetaDataKey.ASN_ORGANIZATION)?.let { map[it.first] = it.second }
    getParam(MetaDataKey.ISP)?.let { map[it.first] = it.second }

    return map
}

/**
 * Each field is stored only when non-null, so a missing field leaves any earlier stored value in
 * place.
 */
fun MetadataStore.putConnectionInfo(geo: GeoInfo) {
    geo.asn?.also { store(MetaDataKey.ASN, it) }
    geo.asnOrganization?.also { store(MetaDataKey.ASN_ORGANIZATION, it) }
    geo.isp?.also { store(MetaDataKey.ISP, it) }
    geo.mobileConnection?.also { store(MetaDataKey.MOBILE_CONNECTION, it) }
}

/**
 * Returns an empty map when no SDK version has been stored.
 */
fun MetadataStore.sdkParams(): HashMap<String, Any> {
    val map = HashMap<String, Any>()

    getParam(MetaDataKey.DZ_SDK_VERSION)?.let { map[it.first] = it.second }

    return map
}

fun MetadataStore.playerParams(): HashMap<String, Any> {
    val map = HashMap<String, Any>()

    getParam(MetaDataKey.SUBTITLES)?.let { map[it.first] = it.second }
    getParam(MetaDataKey.AUTOSTART)?.let { map[it.first] = it.second }
    getParam(MetaDataKey.PLAYBACK_RATE_DEFAULT)?.let { map[it.first] = it.second }
    getParam(MetaDataKey.DEFAULT_MUTED)?.let { map[it.first] = it.second }
    getParam(MetaDataKey.MUTED)?.let { map[it.first] = it.second }
    getParam(MetaDataKey.FULLSCREEN)?.let { map[it.first] = it.second }
    getParam(MetaDataKey.PLAYER_VERSION)?.let { map[it.first] = it.second }
    getParam(MetaDataKey.CASTING)?.let { map[it.first] = it.second }
    getParam(MetaDataKey.PLAYER_NAME)?.let { map[it.first] = it.second }
    getParam(MetaDataKey.STREAMING_TYPE)?.let { map[it.first] = it.second }
    // ready state is reported as 1 or 0
    getParam(MetaDataKey.READY_STATE)?.let { map[it.first] = if (it.second == true) 1 else 0 }
    getParam(MetaDataKey.CONTROLS)?.let { map[it.first] = it.second }
    getParam(MetaDataKey.LOOP)?.let { map[it.first] = it.second }
    getParam(MetaDataKey.STREAMING_PROTOCOL)?.let { map[it.first] = it.second }
    return map
}

/**
 * Pairs the key with a non-null value, so nullable fields need a value before they reach this.
 */
fun MetaDataKey.newParam(that: Any): MetaData =
    MetaData(this, that)

/**
 * The session id and start time are always added, taken from getSession on each call. The user
 * agent and client IP are added only when they have been stored.
 */
fun MetadataStore.sessionParams(sessionManager: SessionHolder): HashMap<String, Any> {
    val map = HashMap<String, Any>()

    val session = sessionManager.getSession()
    map[MetaDataKey.APP_SESSION_ID.value] = session.id
    map[MetaDataKey.APP_SESSION_START_TS_MS.value] = session.time

    getParam(MetaDataKey.USER_AGENT)?.let { map[it.first] = it.second }
    getParam(MetaDataKey.CLIENT_IP)?.let { map[it.first] = it.second }

    return map

}

/**
 * Like the other readers, this copies only the keys present, so a missing title or duration is
 * left out rather than sent as null.
 */
fun MetadataStore.mediaParams(): HashMap<String, Any> {
    val map = HashMap<String, Any>()

    getParam(MetaDataKey.ASSET_ID)?.let { map[it.first] = it.second }
    getParam(MetaDataKey.DESCRIPTION)?.let { map[it.first] = it.second }
    getParam(MetaDataKey.DURATION)?.let { map[it.first] = it.second }
    getParam(MetaDataKey.FRAME_RATE)?.let { map[it.first] = it.second }
    getParam(MetaDataKey.MEDIA_TYPE)?.let { map[it.first] = it.second }
    getParam(MetaDataKey.PLAYER_HEIGHT)?.let { map[it.first] = it.second }
    getParam(MetaDataKey.PLAYER_WIDTH)?.let { map[it.first] = it.second }
    getParam(MetaDataKey.SOURCE)?.let { map[it.first] = it.second }
    getParam(MetaDataKey.TITLE)?.let { map[it.first] = it.second }

    return map

}

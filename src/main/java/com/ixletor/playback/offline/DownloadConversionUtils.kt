package com.ixletor.playback.offline

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.ixletor.playback.trackVariantInfoFrom
import com.ixletor.util.MapUtil
import com.ixletor.vstb7.player.model.DRMScheme
import com.ixletor.vstb7.player.model.MediaType
import com.ixletor.vstb7.player.model.TrackVariantInfo
import com.ixletor.vstb7.player.offline.Download
import com.ixletor.vstb7.player.offline.model.DownloadRequest
import com.ixletor.vstb7.player.offline.model.DownloadStreamPreference

/**
 * Keys read from an incoming download request map; request and download maps share the names id,
 * mediaURL, metadata and expiration.
 */
const val DWL_MGR_DOWNLOAD_REQ_MEDIA_URL: String = "mediaURL"
const val DWL_MGR_DOWNLOAD_REQ_MEDIA_TYPE: String = "mediaType"
const val DWL_MGR_DOWNLOAD_REQ_DRM_LICENSE_URL: String = "drmLicenseURL"
const val DWL_MGR_DOWNLOAD_REQ_DRM_SCHEME: String = "drmScheme"
const val DWL_MGR_DOWNLOAD_REQ_EXPIRATION: String = "expiration"
const val DWL_MGR_DOWNLOAD_REQ_METADATA: String = "metadata"
const val DWL_MGR_DOWNLOAD_REQ_STREAM_PREF: String = "downloadStreamPreference"
const val DWL_MGR_DOWNLOAD_REQ_ID: String = "id"

const val DWL_MGR_DOWNLOAD_ID: String = "id"
const val DWL_MGR_DOWNLOAD_MEDIA_URL: String = "mediaURL"
const val DWL_MGR_DOWNLOAD_STATE: String = "state"
const val DWL_MGR_DOWNLOAD_METADATA: String = "metadata"
const val DWL_MGR_DOWNLOAD_EXPIRATION: String = "expiration"
const val DWL_MGR_DOWNLOAD_PROGRESS_PERCENT: String = "progressPercent"

/**
 * Keys of the nested stream preference map inside a request.
 */
const val DWL_MGR_STREAM_PREF_VIDEO_BITRATE: String = "preferredVideoBitrate"
const val DWL_MGR_STREAM_PREF_AUDIO_VARIANTS: String = "preferredAudioVariants"
const val DWL_MGR_STREAM_PREF_TEXT_VARIANTS: String = "preferredTextVariants"

/**
 * Builds a DownloadRequest. mediaURL, mediaType and drmScheme are required, and requireNotNull
 * throws IllegalArgumentException when any of them is null. The license URL and metadata fall back
 * to empty strings instead.
 */
fun downloadRequestFrom(downloadRequest: ReadableMap): DownloadRequest {
    val dwRequestBuilder = DownloadRequest.Builder()

    val mediaURLString = downloadRequest.getString(DWL_MGR_DOWNLOAD_REQ_MEDIA_URL)
    val mediaTypeString = downloadRequest.getString(DWL_MGR_DOWNLOAD_REQ_MEDIA_TYPE)
    val drmLicenseURLString = downloadRequest.getString(DWL_MGR_DOWNLOAD_REQ_DRM_LICENSE_URL)
    val drmSchemeString = downloadRequest.getString(DWL_MGR_DOWNLOAD_REQ_DRM_SCHEME)
    val downloadStreamPrefJS = downloadRequest.getMap(DWL_MGR_DOWNLOAD_REQ_STREAM_PREF)
    val metadataString = downloadRequest.getString(DWL_MGR_DOWNLOAD_REQ_METADATA)
    val idString = downloadRequest.getString(DWL_MGR_DOWNLOAD_REQ_ID)

    // Expiration arrives as a JavaScript number, so it is read as a double with 0.0 as the default
    // passed to getSafeDouble. It is then truncated toward zero, so 1700000000000.9 becomes
    // 1700000000000.
    val expiration = with(MapUtil) { downloadRequest.getSafeDouble(DWL_MGR_DOWNLOAD_REQ_EXPIRATION, 0.0) }.toLong()
    val downloadStreamPref = downloadStreamPreferenceFrom(downloadStreamPrefJS)

    dwRequestBuilder.mediaURL(requireNotNull(mediaURLString) { "mediaURL cannot be null" })
    // The type and scheme strings are looked up by name with valueOf, so they must match a
    // constant name exactly, including case.
    dwRequestBuilder.mediaType(MediaType.valueOf(requireNotNull(mediaTypeString) { "mediaType cannot be null" }))
    dwRequestBuilder.drmLicenseURL(drmLicenseURLString ?: "")
    dwRequestBuilder.drmScheme(DRMScheme.valueOf(requireNotNull(drmSchemeString) { "drmScheme cannot be null" }))
    dwRequestBuilder.expiration(expiration)
    // Only the video bitrate and the language code of each audio and text variant reach the
    // request; other variant fields are dropped. When the request has no preference map, these
    // values come from a default DownloadStreamPreference.
    dwRequestBuilder.preferredVideoBitrate(downloadStreamPref.preferredVideoVariant.bitRate)
    downloadStreamPref.preferredAudioVariants.forEach {
        dwRequestBuilder.addPreferredAudioLanguage(it.languageCode)
    }
    downloadStreamPref.preferredTextVariants.forEach {
        dwRequestBuilder.addPreferredTextLanguage(it.languageCode)
    }
    dwRequestBuilder.metadata(metadataString ?: "")
    // A null or empty id leaves the builder's id unset rather than passing an empty string.
    if(!idString.isNullOrEmpty()) {
        dwRequestBuilder.id(idString)
    }
    return dwRequestBuilder.build()
}

/**
 * A null map yields a default-constructed preference. Otherwise the video bitrate is read with
 * getInt and wrapped in a video TrackVariantInfo, and each variant array goes through
 * variantsArrayFrom.
 */
fun downloadStreamPreferenceFrom(downloadStreamPref: ReadableMap?): DownloadStreamPreference {
    if(downloadStreamPref == null) {
        return DownloadStreamPreference()
    }
    val preferredVideoBitrate =
        downloadStreamPref.getInt(DWL_MGR_STREAM_PREF_VIDEO_BITRATE)

    val preferredAudioVariantsJS =
        downloadStreamPref.getArray(DWL_MGR_STREAM_PREF_AUDIO_VARIANTS)
    val preferredTextVariantsJS =
        downloadStreamPref.getArray(DWL_MGR_STREAM_PREF_TEXT_VARIANTS)

    val preferredVideoVariant =
        TrackVariantInfo.videoBuilder().bitRate(preferredVideoBitrate).build()
    val preferredAudioVariants = variantsArrayFrom(preferredAudioVariantsJS)
    val preferredTextVariants = variantsArrayFrom(preferredTextVariantsJS)

    return DownloadStreamPreference(
        preferredVideoVariant, preferredAudioVariants, preferredTextVariants
    )
}

fun toDownloadArrayJS(downloads: Iterable<Download>): ReadableArray {
    return Arguments.createArray().apply {
        downloads.forEach { this.pushMap(toDownloadJS(it)) }
    }
}

/**
 * Bridge maps have no long type, so expiration and progress are sent as doubles, and the state is
 * sent as its name string.
 */
fun toDownloadJS(download: Download): WritableMap {
    return Arguments.createMap().apply {
        putString(DWL_MGR_DOWNLOAD_ID, download.id)
        putString(DWL_MGR_DOWNLOAD_MEDIA_URL, download.mediaURL)
        putString(DWL_MGR_DOWNLOAD_STATE, download.state.name)
        putString(DWL_MGR_DOWNLOAD_METADATA, download.metadata)
        putDouble(DWL_MGR_DOWNLOAD_EXPIRATION, download.expiration.toDouble())
        putDouble(DWL_MGR_DOWNLOAD_PROGRESS_PERCENT, download.progressPercent.toDouble())
    }
}

/**
 * A null or empty array returns an empty array. Otherwise each element map is converted by
 * trackVariantInfoFrom in index order, so every result index matches its source index.
 */
fun variantsArrayFrom(array: ReadableArray?): Array<TrackVariantInfo> {
    if(array == null || array.size() == 0) {
        return arrayOf()
    }
    val variants = ArrayList<TrackVariantInfo>()
    for(i in 0 until array.size()) {
        val variantJS = array.getMap(i)
        val variantInfo = trackVariantInfoFrom(variantJS)
        variants.add(variantInfo)
    }

    return variants.toTypedArray()
}

/*
 * Converts between the player's DRM and media type enums and Media3's UUID constants and MIME
 * strings, and builds a server-side ad insertion request URI from an ad request. The conversions
 * are not exact inverses: an unknown UUID becomes WIDEVINE, and an unlisted MIME string becomes
 * OTHER, which maps back to null.
 */
package com.ixletor.vstb7.player.internal.exo.util

import com.ixletor.vstb7.player.MediaPlaylistItem
import com.ixletor.vstb7.player.model.DRMScheme
import com.ixletor.vstb7.player.model.MediaType
import androidx.media3.exoplayer.ima.ImaServerSideAdInsertionUriBuilder
import androidx.media3.common.C
import androidx.media3.common.util.Assertions
import java.util.UUID

/**
 * Any UUID other than the three listed falls back to WIDEVINE instead of failing.
 */
internal fun getDRMScheme(exoUUID: UUID): DRMScheme {
    return when (exoUUID) {
        C.WIDEVINE_UUID -> DRMScheme.WIDEVINE
        C.PLAYREADY_UUID -> DRMScheme.PLAYREADY
        C.CLEARKEY_UUID -> DRMScheme.CLEARKEY
        else -> DRMScheme.WIDEVINE
    }
}

internal fun getExoUUID(drmScheme: DRMScheme): UUID {
    return when (drmScheme) {
        DRMScheme.PLAYREADY -> C.PLAYREADY_UUID
        DRMScheme.CLEARKEY -> C.CLEARKEY_UUID
        else -> C.WIDEVINE_UUID
    }
}

/**
 * Matching is exact and case-sensitive, so "application/x-mpegurl" yields OTHER rather than HLS;
 * null also yields OTHER.
 */
internal fun getMediaType(exoMimeType: String?): MediaType {
    return when (exoMimeType) {
        "application/dash+xml" -> {
            MediaType.DASH
        }
        "application/x-mpegURL" -> {
            MediaType.HLS
        }
        "application/vnd.ms-sstr+xml" -> {
            MediaType.SMOOTH_STREAMING
        }
        else -> {
            MediaType.OTHER
        }
    }
}

/**
 * Null is returned for OTHER or any other type without a listed MIME string.
 */
internal fun getExoMimeType(mediaType: MediaType): String? {
    return when (mediaType) {
        MediaType.DASH -> {
            "application/dash+xml"
        }
        MediaType.HLS -> {
            "application/x-mpegURL"
        }
        MediaType.SMOOTH_STREAMING -> {
            "application/vnd.ms-sstr+xml"
        }
        else -> {
            null
        }
    }
}

/**
 * Each optional field is passed to the builder only when non-null, so absent fields keep the
 * builder's own defaults.
 */
internal fun maybeBuildAdTagURL(adRequest: MediaPlaylistItem.AdsConfiguration.AdRequest): String {
    val adTagBuilder = ImaServerSideAdInsertionUriBuilder()

    adRequest.adsId?.also {
        adTagBuilder.setAdsId(it)
    }

    adRequest.apiKey?.also {
        adTagBuilder.setApiKey(it)
    }

    adRequest.contentUrl?.also {
        adTagBuilder.setContentUrl(it)
    }

    adRequest.streamActivityMonitorId?.also {
        adTagBuilder.setStreamActivityMonitorId(it)
    }

    adRequest.manifestSuffix?.also {
        adTagBuilder.setManifestSuffix(it)
    }

    adRequest.adTagParameters?.also {
        // An empty parameter map is skipped just like a null one.
        if (it.isNotEmpty())adTagBuilder.setAdTagParameters(it)
    }

    adRequest.loadMediaTimeoutMs?.also {
        adTagBuilder.setLoadVideoTimeoutMs(it.toInt())
    }

    // Only DASH (0) and HLS (2) stream formats are supported
    when (adRequest.format) {
        // Any format other than DASH or HLS fails checkArgument with an IllegalArgumentException,
        // so no URI is returned for it.
        MediaType.DASH -> adTagBuilder.setFormat(0)
        MediaType.HLS -> adTagBuilder.setFormat(2)
        else -> Assertions.checkArgument(false)
    }

    adRequest.videoId?.also {
        adTagBuilder.setVideoId(it)
    }

    adRequest.contentSourceId?.also {
        adTagBuilder.setContentSourceId(it)
    }

    adRequest.assetKey?.also { assetKey ->
        adTagBuilder.setAssetKey(assetKey)
    }
    adRequest.authToken?.also {
        adTagBuilder.setAuthToken(it)
    }

    // The built Uri is returned in its string form.
    return adTagBuilder.build().toString()
}

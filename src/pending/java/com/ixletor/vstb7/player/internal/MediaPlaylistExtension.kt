/*
 * Translates between MediaPlaylistItem and a2_2 media items, in both directions and for whole
 * lists. Going forward, toExoMediaItem maps the content URL, MIME type, media id, metadata through
 * toExoplayerMetadata, optional DRM and optional ads. Going back, toMediaPlaylistItem rebuilds the
 * item and recovers custom metadata from the PARAM_CUSTOM_METADATA extra. Paired helpers map DRM
 * schemes to UUIDs and media types to MIME strings and back, and maybeBuildAdTagURL assembles an
 * ad tag URL when none is supplied.
 */
package com.ixletor.vstb7.player.internal

import android.media.MediaMetadata
import android.net.Uri

import com.google.android.exoplayer2.a2_2
import com.google.android.exoplayer2.i_2
import com.ixletor.vstb7.player.MediaPlaylistItem
import com.ixletor.vstb7.player.model.DRMScheme
import com.ixletor.vstb7.player.model.MediaType

import java.util.UUID

import og.a_2

import pe.e_2

/**
 * Unrecognised UUIDs fall back to WIDEVINE, so this mapping never fails.
 */
private fun getDRMScheme(exoUUID: UUID): DRMScheme {
    return when (exoUUID) {
        i_2.d  -> DRMScheme.WIDEVINE
        i_2.e -> DRMScheme.PLAYREADY
        i_2.c -> DRMScheme.CLEARKEY
        else -> DRMScheme.WIDEVINE
    }
}

/**
 * Inverse of getDRMScheme for PLAYREADY and CLEARKEY. Any other scheme, WIDEVINE included, maps to
 * i_2.d, which getDRMScheme turns back into WIDEVINE.
 */
private fun getExoUUID(drmScheme: DRMScheme): UUID {
    return when (drmScheme) {
        DRMScheme.PLAYREADY -> i_2.e
        DRMScheme.CLEARKEY -> i_2.c
        else -> i_2.d
    }
}

internal fun MediaPlaylistItem.toExoMediaItem(): a2_2 {
    // Media id precedence is the explicit mediaId, then METADATA_KEY_MEDIA_ID from the metadata,
    // then DEFAULT_MEDIA_ID. Without metadata, an empty platform MediaMetadata is converted so
    // that customMetadata still reaches the extras.
    return a2_2.c_2()
        .l(Uri.parse(baseConfiguration.contentURL))
        .h(getExoMimeType(baseConfiguration.mediaType))
        .f(baseConfiguration.mediaId ?: baseConfiguration.mediaMetadata?.getString(MediaMetadata.METADATA_KEY_MEDIA_ID) ?: DEFAULT_MEDIA_ID)
        .g(baseConfiguration.mediaMetadata?.toExoplayerMetadata(baseConfiguration.customMetadata) ?: MediaMetadata.Builder().build().toExoplayerMetadata(baseConfiguration.customMetadata))
        .apply {
            // DRM is attached only when drmConfiguration is set, and missing license headers
            // become an empty map.
            drmConfiguration?.let {
                d(
                    a2_2.f_2.a_2(getExoUUID(it.drmScheme))
                        .n(Uri.parse(it.licenseURL))
                        .o(true)
                        .m(it.licenseHeaders ?: mapOf())
                        .i()
                )
            }
        }
        .apply {
            adsConfiguration?.also {
                // An explicit adTagUrl wins; otherwise the URL is assembled from the other
                // AdRequest fields by maybeBuildAdTagURL.
                it.adRequest.adTagUrl?.also { adTagUrl ->
                    b(a2_2.b_2.a_2(Uri.parse(adTagUrl)).c())
                } ?: b(a2_2.b_2.a_2(Uri.parse(maybeBuildAdTagURL(it.adRequest))).c())
            }
        }
        .a()
}

/**
 * Converts element by element and keeps the order, so an empty list gives an empty list.
 */
internal fun List<MediaPlaylistItem>.toExoMediaItems(): List<a2_2>{
    return mutableListOf<a2_2>().also { list ->
        toTypedArray().onEach {
            list.add(it.toExoMediaItem())
        }
    }
}

/**
 * Inverse of toExoMediaItem. The media type comes from the stored MIME type, so a null or unknown
 * one becomes OTHER.
 */
internal fun a2_2.toMediaPlaylistItem(): MediaPlaylistItem {

    val customMetadata = e.H?.getString(PARAM_CUSTOM_METADATA)

    val baseConfig = MediaPlaylistItem.BaseConfiguration(
        b?.a.toString(),
        getMediaType(b?.b),
        a,
        e.toAndroidMediaItem(),
        customMetadata
    )

    return MediaPlaylistItem.Builder(baseConfig).apply {
        // A DRM configuration is rebuilt only when drm.c is non-null; otherwise no DRM
        // configuration is set on the builder.
        b?.c?.also { drm ->
            drm.c?.also { licenseUri ->
                drmConfiguration(MediaPlaylistItem.DRMConfiguration(
                    getDRMScheme(drm.a),
                    licenseUri.toString(),
                    drm.e
                ))
            }
        }

        // The string form of ads.a becomes the only AdRequest argument, so the other AdRequest
        // fields are not restored.
        b?.d?.also { ads ->
            adsConfiguration(MediaPlaylistItem.AdsConfiguration(
                MediaPlaylistItem.AdsConfiguration.AdRequest(ads.a.toString())
            ))
        }

    }.build()
}

internal fun List<a2_2>.toMediaPlaylistItems(): List<MediaPlaylistItem> {
    return mutableListOf<MediaPlaylistItem>().also { list ->
        toTypedArray().onEach {
            list.add(it.toMediaPlaylistItem())
        }
    }
}

/**
 * Any type other than HLS, DASH and SMOOTH_STREAMING yields null.
 */
internal fun getExoMimeType(mediaType: MediaType): String?{
    return when(mediaType){
        MediaType.HLS -> "application/x-mpegURL"
        MediaType.DASH -> "application/dash+xml"
        MediaType.SMOOTH_STREAMING -> "application/vnd.ms-sstr+xml"
        else -> null
    }
}

/**
 * Mirrors getExoMimeType, so each of the three strings round-trips; for example, HLS becomes
 * application/x-mpegURL and maps back to HLS. A null or any other string gives OTHER.
 */
internal fun getMediaType(exoMimeType: String?): MediaType{
    return when(exoMimeType){
        "application/x-mpegURL" -> MediaType.HLS
        "application/dash+xml" -> MediaType.DASH
        "application/vnd.ms-sstr+xml" -> MediaType.SMOOTH_STREAMING
        else -> MediaType.OTHER
    }
}

// Maps an ExoPlayer transition reason (0..3) to the player's trigger code (100..103)
internal fun getMediaPlaylistItemTransitionTrigger(exoReason: Int): Int {
    // Any reason outside 0..3 is treated like 1 and returns 101.
    return when (exoReason) {
        0 -> 100
        1 -> 101
        2 -> 102
        3 -> 103
        else -> 101
    }
}

/**
 * Each AdRequest field is passed to the e_2 builder only when it is non-null, and the string form
 * of the built result is returned.
 */
internal fun maybeBuildAdTagURL(adRequest: MediaPlaylistItem.AdsConfiguration.AdRequest): String {
    return e_2().also { adTag ->

        adRequest.adsId?.also {
            adTag.c(it)
        }
        adRequest.apiKey?.also {
            adTag.d(it)
        }
        adRequest.contentUrl?.also {
            adTag.h(it)
        }
        adRequest.streamActivityMonitorId?.also {
            adTag.l(it)
        }
        adRequest.manifestSuffix?.also {
            adTag.k(it)
        }
        adRequest.adTagParameters?.also {
            // An empty parameter map is skipped, the same as null.
            if (it.isNotEmpty()) adTag.b(it)
        }
        adRequest.loadMediaTimeoutMs?.also {
            // The timeout is narrowed with toInt, which keeps only the low 32 bits of larger
            // values.
            adTag.j(it.toInt())
        }
        adRequest.format.also {
            // Only HLS and DASH set a format through i, each with its own value; any other format
            // calls a_2.g(false) instead.
            when (it) {
                MediaType.HLS -> adTag.i(2)
                MediaType.DASH -> adTag.i(0)
                else -> a_2.g(false)
            }
        }
        adRequest.videoId?.also {
            adTag.m(it)
        }
        adRequest.contentSourceId?.also {
            adTag.g(it)
        }
        adRequest.assetKey?.also {
            adTag.e(it)
        }
        adRequest.authToken?.also {
            adTag.f(it)
        }
    }
      .a().toString()
}

/**
 * Key shared by toExoplayerMetadata, which writes customMetadata into the extras, and
 * toMediaPlaylistItem, which reads it back, so both rely on this one value.
 */
internal const val PARAM_CUSTOM_METADATA = "custom-metadata"
private const val DEFAULT_MEDIA_ID = ""

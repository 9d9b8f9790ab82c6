/*
 * Converts between the player's MediaPlaylistItem and media3 MediaItem in both directions,
 * carrying the content URI, media type, id, metadata, DRM and ad settings. Custom metadata is
 * stored as a string in the MediaMetadata extras under PARAM_CUSTOM_METADATA, and
 * toMediaPlaylistItem reads it back from there. toIncludeMetadataConfiguration builds a
 * MediaPlaylistItem and then goes through toMediaItem, so both directions share one set of mapping
 * rules. The list helpers map each element in order, and a separate function turns media3
 * transition reasons into integer codes.
 */
package com.ixletor.vstb7.player.internal.exo.playlist

import android.net.Uri
import android.os.Bundle
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import com.ixletor.vstb7.player.MediaPlaylistItem
import com.ixletor.vstb7.player.internal.exo.util.getDRMScheme
import com.ixletor.vstb7.player.internal.exo.util.getExoMimeType
import com.ixletor.vstb7.player.internal.exo.util.getExoUUID
import com.ixletor.vstb7.player.internal.exo.util.getMediaType
import com.ixletor.vstb7.player.internal.exo.util.maybeBuildAdTagURL

/**
 * Extras key that toMediaItem writes and toMediaPlaylistItem reads, so the two must keep using the
 * same value.
 */
const val PARAM_CUSTOM_METADATA: String = "custom-metadata"
private const val DEFAULT_MEDIA_ID: String = ""

/**
 * Rebuilds this [MediaItem] with the media id and metadata of [mediaPlaylistItem]
 */
internal fun MediaItem.toIncludeMetadataConfiguration(mediaPlaylistItem: MediaPlaylistItem): MediaItem {
    // Takes the URI, type, DRM and ads from this item, but the id and all metadata from
    // mediaPlaylistItem.
    return with(
        MediaPlaylistItem.Builder(
            MediaPlaylistItem.BaseConfiguration(
                contentURL = this.localConfiguration?.uri.toString(),
                mediaType = getMediaType(this.localConfiguration?.mimeType),
                mediaId = mediaPlaylistItem.baseConfiguration.mediaId,
                mediaMetadata = mediaPlaylistItem.baseConfiguration.mediaMetadata,
                customMetadata = mediaPlaylistItem.baseConfiguration.customMetadata
            )
        )
    ) {
        // DRM is carried over only when a license URI is present; a DRM configuration without one
        // is dropped.
        this@toIncludeMetadataConfiguration.localConfiguration?.drmConfiguration?.let { exoDrmConfiguration ->
            exoDrmConfiguration.licenseUri?.run {
                drmConfiguration(
                    MediaPlaylistItem.DRMConfiguration(
                        drmScheme = getDRMScheme(exoDrmConfiguration.scheme),
                        licenseURL = this.toString(),
                        licenseHeaders = exoDrmConfiguration.licenseRequestHeaders
                    )
                )
            }
        }
        this@toIncludeMetadataConfiguration.localConfiguration?.adsConfiguration?.run {
            adsConfiguration(
                MediaPlaylistItem.AdsConfiguration(
                    adRequest = MediaPlaylistItem.AdsConfiguration.AdRequest(
                        adTagUrl = adTagUri.toString(),
                    )
                )
            )
        }
        // The built item then goes through toMediaItem, which picks how its metadata is attached.
        build()
    }.toMediaItem()
}

internal fun MediaPlaylistItem.toMediaItem(): MediaItem {
    return with(MediaItem.Builder()) {
        setUri(Uri.parse(baseConfiguration.contentURL))
        setMimeType(getExoMimeType(baseConfiguration.mediaType))
        // Fall back to DEFAULT_MEDIA_ID when no media id is set
        setMediaId(baseConfiguration.mediaId ?: DEFAULT_MEDIA_ID)
        // Use the given media metadata, otherwise carry the custom metadata in the metadata extras
        baseConfiguration.mediaMetadata?.let {
            setMediaMetadata(it)
        } ?: Bundle().apply {
            baseConfiguration.customMetadata?.let { metadata ->
                putString(PARAM_CUSTOM_METADATA, metadata)
            }
        }.takeIf {
            // When customMetadata is also null the bundle stays empty, and no MediaMetadata is set
            // at all.
            !it.isEmpty
        }?.let {
            val metadata = MediaMetadata.Builder().apply {
                setExtras(it)
            }
            setMediaMetadata(metadata.build())
        }
        drmConfiguration?.run {
            // The license headers default to an empty map, and multi-session is always turned on.
            setDrmConfiguration(
                MediaItem.DrmConfiguration
                    .Builder(getExoUUID(drmScheme))
                    .setLicenseUri(Uri.parse(licenseURL))
                    .setMultiSession(true)
                    .setLicenseRequestHeaders(licenseHeaders ?: emptyMap())
                    .build()
            )
        }
        adsConfiguration?.run {
            // An explicit ad tag URL wins; only when it is null is a URL built from the rest of
            // the ad request.
            adRequest.adTagUrl?.apply {
                setAdsConfiguration(MediaItem.AdsConfiguration.Builder(Uri.parse(this)).build())
            } ?: apply {
                val adTagUri = maybeBuildAdTagURL(adRequest)
                setAdsConfiguration(MediaItem.AdsConfiguration.Builder(Uri.parse(adTagUri)).build())
            }
        }
        build()
    }

}

internal fun MediaItem.toMediaPlaylistItem(): MediaPlaylistItem {
    // The extras also stay inside mediaMetadata, so toMediaItem keeps them by setting that
    // metadata directly.
    val customMetadata =
        this.mediaMetadata.extras?.getString(PARAM_CUSTOM_METADATA)
    return with(
        MediaPlaylistItem.Builder(
            MediaPlaylistItem.BaseConfiguration(
                contentURL = this.localConfiguration?.uri.toString(),
                mediaType = getMediaType(this.localConfiguration?.mimeType),
                mediaId = this.mediaId,
                mediaMetadata = this.mediaMetadata,
                customMetadata = customMetadata
            )
        )
    ) {
        // As with toIncludeMetadataConfiguration, DRM without a license URI is not copied.
        this@toMediaPlaylistItem.localConfiguration?.drmConfiguration?.let { exoDrmConfiguration ->
            exoDrmConfiguration.licenseUri?.run {
                drmConfiguration(
                    MediaPlaylistItem.DRMConfiguration(
                        drmScheme = getDRMScheme(exoDrmConfiguration.scheme),
                        licenseURL = this.toString(),
                        licenseHeaders = exoDrmConfiguration.licenseRequestHeaders
                    )
                )
            }
        }
        // Only the ad tag URI survives the reverse mapping, so any other ad request fields are not
        // recovered.
        this@toMediaPlaylistItem.localConfiguration?.adsConfiguration?.run {
            adsConfiguration(
                MediaPlaylistItem.AdsConfiguration(
                    adRequest = MediaPlaylistItem.AdsConfiguration.AdRequest(
                        adTagUrl = adTagUri.toString(),
                    )
                )
            )
        }
        build()
    }
}

internal fun List<MediaPlaylistItem>.toMediaItems(): List<MediaItem> {
    // Keeps the input order and returns one item per element, so an empty list gives an empty
    // list.
    return this.map { it.toMediaItem() }
}

internal fun List<MediaItem>.toMediaPlaylistItems(): List<MediaPlaylistItem> {
    return this.map { it.toMediaPlaylistItem() }
}

/**
 * Translates a media3 transition reason into this player's trigger code, one code per known
 * reason.
 */
internal fun getMediaPlaylistItemTransitionTrigger(exoReason: Int): Int {
    return when (exoReason) {
        Player.MEDIA_ITEM_TRANSITION_REASON_AUTO -> 101
        Player.MEDIA_ITEM_TRANSITION_REASON_REPEAT -> 100
        Player.MEDIA_ITEM_TRANSITION_REASON_SEEK -> 102
        // Any reason not listed falls back to 101, the same code as an automatic transition.
        Player.MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED -> 103
        else -> 101
    }
}

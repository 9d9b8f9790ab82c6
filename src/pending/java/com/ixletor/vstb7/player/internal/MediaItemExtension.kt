/*
 * Turns ExoPlayer media items into Android Bundles and back, and builds media browser items from
 * them. The list writers store each item's bundle under its index as a string key, plus the item
 * count under BUNDLE_SIZE. The list readers expect those same keys inside a nested bundle stored
 * under PLAYBACK_ITEMS. The download-aware writer also records download IDs per index, which
 * fromMediaSourceBundle reads back to build download sources through the given service. Single
 * items use the separate EXO_MEDIA_ITEM key.
 */
package com.ixletor.vstb7.player.internal

import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaDescriptionCompat

import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.source.MediaSource
import com.ixletor.vstb7.player.MediaPlaylistItem
import com.ixletor.vstb7.player.audio.browser.internal.audioControllerLogger
import com.ixletor.vstb7.player.audio.browser.service.AudioServiceExoplayerImpl

private const val DOWNLOAD_ID = "download-id"

private const val EXO_MEDIA_ITEM = "exo- media-item"

private const val BUNDLE_SIZE = "bundle-size"

private const val PLAYBACK_ITEMS = "playback-add-playback-items"

private const val IS_DOWNLOADED_CONTENT = "is-downloaded-content"

/**
 * Item i goes under key "i", so the reader can loop from 0 to the stored size and look each one up
 * by index.
 */
fun List<MediaItem>.toMediaItemsBundle(): Bundle {
    val bundle = Bundle()
    for (index in this.indices) {
        bundle.putBundle(index.toString(), this[index].g())
    }
    bundle.putInt(BUNDLE_SIZE, this.size)
    return bundle
}

fun List<MediaPlaylistItem>.toMediaItemBundleWithDownloadConfig(): Bundle {
    val bundle = Bundle()
    // Becomes true as soon as any one item has a download configuration, so the flag covers the
    // whole list.
    var isDownloaded = false
    for (index in indices) {
        this[index].downloadConfiguration?.let {
            audioControllerLogger.trace(DownloadConfigLogMessage)
            // The key is the prefix plus the index, for example "download-id" + 2 gives
            // "download-id2", which pairs the ID with the item bundle under "2".
            bundle.putString(DOWNLOAD_ID + index, it.downloadID)
            isDownloaded = true
        }
        bundle.putBundle(index.toString(),
            this[index].toExoMediaItem().g())
    }
    bundle.putBoolean(IS_DOWNLOADED_CONTENT, isDownloaded)
    bundle.putInt(BUNDLE_SIZE, this.size)
    return bundle
}

fun MediaItem.toMediaItemBundle(): Bundle {
    val bundle = Bundle()
    bundle.putBundle(EXO_MEDIA_ITEM, this.g())
    return bundle
}

fun Bundle.fromMediaItemBundle(): MediaItem? {
    return getBundle(EXO_MEDIA_ITEM)?.let {
        MediaItem.CREATOR.fromBundle(it)
    }
}

fun Bundle.fromMediaItemsBundle(): List<MediaItem> {
    val mediaItems = mutableListOf<MediaItem>()
    val bundle: Bundle? = getBundle(PLAYBACK_ITEMS)
    // Fails when the playback items bundle is missing
    val size = bundle?.getInt(BUNDLE_SIZE, 0)!!
    // A stored size of 0 gives an empty list, and an index whose bundle is absent is skipped, so
    // the result can hold fewer than size items.
    for (index in 0 until size) {
        bundle?.getBundle(index.toString())?.let {
            mediaItems.add(MediaItem.CREATOR.fromBundle(it))
        }
    }
    return mediaItems
}

fun Bundle.fromMediaSourceBundle(audioServiceExoImpl: AudioServiceExoplayerImpl): List<MediaSource> {
    val mediaSources = mutableListOf<MediaSource>()
    val bundle: Bundle? = getBundle(PLAYBACK_ITEMS)
    // Fails when the playback items bundle is missing
    val size = bundle?.getInt(BUNDLE_SIZE, 0)!!
    for (index in 0 until size) {
        // An index with no stored ID reads as an empty string and is skipped, so only downloaded
        // items become sources and list positions need not match the original indices.
        val downloadID = bundle?.getString(DOWNLOAD_ID + index, "")!!
        if (!downloadID.isBlank()) {
            bundle?.getBundle(index.toString())?.let {
                mediaSources.add(audioServiceExoImpl.createDownloadMediaSource(MediaItem.CREATOR.fromBundle(it),
                    downloadID))
            }
        }
    }
    return mediaSources
}

fun MediaItem.toMediaBrowserCompatItem(): MediaBrowserCompat.MediaItem {
    val mediaUri = this.b?.a
    val mediaDescriptionCompat: MediaDescriptionCompat =
        MediaDescriptionCompat.Builder()
            .setMediaId(this.mediaId?.let {
                // A null or blank mediaId falls back to the item's URI string, so the browser item
                // always gets some ID.
                if (it.isNotBlank()) it else mediaUri.toString()
            } ?: mediaUri.toString())
            .g(mediaUri)
            .i(this.mediaMetadata.a)
            .b(this.mediaMetadata.g)
            .e(this.mediaMetadata.l)
            .build()
    // Items are marked playable only, not browsable, so a client treats each one as a leaf.
    return MediaBrowserCompat.MediaItem(mediaDescriptionCompat, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE)
}

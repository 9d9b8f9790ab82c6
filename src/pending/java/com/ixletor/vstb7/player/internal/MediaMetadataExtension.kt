/*
 * Converts track metadata between the platform android.media.MediaMetadata, the k2_2 type and
 * MediaMetadataCompat. toAndroidMediaItem copies k2_2 fields into platform keys, and
 * toExoplayerMetadata reads those keys back into a k2_2 built through k2_2.b_2.
 * toMediaMetadataCompact fills a compat builder from the same k2_2 fields. The
 * getCurrentItemMetadata and getVideoAdMetadata variants start from a platform copy and only add
 * or override a few keys, working on a new Builder each time. Duration and a custom-metadata
 * string travel through toExoplayerMetadata in an extras Bundle rather than in named builder
 * calls.
 */
package com.ixletor.vstb7.player.internal

import android.media.MediaMetadata
import android.net.Uri
import android.os.Bundle
import android.support.v4.media.MediaMetadataCompat

import com.google.android.exoplayer2.k2_2

/**
 * Returns a copy of the receiver. A given duration replaces any stored METADATA_KEY_DURATION,
 * while a null duration keeps whatever duration the receiver already had.
 */
internal fun MediaMetadata.getCurrentItemMetadata(duration: Long? = null): MediaMetadata {
    val builder = MediaMetadata.Builder(this)
    if (duration != null) {
        builder.putLong(MediaMetadata.METADATA_KEY_DURATION, duration)
    }
    return builder.build()
}

/**
 * Same as the platform overload, but it first converts the k2_2 receiver with toAndroidMediaItem,
 * so only the keys that function writes appear in the result.
 */
internal fun k2_2.getCurrentItemMetadata(duration: Long? = null): MediaMetadata {
    val androidMetadata = toAndroidMediaItem()
    val builder = MediaMetadata.Builder(androidMetadata)
    if (duration != null) {
        builder.putLong(MediaMetadata.METADATA_KEY_DURATION, duration)
    }
    return builder.build()
}

/**
 * Builds ad metadata from the content item's keys: the title is forced to Advertisement and the
 * album emptied, while every other key of the receiver carries over.
 */
internal fun MediaMetadata.getVideoAdMetadata(duration: Long?): MediaMetadata {
    val builder = MediaMetadata.Builder(this)

    builder.putString(MediaMetadata.METADATA_KEY_TITLE, "Advertisement")
    builder.putString(MediaMetadata.METADATA_KEY_ALBUM, "")
    // A non-null duration is stored by the putLong call inside the condition. Only a null duration
    // reaches the -1 branch, so getVideoAdMetadata(null) yields a duration of -1.
    if (duration == null || builder.putLong(MediaMetadata.METADATA_KEY_DURATION, duration) == null) {
        builder.putLong(MediaMetadata.METADATA_KEY_DURATION, -1)
    }
    return builder.build()
}

/**
 * Each nullable field is written only when it is set, so unset fields leave their keys absent
 * rather than empty.
 */
internal fun k2_2.toAndroidMediaItem(): MediaMetadata? {
    val builder = MediaMetadata.Builder()
    a?.let {
        // a fills both TITLE and DISPLAY_TITLE, and toExoplayerMetadata falls back from TITLE to
        // DISPLAY_TITLE when reading.
        builder.putString(MediaMetadata.METADATA_KEY_TITLE, it.toString())
        builder.putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, it.toString())
    }
    b?.let {
        builder.putString(MediaMetadata.METADATA_KEY_ARTIST, it.toString())
    }
    c?.let {
        builder.putString(MediaMetadata.METADATA_KEY_ALBUM, it.toString())
        builder.putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, it.toString())
    }
    y?.let {
        builder.putString(MediaMetadata.METADATA_KEY_WRITER, it.toString())
    }
    z?.let {
        builder.putString(MediaMetadata.METADATA_KEY_COMPOSER, it.toString())
    }
    r?.let {
        builder.putLong(MediaMetadata.METADATA_KEY_YEAR, it.toLong())
    }
    m?.let {
        builder.putLong(MediaMetadata.METADATA_KEY_TRACK_NUMBER, it.toLong())
    }

    n?.let { trackCount ->
        builder.putLong(MediaMetadata.METADATA_KEY_NUM_TRACKS, trackCount.toLong())
    }
    C?.let {
        builder.putLong(MediaMetadata.METADATA_KEY_DISC_NUMBER, it.toLong())
    }
    d?.let {
        builder.putString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST, it.toString())
    }
    // This runs after the write from a, so a non-null e wins for DISPLAY_TITLE. For example, with
    // a = Song and e = Shown, TITLE is Song and DISPLAY_TITLE is Shown.
    e?.let {
        builder.putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, it.toString())
    }
    // Runs after the write from c, so a non-null f replaces c as DISPLAY_SUBTITLE while ALBUM
    // keeps c.
    f?.let {
        builder.putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, it.toString())
    }
    g?.let {
        builder.putString(MediaMetadata.METADATA_KEY_DISPLAY_DESCRIPTION, it.toString())
    }
    D?.let {
        builder.putString(MediaMetadata.METADATA_KEY_GENRE, it.toString())
    }
    E?.let {
        builder.putString(MediaMetadata.METADATA_KEY_COMPILATION, it.toString())
    }
    l?.let {
        // l goes to ART_URI and DISPLAY_ICON_URI. toExoplayerMetadata looks up ALBUM_ART_URI
        // first, so when reading back it finds this value under DISPLAY_ICON_URI.
        builder.putString(MediaMetadata.METADATA_KEY_ART_URI, it.toString())
        builder.putString(MediaMetadata.METADATA_KEY_DISPLAY_ICON_URI, it.toString())
    }

    return builder.build()
}

/**
 * Inverse of toAndroidMediaItem: it reads platform keys, applies fallbacks and builds a k2_2 whose
 * extras Bundle carries the duration and customMetadata.
 */
internal fun MediaMetadata.toExoplayerMetadata(customMetadata: String?): k2_2 {
    val title = getString(MediaMetadata.METADATA_KEY_TITLE).let { it ?: getString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE) }
    val artist = getString(MediaMetadata.METADATA_KEY_ARTIST)
    val album = getString(MediaMetadata.METADATA_KEY_ALBUM).let { it ?: getString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE) }
    val writer = getString(MediaMetadata.METADATA_KEY_WRITER)
    val composer = getString(MediaMetadata.METADATA_KEY_COMPOSER)

    // getLong yields 0 for an absent key, so a missing year, track number, track count or disc
    // number becomes 0 rather than null before toInt.
    val releaseYear = getLong(MediaMetadata.METADATA_KEY_YEAR)
    val numOfTracks = getLong(MediaMetadata.METADATA_KEY_TRACK_NUMBER)
    val trackCount = getLong(MediaMetadata.METADATA_KEY_NUM_TRACKS)
    val discNumber = getLong(MediaMetadata.METADATA_KEY_DISC_NUMBER)
    val albumArtist = getString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST)

    val duration = getLong(MediaMetadata.METADATA_KEY_DURATION)
    // Artwork prefers ALBUM_ART_URI, then DISPLAY_ICON_URI, and is parsed to a Uri only when one
    // of them is present.
    val artworkUri = getString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI).let { it ?: getString(MediaMetadata.METADATA_KEY_DISPLAY_ICON_URI) }?.let { Uri.parse(it) }

    val displayTitle = getString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE)
    val subtitle = getString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE)
    val description = getString(MediaMetadata.METADATA_KEY_DISPLAY_DESCRIPTION)
    val displayIconUri = getString(MediaMetadata.METADATA_KEY_DISPLAY_ICON_URI)?.let { Uri.parse(it) }

    val builder = k2_2.b_2()

    // m0 receives title, or displayTitle when title is absent. Because title already falls back to
    // DISPLAY_TITLE, having both keys absent ends in m0(null).
    if (title == null || builder.m0(title) == null) {
        builder.m0(displayTitle)
    }
    // l0 receives the DISPLAY_SUBTITLE value, or album when there is none.
    if (subtitle == null || builder.l0(subtitle) == null) {
        builder.l0(album)
    }

    builder.W(displayTitle)
    builder.M(artist)
    builder.N(album)
    builder.S(composer)
    builder.p0(numOfTracks.toInt())
    builder.o0(trackCount.toInt())
    builder.V(discNumber.toInt())
    builder.r0(writer)
    builder.Q(artworkUri ?: displayIconUri)
    builder.U(description)
    builder.M(albumArtist)
    builder.s0(releaseYear.toInt())

    val extras = Bundle()
    // Duration is always stored, as 0 when the key was absent. toMediaPlaylistItem later reads
    // PARAM_CUSTOM_METADATA back from this Bundle.
    extras.putLong(MediaMetadata.METADATA_KEY_DURATION, duration)
    if (customMetadata != null) {
        extras.putString(PARAM_CUSTOM_METADATA, customMetadata)
    }
    builder.X(extras)

    return builder.H()
}

/**
 * Every string key is filled from a template, so a null field becomes the text null rather than
 * being left out; for example, b = null stores ARTIST as the text null. Track number and track
 * count default to 0.
 */
internal fun k2_2.toMediaMetadataCompact(): MediaMetadataCompat {
    val builder = MediaMetadataCompat.b_2()
    builder.e(MediaMetadata.METADATA_KEY_TITLE, "$a")
    builder.e(MediaMetadata.METADATA_KEY_DISPLAY_ICON_URI, "$l")
    builder.e(MediaMetadata.METADATA_KEY_ARTIST, "$b")
    builder.e(MediaMetadata.METADATA_KEY_ALBUM, "$c")
    builder.e(MediaMetadata.METADATA_KEY_GENRE, "$D")
    builder.e(MediaMetadata.METADATA_KEY_ALBUM_ART_URI, "$l")
    builder.c(MediaMetadata.METADATA_KEY_TRACK_NUMBER, (m ?: 0).toLong())
    builder.c(MediaMetadata.METADATA_KEY_NUM_TRACKS, (n ?: 0).toLong())
    builder.e(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, "$a")
    builder.e(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, "$f")
    builder.e(MediaMetadata.METADATA_KEY_DISPLAY_DESCRIPTION, "$g")

    return builder.a()
}

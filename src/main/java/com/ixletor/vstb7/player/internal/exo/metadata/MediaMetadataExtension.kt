/*
 * Converts track metadata between the platform MediaMetadata, the media3 MediaMetadata and
 * MediaMetadataCompat. It also builds per-item copies with a duration attached. The
 * platform-to-media3 conversion stores the duration and an optional custom string in the media3
 * extras bundle. The media3-to-platform conversion leaves duration out, and getCurrentItemMetadata
 * adds it afterwards. Where a plain key is missing on the source side, the value is taken from its
 * display counterpart.
 */
package com.ixletor.vstb7.player.internal.exo.metadata

import android.media.MediaMetadata
import android.net.Uri
import android.os.Bundle
import android.support.v4.media.MediaMetadataCompat
import androidx.media3.common.MediaMetadata as Media3Metadata

/**
 * Copies every key of this metadata into a new builder and overwrites only the duration. A null
 * duration keeps whatever duration the source already had. A value of 30000 replaces any stored
 * duration with 30000.
 */
internal fun MediaMetadata.getCurrentItemMetadata(duration: Long? = null): MediaMetadata =
    MediaMetadata.Builder(this).run {
        duration?.let { putLong(MediaMetadata.METADATA_KEY_DURATION, it) }
        build()
    }

/**
 * Maps platform metadata onto a media3 MediaMetadata builder. Missing long keys read as 0 from getLong, so year,
 * track, disc and duration arrive as 0 rather than null when absent.
 */
internal fun MediaMetadata.toMediaMetadata(customMetadata: String?): Media3Metadata {

    // Title prefers the plain title key and falls back to the display title, so a source that sets
    // only the display title still yields a title.
    val title = getString(MediaMetadata.METADATA_KEY_TITLE)
        ?: getString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE)
    val artist = getString(MediaMetadata.METADATA_KEY_ARTIST)
    // Album title falls back to the display subtitle. This value also feeds the media3 subtitle
    // below when no display subtitle exists.
    val albumTitle = getString(MediaMetadata.METADATA_KEY_ALBUM)
        ?: getString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE)
    val writer = getString(MediaMetadata.METADATA_KEY_WRITER)
    val composer = getString(MediaMetadata.METADATA_KEY_COMPOSER)
    val year = getLong(MediaMetadata.METADATA_KEY_YEAR)
    val trackNumber = getLong(MediaMetadata.METADATA_KEY_TRACK_NUMBER)
    val totalTrackCount = getLong(MediaMetadata.METADATA_KEY_NUM_TRACKS)
    val discNumber = getLong(MediaMetadata.METADATA_KEY_DISC_NUMBER)
    val albumArtist = getString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST)
    val duration = getLong(MediaMetadata.METADATA_KEY_DURATION)
    // Artwork prefers the album-art URI key, then the display icon URI. Uri.parse runs only when
    // one of them is present.
    val artworkUrlString = (getString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI)
        ?: getString(MediaMetadata.METADATA_KEY_DISPLAY_ICON_URI))
    val artworkUri = artworkUrlString?.let { Uri.parse(artworkUrlString) }

    val displayTitle = getString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE)
    val displaySubtitle = getString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE)
    val displayDescription = getString(MediaMetadata.METADATA_KEY_DISPLAY_DESCRIPTION)
    val displayIconUri = getString(MediaMetadata.METADATA_KEY_DISPLAY_ICON_URI)
        ?.let { Uri.parse(it) }

    return Media3Metadata.Builder()
        .also {
            // Passes the plain title when present, otherwise the display title. setTitle receives null
            // only when both keys are missing.
            title?.let { text -> it.setTitle(text) } ?: it.setTitle(displayTitle)
            // Subtitle takes the display subtitle first, otherwise albumTitle, which may itself
            // already hold the display subtitle fallback.
            displaySubtitle?.let { text -> it.setSubtitle(text) }
                ?: it.setSubtitle(albumTitle)
            it.setDisplayTitle(displayTitle)
            it.setArtist(artist)
            it.setAlbumTitle(albumTitle)
            it.setComposer(composer)
            // The long values are narrowed with toInt. A missing key arrives as 0 and is set as 0,
            // not left unset.
            it.setTrackNumber(trackNumber.toInt())
            it.setTotalTrackCount(totalTrackCount.toInt())
            it.setDiscNumber(discNumber.toInt())
            it.setWriter(writer)
            it.setArtworkUri(artworkUri ?: displayIconUri)
            it.setDescription(displayDescription)
            // The album artist goes to its own field and leaves artist as set above.
            it.setAlbumArtist(albumArtist)
            it.setYear(year.toInt())
            // Duration travels in the extras bundle under the platform duration key, and is 0 when
            // the source had none. The custom string is added under custom-metadata only when it
            // is non-null.
            it.setExtras(
                Bundle()
                    .apply {
                        putLong(MediaMetadata.METADATA_KEY_DURATION, duration)
                        customMetadata?.let { meta -> putString("custom-metadata", meta) }
                    }
            )
        }
        .build()
}

/**
 * Writes only the fields that are non-null in the media3 object, so absent fields leave their key
 * unset. Order matters: the display title and subtitle are first seeded from title and albumTitle,
 * then overwritten by displayTitle and subtitle if those exist. Duration is not written here.
 */
internal fun Media3Metadata.toAndroidMediaMetadata(): MediaMetadata =
    MediaMetadata.Builder()
        .also {
            title?.let { text ->
                it.putString(MediaMetadata.METADATA_KEY_TITLE, text.toString())
                // Seeds the display title from title. A non-null displayTitle further down replaces it.
                it.putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, text.toString())
            }
            artist?.let { text -> it.putString(MediaMetadata.METADATA_KEY_ARTIST, text.toString()) }
            albumTitle?.let { text ->
                it.putString(MediaMetadata.METADATA_KEY_ALBUM, text.toString())
                // Seeds the display subtitle from albumTitle. A non-null subtitle further down replaces it.
                it.putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, text.toString())
            }
            writer?.let { text ->
                it.putString(MediaMetadata.METADATA_KEY_WRITER, text.toString())
            }
            composer?.let { text ->
                it.putString(MediaMetadata.METADATA_KEY_COMPOSER, text.toString())
            }
            year?.let { year -> it.putLong(MediaMetadata.METADATA_KEY_YEAR, year.toLong()) }
            trackNumber?.let { num ->
                it.putLong(MediaMetadata.METADATA_KEY_TRACK_NUMBER, num.toLong())
            }
            totalTrackCount?.let { num ->
                it.putLong(MediaMetadata.METADATA_KEY_NUM_TRACKS, num.toLong())
            }
            discNumber?.let { num ->
                it.putLong(MediaMetadata.METADATA_KEY_DISC_NUMBER, num.toLong())
            }
            albumArtist?.let { text ->
                it.putString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST, text.toString())
            }
            displayTitle?.let { text ->
                it.putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, text.toString())
            }
            subtitle?.let { text ->
                it.putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, text.toString())
            }
            description?.let { text ->
                it.putString(MediaMetadata.METADATA_KEY_DISPLAY_DESCRIPTION, text.toString())
            }
            genre?.let { text ->
                it.putString(MediaMetadata.METADATA_KEY_GENRE, text.toString())
            }
            compilation?.let { text ->
                it.putString(MediaMetadata.METADATA_KEY_COMPILATION, text.toString())
            }
            // Artwork is written under both the art URI and display icon URI keys. toMediaMetadata
            // reads the album-art key, not the art key, so on a round trip the URI comes back
            // through its display icon fallback.
            artworkUri?.let { uri ->
                it.putString(MediaMetadata.METADATA_KEY_ART_URI, uri.toString())
                it.putString(MediaMetadata.METADATA_KEY_DISPLAY_ICON_URI, uri.toString())
            }
        }
        .build()

/**
 * Every field is written even when null. Track and track count default to 0 when trackNumber or totalTrackCount is null.
 */
internal fun Media3Metadata.toMediaMetadataCompact(): MediaMetadataCompat =
    MediaMetadataCompat.Builder()
        .apply {
            putString(MediaMetadata.METADATA_KEY_TITLE, title.toString())
            putString(MediaMetadata.METADATA_KEY_DISPLAY_ICON_URI, artworkUri.toString())
            putString(MediaMetadata.METADATA_KEY_ARTIST, artist.toString())
            putString(MediaMetadata.METADATA_KEY_ALBUM, albumTitle.toString())
            putString(MediaMetadata.METADATA_KEY_GENRE, genre.toString())
            putString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI, artworkUri.toString())
            // A null track number becomes 0, so a media3 item with no track info reports track 0
            // of 0.
            putLong(
                MediaMetadata.METADATA_KEY_TRACK_NUMBER,
                trackNumber?.toLong() ?: 0
            )
            putLong(
                MediaMetadata.METADATA_KEY_NUM_TRACKS,
                totalTrackCount?.toLong() ?: 0
            )
            // The display title falls back to title when displayTitle is null.
            putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, (displayTitle ?: title).toString())
            putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, subtitle.toString())
            putString(
                MediaMetadata.METADATA_KEY_DISPLAY_DESCRIPTION,
                description.toString()
            )
        }
        .build()

/**
 * Converts to platform metadata first, then copies it to add the duration. With a duration of 5000
 * the result carries every non-null field plus a duration of 5000. With null it carries no
 * duration key at all.
 */
internal fun Media3Metadata.getCurrentItemMetadata(duration: Long? = null): MediaMetadata =
    this.toAndroidMediaMetadata().let {
        MediaMetadata.Builder(it).apply {
            duration?.let { dur -> putLong(MediaMetadata.METADATA_KEY_DURATION, dur) }
        }
        .build()
    }

/**
 * Keeps all keys of the item, then sets the title to Advertisement and replaces the album with an
 * empty string.
 */
internal fun MediaMetadata.getVideoAdMetadata(duration: Long?): MediaMetadata =
    MediaMetadata.Builder(this).apply {
        putString(MediaMetadata.METADATA_KEY_TITLE, "Advertisement")
        putString(MediaMetadata.METADATA_KEY_ALBUM, "")
        // A given ad duration is stored as is, and a null duration stores -1.
        duration?.also { adDuration ->
            if(putLong(MediaMetadata.METADATA_KEY_DURATION, adDuration) == null){
                putLong(MediaMetadata.METADATA_KEY_DURATION, -1L)
            }
        }?:run { putLong(MediaMetadata.METADATA_KEY_DURATION, -1L) }

    }.build()

/*
 * Helpers for the offline download stack: they copy a Download with changed fields, share one
 * database provider, and build a non-evicting cache in app storage with cache-backed data source
 * factories over it. They also delete that storage folder and map formats, request types and
 * requirements to integer codes. downloadCache and deleteDownloadsDirectory both get their folder
 * from downloadDirectory, so they agree on where it is.
 */
package com.ixletor.vstb7.player.offline.legacy

import android.content.Context
import com.ixletor.vstb7.player.model.MediaType
import com.ixletor.vstb7.player.offline.model.DownloadRequirements
import java.io.File
import androidx.media3.ui.DefaultTrackNameProvider
import androidx.media3.ui.TrackNameProvider
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadProgress
import androidx.media3.exoplayer.offline.DownloadRequest
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.database.DatabaseProvider
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.cache.Cache
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.NoOpCacheEvictor
import androidx.media3.datasource.cache.SimpleCache

private const val TAG = "ExoDownloadUtils"

private const val DOWNLOAD_USER_AGENT = "ExoDownloadAgent"

private const val DOWNLOAD_CONTENT_DIRECTORY = "downloads"

/**
 * One instance for the whole process, created lazily by databaseProvider under that function's
 * lock.
 */
private var mDatabaseProvider: DatabaseProvider? = null

/**
 * Builds a new Download from this one, replacing only the named arguments; the default progress is
 * a new DownloadProgress filled with this download's bytes and percentage, so the copy does not
 * share the original's progress object.
 */
fun Download.copyWith(
    request: DownloadRequest = this.request,
    state: Int = this.state,
    startTimeMs: Long = this.startTimeMs,
    updateTimeMs: Long = this.updateTimeMs,
    contentLength: Long = this.contentLength,
    stopReason: Int = this.stopReason,
    failureReason: Int = this.failureReason,
    downloadProgress: DownloadProgress = DownloadProgress().apply {
        bytesDownloaded = this@copyWith.bytesDownloaded
        percentDownloaded = this@copyWith.percentDownloaded
    }
) = Download(request, state, startTimeMs, updateTimeMs, contentLength,
    stopReason, failureReason, downloadProgress)

@Synchronized
fun databaseProvider(context: Context): DatabaseProvider {
    // Returns the stored provider or creates and stores one; the lock keeps two threads from each
    // creating their own provider.
    return mDatabaseProvider ?: StandaloneDatabaseProvider(context).also {
        mDatabaseProvider = it
    }
}

fun downloadCache(
    context: Context
): Cache {
    // Each call builds a new SimpleCache over the same folder; the no-op evictor means cached
    // media is never evicted to free space.
    return SimpleCache(
        File(downloadDirectory(context), DOWNLOAD_CONTENT_DIRECTORY),
        NoOpCacheEvictor(),
        databaseProvider(context)
    )
}

fun buildHttpDataSourceFactory(): HttpDataSource.Factory {
    return DefaultHttpDataSource.Factory()
        .setUserAgent(DOWNLOAD_USER_AGENT)
}

fun buildDataSourceFactory(context: Context, cache: Cache): DataSource.Factory {
    return buildReadOnlyCacheDataSource(DefaultDataSource.Factory(context,
        buildHttpDataSourceFactory()), cache);
}

fun buildReadOnlyCacheDataSource(
    upstreamFactory: DataSource.Factory?,
    cache: Cache
): CacheDataSource.Factory {
    // Reads try the cache first, and FLAG_IGNORE_CACHE_ON_ERROR makes a read that hits a cache
    // error bypass the cache and go to the upstream source instead.
    return CacheDataSource.Factory()
        .setCache(cache)
        .setUpstreamDataSourceFactory(upstreamFactory)
        .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
}

/** Returns a [DefaultTrackNameProvider] for the given [Context]. */
fun trackNameProvider(context: Context): TrackNameProvider {
    return DefaultTrackNameProvider(context.resources)
}

fun downloadDirectory(context: Context): File {
    // Prefers the app-specific external files folder and falls back to internal files storage when
    // that call returns null.
    var downloadDirectory: File? = context.getExternalFilesDir(null)
    if (downloadDirectory == null) {
        downloadDirectory = context.filesDir
    }

    if (!downloadDirectory.exists()) {
        downloadDirectory.mkdirs()
    }

    return downloadDirectory
}

fun deleteDownloadsDirectory(context: Context): Boolean {
    val downloadDirectory: File = downloadDirectory(context)
    if (downloadDirectory.isDirectory) {
        // Deletes the downloads folder recursively and each other child on its own, so the
        // downloaded media is removed but other folders with files stay.
        downloadDirectory.listFiles()?.forEach { if (it.name == DOWNLOAD_CONTENT_DIRECTORY) it.deleteRecursively() else it.delete() }
    }
    // Deleting the folder itself succeeds only if every child was removed, so a child folder that
    // still holds files makes this return false.
    return downloadDirectory.delete()
}

/**
 * Infers the primary track type of [format]: 2 for video, 1 for audio,
 * another known track type from the sample MIME type, or -1 if unknown.
 */
fun getContentType(format: Format): Int {
    // Tries the sample MIME type first, then the codecs string, then whether size or audio fields
    // are set; e.g. a format with no MIME information but width 1280 yields 2.
    val trackType = MimeTypes.getTrackType(format.sampleMimeType)
    if (trackType != -1) {
        return trackType
    }
    if (MimeTypes.getVideoMediaMimeType(format.codecs) != null) {
        return 2
    }
    if (MimeTypes.getAudioMediaMimeType(format.codecs) != null) {
        return 1
    }
    return if (format.width != Format.NO_VALUE || format.height != Format.NO_VALUE) {
        2
    } else if (format.channelCount != Format.NO_VALUE || format.sampleRate != Format.NO_VALUE) {
        1
    } else {
        -1
    }

}

/** Maps an ExoPlayer content type (0 DASH, 1 SmoothStreaming, 2 HLS) to a [MediaType]. */
fun downloadRequestTypeToMediaType(requestType: Int): MediaType {
    return when (requestType) {
        0 -> MediaType.DASH
        1 -> MediaType.SMOOTH_STREAMING
        2 -> MediaType.HLS
        else -> MediaType.OTHER
    }
}

/** Maps to ExoPlayer's requirement flags. */
fun DownloadRequirements.toExoRequirement(): Int {
    // Each value is a distinct power of two, so several results can be ORed into one bit mask.
    return when (this) {
        DownloadRequirements.NETWORK -> 1
        DownloadRequirements.NETWORK_UNMETERED -> 2
        DownloadRequirements.DEVICE_IDLE -> 4
        DownloadRequirements.DEVICE_CHARGING -> 8
        DownloadRequirements.DEVICE_STORAGE_NOT_LOW -> 16
    }
}

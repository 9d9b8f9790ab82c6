/*
 * Small helpers for the shorts screens: fetching a bitmap on the IO dispatcher and handing it back
 * on the main thread, formatting the playback time that remains, and appending an extra
 * non-entitled page to a video list. It also rewrites image URLs so they carry a requested width.
 * The JvmName pins the generated class name seen from Java.
 */
@file:JvmName("CommonUtilsKt")

package com.ixletor.vstb7.shorts.internal.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.ixletor.vstb7.shorts.internal.model.ImageProvider
import com.ixletor.vstb7.shorts.model.MicrodramaVideo
import java.net.URL
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val SECONDS_IN_MINUTE = 60
private const val MINUTES_IN_HOUR = 60

/**
 * Any exception is logged and turned into null; a stream that BitmapFactory cannot decode also
 * yields null.
 */
internal suspend fun downloadImage(url: String): Bitmap? = withContext(Dispatchers.IO) {
    try {
        val connection = URL(url).openStream()
        val bitmap = connection.use { BitmapFactory.decodeStream(it) }
        bitmap
    } catch (e: Exception) {
        CommonUtils.logger.error { "Failed to download image from $url: ${e.message}" }
        null
    }
}

/**
 * The callback always runs on the main dispatcher and gets null when the download fails.
 */
internal fun getImage(url: String, imageReady: (Bitmap?) -> Unit) {
    CoroutineScope(Dispatchers.Main).launch {
        val bitmap = downloadImage(url)
        imageReady(bitmap)
    }
}

/**
 * A null duration or position, or a position at or past the end, gives "0:00".
 */
internal fun formatRemainingTime(durationMs: Long?, positionMs: Long?): String {
    val duration = durationMs ?: return "0:00"
    val pos = positionMs ?: return "0:00"

    val remainingMillis = duration - pos

    if (remainingMillis <= 0) return "0:00"

    val totalMinutes = TimeUnit.MILLISECONDS.toMinutes(remainingMillis)
    val seconds = TimeUnit.MILLISECONDS.toSeconds(remainingMillis) % SECONDS_IN_MINUTE

    // An hour or more adds an hours field: 3,725,000 ms is 62 minutes and 5 seconds, giving
    // "1:02:05", while 95,000 ms gives "1:35".
    return if (totalMinutes >= MINUTES_IN_HOUR) {
        String.format(
            Locale.US,
            "%d:%02d:%02d",
            totalMinutes / MINUTES_IN_HOUR,
            totalMinutes % MINUTES_IN_HOUR,
            seconds
        )
    } else {
        String.format(
            Locale.US,
            "%d:%02d",
            totalMinutes,
            seconds
        )
    }
}

/**
 * Keeps the entitled videos in their order, so a non-empty result is one longer than the entitled
 * count.
 */
internal fun List<MicrodramaVideo>.getOnlyEntitledVideosWithExtraPage(): List<MicrodramaVideo> {
    val entitledVideos = filter { it.isEntitledToPlay }
    // Add an extra item: a copy of the last entitled video, marked as not entitled
    // to designate the extra page
    return if (entitledVideos.isNotEmpty()) {
        entitledVideos + entitledVideos.last().copy(isEntitledToPlay = false)
    } else {
        entitledVideos
    }
}

internal fun updatedImageURL(input: String, width: Int, provider: ImageProvider): String {
    return when (provider) {
        ImageProvider.QUICKPLAY -> {
            val uri = Uri.parse(input)
            uri.buildUpon()
                .clearQuery()
                .apply {
                    // Each query name keeps its first value, but width takes the new value; the
                    // map keeps the order of the parsed names.
                    val params = uri.queryParameterNames
                        .associateWith { u -> if (u == "width") width.toString() else uri.getQueryParameter(u) ?: "" }
                        .toMutableMap()
                    // A URL without width gets it added at the end, so "?a=1" with width 300
                    // becomes "?a=1&width=300".
                    if (!params.contains("width")) {
                        params["width"] = width.toString()
                    }
                    params.forEach {
                        appendQueryParameter(it.key, it.value)
                    }
                }
                .build()
                .toString()
        }

        // URLs from other providers pass through unchanged.
        ImageProvider.OTHER -> {
            input
        }
    }
}

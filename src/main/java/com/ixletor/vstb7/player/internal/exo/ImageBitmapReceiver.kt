package com.ixletor.vstb7.player.internal.exo

import android.graphics.Bitmap
import java.util.concurrent.TimeUnit

/**
 * Receives a bitmap from the image output and
 * forwards it to the registered thumbnail callback.
 */
internal fun receiveImageBitmap(
    timestampMicros: Long,
    adapter: ExoPlayerAdapter,
    bitmap: Bitmap,
) {
    // Truncates, for example 1,500,999 microseconds becomes 1500 milliseconds.
    val timestampMs = TimeUnit.MICROSECONDS.toMillis(timestampMicros)
    adapter.adapterLogger.trace {
        "Image output bitmap received at $timestampMs"
    }
    // With no callback registered, the bitmap is dropped.
    adapter.thumbnailHandler?.invoke(bitmap)
}

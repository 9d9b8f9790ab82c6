/*
 * Hands a possibly null thumbnail bitmap to its callback, switching to the main dispatcher first
 * so onThumbnailReady runs on the main thread.
 */
package com.ixletor.vstb7.player.internal

import android.graphics.Bitmap

import com.ixletor.vstb7.player.Player

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun deliverThumbnail(callback: Player.ThumbnailCallback, bitmap: Bitmap?) {
    withContext(Dispatchers.Main) {
        callback.onThumbnailReady(bitmap)
    }
}

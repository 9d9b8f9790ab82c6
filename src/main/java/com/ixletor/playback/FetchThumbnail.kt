/*
 * Asks a player for the thumbnail at a position and stores the resulting bitmap, which may be
 * null, in the module's lastPreview.
 */
package com.ixletor.playback

import android.graphics.Bitmap

import com.ixletor.vstb7.player.Player

internal suspend fun fetchThumbnail(player: Player, positionMs: Long, module: QpNxgPlayerModule) {
    player.getThumbnail(positionMs) { bitmap ->
        setLastPreview(module, bitmap) }
}

private fun setLastPreview(module: QpNxgPlayerModule, bitmap: Bitmap?) {
    module.lastPreview = bitmap
}

/*
 * Converts a Bundle result into a MediaPlaylistItem through fromMediaItemBundle and
 * toMediaPlaylistItem, then completes the callback with it.
 */
package com.ixletor.vstb7.player.audio.browser.internal

import android.os.Bundle
import com.ixletor.vstb7.async.Callback
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.player.MediaPlaylistItem
import com.ixletor.vstb7.player.internal.fromMediaItemBundle
import com.ixletor.vstb7.player.internal.toMediaPlaylistItem

internal class MediaItemResultHandlerB(private val callback: Callback<MediaPlaylistItem, Error>): Function1<Any, Unit> {
    override fun invoke(result: Any) {
        // Non-Bundle results make the safe-call chain pass null to the callback.
        val mediaItem = (result as? Bundle)?.fromMediaItemBundle()?.toMediaPlaylistItem()
        callback.complete(mediaItem, null)
    }
}

/*
 * Unpacks a Bundle result with fromMediaItemsBundle and toMediaPlaylistItems, completing the
 * callback with the resulting item list.
 */
package com.ixletor.vstb7.player.audio.browser.internal

import android.os.Bundle
import com.ixletor.vstb7.async.Callback
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.player.MediaPlaylistItem
import com.ixletor.vstb7.player.internal.fromMediaItemsBundle
import com.ixletor.vstb7.player.internal.toMediaPlaylistItems

internal class MediaItemsResultHandler(private val callback: Callback<List<MediaPlaylistItem>, Error>): Function1<Any, Unit> {
    override fun invoke(result: Any) {
        // If the result is not a Bundle, the callback gets null instead of a list.
        val mediaItems = (result as? Bundle)?.fromMediaItemsBundle()?.toMediaPlaylistItems()
        callback.complete(mediaItems, null)
    }
}

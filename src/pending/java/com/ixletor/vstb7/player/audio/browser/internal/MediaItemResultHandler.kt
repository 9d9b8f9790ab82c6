/*
 * Turns an untyped result into one MediaPlaylistItem for the callback via fromMediaItemBundle then
 * toMediaPlaylistItem.
 */
package com.ixletor.vstb7.player.audio.browser.internal

import android.os.Bundle
import com.ixletor.vstb7.async.Callback
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.player.MediaPlaylistItem
import com.ixletor.vstb7.player.internal.fromMediaItemBundle
import com.ixletor.vstb7.player.internal.toMediaPlaylistItem

internal class MediaItemResultHandler(private val callback: Callback<MediaPlaylistItem, Error>): Function1<Any, Unit> {
    override fun invoke(result: Any) {
        // A non-Bundle result short-circuits the chain, so the callback receives null.
        val mediaItem = (result as? Bundle)?.fromMediaItemBundle()?.toMediaPlaylistItem()
        callback.complete(mediaItem, null)
    }
}

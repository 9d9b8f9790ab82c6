/*
 * Notifies a listener of a playlist item transition, then asks the adapter to update media
 * metadata from that info.
 */
package com.ixletor.vstb7.player.audio.browser.internal

import com.ixletor.vstb7.player.MediaPlaylistItemTransitionInfo
import com.ixletor.vstb7.player.PlayerAdapter

internal class MediaTransitionNotifier(
    private val transitionInfo: MediaPlaylistItemTransitionInfo,
    private val adapter: AudioControllerAdapter
): Function1<PlayerAdapter.Listener, Unit> {
    override fun invoke(listener: PlayerAdapter.Listener) {
        // Auxiliary event 211 carries the playlist item transition info.
        listener.onAuxiliaryEvent(211, transitionInfo)
        // Called on every invoke, so each notified listener triggers another update.
        adapter.updateMediaMetadataOnMediaTransition(transitionInfo)
    }
}

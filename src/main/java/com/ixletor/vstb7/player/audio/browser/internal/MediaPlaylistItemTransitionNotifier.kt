package com.ixletor.vstb7.player.audio.browser.internal

import com.ixletor.vstb7.player.MediaPlaylistItemTransitionInfo
import com.ixletor.vstb7.player.Player

/**
 * The purpose of this function is to notify a listener regarding media item transitions in a media playlist.
 */
internal class MediaPlaylistItemTransitionNotifier(
    private val transition: Any?
) : (Player.Listener) -> Unit {

    /**
     * A null or non-matching transition notifies no one; "?: Unit" keeps the Unit return type.
     */
    override fun invoke(listener: Player.Listener) = (transition as? MediaPlaylistItemTransitionInfo)?.let(listener::onMediaPlaylistItemTransition) ?: Unit
}

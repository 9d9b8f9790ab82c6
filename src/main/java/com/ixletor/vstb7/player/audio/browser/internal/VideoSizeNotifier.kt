package com.ixletor.vstb7.player.audio.browser.internal

import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.model.VideoSize

/**
 * This function is responsible for notifying when the video size changes.
 */
internal class VideoSizeNotifier(private val size: Any?) : (Player.Listener) -> Unit {

    /**
     * A null or non-VideoSize value is reported as a default VideoSize instead of being dropped.
     */
    override fun invoke(listener: Player.Listener) = listener.onVideoSizeChanged(size as? VideoSize ?: VideoSize())
}

/*
 * Builds a message from the held playback state's string form, prefixed with "state".
 */
package com.ixletor.vstb7.player.audio.browser.internal

import android.support.v4.media.session.PlaybackStateCompat

private class PlaybackStateMessage(private val state: PlaybackStateCompat) : () -> String {

    override fun invoke(): String {
        return "state $state"
    }
}

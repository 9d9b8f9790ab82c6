/*
 * Sets which transport controls a MediaSessionConnector offers, based on the content type. Each
 * branch passes a bitmask of PlaybackStateCompat action flags joined with or. Each call replaces
 * the whole enabled set, so the last call decides what the session allows. Every PlaybackActions
 * constant has its own branch, so a new constant needs one too.
 */
package com.ixletor.vstb7.player.audio.browser.internal

import android.support.v4.media.session.PlaybackStateCompat
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.ixletor.vstb7.player.audio.browser.service.audioServiceLogger

internal fun MediaSessionConnector.updatePlaybackActions(contentType: PlaybackActions) {
    audioServiceLogger.trace { "Updated Media Session Connector playback actions ${contentType.actions}" }
    when (contentType) {
        // On-demand content gets full transport control: seeking, rewind and fast forward, repeat,
        // shuffle and playback speed.
        PlaybackActions.VOD -> {
            setEnabledPlaybackActions(
                PlaybackStateCompat.ACTION_PLAY or
                        PlaybackStateCompat.ACTION_PAUSE or
                        PlaybackStateCompat.ACTION_PLAY_PAUSE or
                        PlaybackStateCompat.ACTION_STOP or
                        PlaybackStateCompat.ACTION_REWIND or
                        PlaybackStateCompat.ACTION_FAST_FORWARD or
                        PlaybackStateCompat.ACTION_SEEK_TO or
                        PlaybackStateCompat.ACTION_SET_REPEAT_MODE or
                        PlaybackStateCompat.ACTION_SET_SHUFFLE_MODE or
                        PlaybackStateCompat.ACTION_SET_PLAYBACK_SPEED
            )
        }
        // Live content only allows play, pause, toggle and stop. Seeking, rewind, fast forward,
        // speed, repeat and shuffle are left out.
        PlaybackActions.LIVE -> {
            setEnabledPlaybackActions(
                PlaybackStateCompat.ACTION_PLAY or
                        PlaybackStateCompat.ACTION_PAUSE or
                        PlaybackStateCompat.ACTION_PLAY_PAUSE or
                        PlaybackStateCompat.ACTION_STOP
            )
        }
        PlaybackActions.ADVERTISEMENT -> {
            // A mask of zero enables no actions at all while an advertisement plays.
            setEnabledPlaybackActions(0L)
        }
    }
}

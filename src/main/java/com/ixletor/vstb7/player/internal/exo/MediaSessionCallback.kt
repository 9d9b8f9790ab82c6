/*
 * Accepts every media session connection request, limiting the controller to the player commands
 * the adapter derives from its configured playback actions, and logs the caller's package and the
 * resulting command set.
 */
package com.ixletor.vstb7.player.internal.exo

import androidx.media3.session.MediaSession

internal class MediaSessionCallback(private val adapter : ExoPlayerAdapter): MediaSession.Callback {
    override fun onConnect(session: MediaSession, controller: MediaSession.ControllerInfo): MediaSession.ConnectionResult {
        adapter.adapterLogger.info { "MediaSession onConnect from package: ${controller.packageName}" }
        // Recomputed on every connection from the current playback properties.
        val supportedPlayerCommands = adapter.getSupportedPlayerCommands(adapter.playbackProperties.mediaSessionPlaybackActions)
        adapter.adapterLogger.info { "MediaSession Final supported player commands: $supportedPlayerCommands" }

        val supportedSessionCommands = MediaSession.ConnectionResult.AcceptedResultBuilder(session)
            .setAvailablePlayerCommands(supportedPlayerCommands)
            .build()
        return supportedSessionCommands
    }
}

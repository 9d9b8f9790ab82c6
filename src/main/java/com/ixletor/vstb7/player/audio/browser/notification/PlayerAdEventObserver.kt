/*
 * Forwards ad break start and end broadcasts to the media session callback so it can refresh the
 * player's media commands. The receiver keeps no state of its own and hands every received action,
 * even a null one, to the callback's trace logger first.
 */
package com.ixletor.vstb7.player.audio.browser.notification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.ixletor.vstb7.player.ad.AdTrackingEvent
import com.ixletor.vstb7.player.audio.browser.service.AudioContentMediaSessionCallback

/**
 * A receiver listening to ad break started/ended events.
 */
class PlayerAdEventObserver(val mediaSessionCallback: AudioContentMediaSessionCallback) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        mediaSessionCallback.logger.trace { "Received event: ${intent?.action}" }

        // A null intent or action, or any action other than the two ad break events, falls through
        // without touching the media commands.
        intent?.action?.let { receivedAction ->
            when (receivedAction) {
                AdTrackingEvent.AD_BREAK_STARTED_EVENT.eventType -> {
                    mediaSessionCallback.updatePlayerMediaCommands(isAdPlayback = Pair(true, true))
                }

                AdTrackingEvent.AD_BREAK_ENDED_EVENT.eventType -> {
                    // Both branches pass true as the first element; only the second element
                    // differs, true when the ad break starts and false when it ends.
                    mediaSessionCallback.updatePlayerMediaCommands(isAdPlayback = Pair(true, false))
                }
            }
        }
    }
}

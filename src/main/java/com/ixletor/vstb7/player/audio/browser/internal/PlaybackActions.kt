/*
 * Lists the three content types whose enabled media session actions updatePlaybackActions chooses.
 * Each type carries a label that the trace log prints.
 */
package com.ixletor.vstb7.player.audio.browser.internal

internal enum class PlaybackActions(val actions: String) {
    VOD("vod_playback_actions"),
    LIVE("live_playback_actions"),
    ADVERTISEMENT("advertisement_actions")
}

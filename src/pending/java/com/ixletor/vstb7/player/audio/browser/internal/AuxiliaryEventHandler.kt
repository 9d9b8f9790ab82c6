/*
 * Routes an integer auxiliary event code and its untyped data to the listeners registered on a
 * CoreAudioPlayer. Codes 205 to 207 go to auxiliary listeners, 202 only writes a trace log, and
 * the other listed codes go to player listeners. Any code not listed here, such as 209, is ignored
 * without error.
 */
package com.ixletor.vstb7.player.audio.browser.internal

internal fun AuxiliaryEventHandler(event: Int, player: CoreAudioPlayer, data: Any?) {
    when (event) {
        201 -> player.forEachPlayerListener(TrackAvailabilityNotifier)
        202 -> coreAudioPlayerLogger.trace { "Rendering first frame" }
        203 -> player.forEachPlayerListener(VideoSizeNotifier(data))
        204 -> player.forEachPlayerListener(ActiveTrackVariantNotifier(data, player))
        205 -> player.forEachAuxiliaryListener(NetworkInfoNotifier(data))
        206 -> player.forEachAuxiliaryListener(StreamInfoNotifier(data, player))
        207 -> player.forEachAuxiliaryListener(MetadataInfoNotifier(data))
        // Data must be a Float here. Any other value, null included, throws a ClassCastException.
        208 -> player.forEachPlayerListener { (data as Float).let(it::onAudioVolumeChanged) }
        // Data must be a Pair of Numbers holding the new rate first and the old rate second. For
        // example, Pair(1.5, 1) calls onRateChanged(1.5f, 1f).
        210 -> player.forEachPlayerListener { (data as Pair<*, *>).run {
                val newRate = (first as Number).toFloat()
                val oldRate = (second as Number).toFloat()
                it.onRateChanged(newRate, oldRate)
            }
        }
        211 -> player.forEachPlayerListener(MediaPlaylistItemTransitionNotifier(data))
        212 -> player.forEachPlayerListener(PlayerQueueChangedNotifier)
    }
}

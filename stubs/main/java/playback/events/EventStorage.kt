// Stand-in for the Pritenix analytics SDK's store of tracked events (its partial copy's TrackerImpl keeps each event
// there, and lacks EventStorage and events.toPlaybackEvent): it keeps the time of the last event of each code, under
// the code's key, and gives the time since it.
package playback.events

import pritenix.model.Event
import pritenix.model.toKey
import time.Clock

class PlaybackEvent(val key: String, val timestamp: Long)

fun Event.toPlaybackEvent() = PlaybackEvent(code.toKey(), timestamp)

class EventStorage {
    private val times = HashMap<String, Long>()

    fun store(event: PlaybackEvent) {
        times[event.key] = event.timestamp
    }

    /** Milliseconds since the last event stored under [key]; null when none was. */
    fun getLong(key: String): Long? = times[key]?.let { Clock.now() - it }
}

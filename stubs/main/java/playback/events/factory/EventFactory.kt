// Stand-in for the Pritenix analytics SDK's custom-event builder (its partial copy names it
// playback.events.factory.EventFactory/EventBuilder and builder.EventBuilder/DefaultEventBuilder, and lacks them):
// it makes an app's or a player's custom event, named as given with its payload as attributes, and holds the metadata
// set for the events (data).
package playback.events.factory

import pritenix.model.Event
import time.Clock

interface EventFactory {
    val data: Map<String, Any>

    fun setMetadata(metadata: Map<String, Any>)

    fun clear()

    fun createEvent(name: String, payload: Map<String, Any?>): Event
}

class EventBuilder : EventFactory {
    override val data = HashMap<String, Any>()

    override fun setMetadata(metadata: Map<String, Any>) {
        data.putAll(metadata)
    }

    override fun clear() {
        data.clear()
    }

    override fun createEvent(name: String, payload: Map<String, Any?>): Event {
        val attributes = HashMap<String, Any>()
        payload.forEach { (key, value) -> if (value != null) attributes[key] = value }
        return Event(Event.EventCode.Custom, attributes, HashMap(), HashMap(), Clock.now(), null, name)
    }
}

/*
 * Builds Event objects with an Event.EventCode as receiver and converts Events to EventDto.
 * createDefaultEvent and createEventForType differ only in the EventKind they pass to newEvent.
 * Every timestamp defaults to Clock.now() and every map to a new empty HashMap on each call.
 */
package pritenix.model

import eventdto.EventDto
import time.Clock

private val defaultEventTypes = listOf(
    Event.EventCode.PritenixLoaded
)

fun Event.EventCode.createDefaultEvent(
    timestamp: Long = Clock.now(),
    customMetadata: HashMap<String, Any> = HashMap(),
    metadata: HashMap<String, Any> = HashMap(),
    fluxData: HashMap<String, Any> = HashMap()
): Event {
    return newEvent(timestamp, customMetadata, metadata, fluxData, EventKind.Default)
}

fun Event.EventCode.createEventForType(
    timestamp: Long = Clock.now(),
    customMetadata: HashMap<String, Any> = HashMap(),
    metadata: HashMap<String, Any> = HashMap(),
    fluxData: HashMap<String, Any> = HashMap()
): Event {
    return newEvent(timestamp, customMetadata, metadata, fluxData, EventKind.Typed)
}

/**
 * kind defaults to null, so a direct call builds an event with no kind unless one is passed.
 */
fun Event.EventCode.newEvent(
    timestamp: Long = Clock.now(),
    customMetadata: HashMap<String, Any> = HashMap(),
    metadata: HashMap<String, Any> = HashMap(),
    fluxData: HashMap<String, Any> = HashMap(),
    kind: EventKind? = null
): Event {
    return Event(
        code = this,
        metaData = metadata,
        fluxData = fluxData,
        customMetaData = customMetadata,
        timestamp = timestamp,
        kind = kind
    )
}

/**
 * templatedId is stored as the event id, and the event's name and timestamp go into its event field.
 */
fun Event.toTemplatedEvent(templatedId: String): EventDto {
    // fluxData and metaData are nested inside the event field, customMetaData goes to the
    // top-level custom field, and the player, video and ad metadata are copied from the event as
    // they are.
    return EventDto(
        custom = customMetaData,
        eventId = templatedId,
        event = EventDto.Event(
            type = eventName,
            timestamp = timestamp,
            fluxData = fluxData,
            metaData = metaData
        ),
        player = playerMetadata,
        video = videoMetadata,
        ad = adMetadata,
    )
}

/**
 * Joins the code's name and its category's name with an underscore, so a code named Start in
 * category Ad gives "Start_Ad".
 */
fun Event.EventCode.toKey(): String = "${name}_${category.name}"

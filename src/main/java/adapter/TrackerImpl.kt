/*
 * track turns a name and payload into an event through EventFactory, and dispatchEvent adds the
 * container id, the content session id, field-store values and builder metadata before it stores
 * the event and publishes it. Stores and collaborators are made lazily on first use, and some are
 * resolved from the SDK Koin container. The heartbeat is created with the resolved
 * CoroutineErrorSource. setFlushInterval starts it, and onDestroy stops it and clears the
 * per-tracker field store.
 */
package adapter

import analytics.params.FieldStore
import analytics.params.MetadataStore
import playback.events.factory.EventBuilder
import playback.events.factory.EventFactory
import app.di.sdkKoin
import app.errors.CoroutineErrorSource
import playback.events.EventPublisher
import playback.events.EventStorage
import playback.events.Heartbeat
import playback.events.HeartbeatJob
import playback.events.HeartbeatListener
import playback.events.toPlaybackEvent
import pritenix.model.Event
import pritenix.model.MetaData
import pritenix.model.toKey
import org.koin.core.qualifier.named
import org.koin.mp.KoinPlatformTools
import playback.support.RandomIdGenerator

class TrackerImpl(): Tracker {
    private val userFluxStore by lazy { FieldStore() }
    private val globalFluxStore: FieldStore by lazy(KoinPlatformTools.defaultLazyMode()) {
        sdkKoin().get<FieldStore>(named("GLOBAL_FLUX_STORE"))
    }
    private val sessionMetadataStore by lazy { MetadataStore() }
    /**
     * Built lazily from appInfo, so the first heartbeat call also triggers the
     * CoroutineErrorSource lookup.
     */
    private val dispatcher: Heartbeat by lazy { HeartbeatJob(appInfo) }
    private val eventSender by lazy { EventStorage() }
    private val eventBuilder: EventFactory by lazy { EventBuilder() }
    private val eventPublisher: EventPublisher by lazy(KoinPlatformTools.defaultLazyMode()) {
        sdkKoin().get<EventPublisher>()
    }
    /**
     * Generated once per tracker and returned by getId for every event.
     */
    private val containerId by lazy { RandomIdGenerator.generate() }
    private val appInfo: CoroutineErrorSource by lazy(KoinPlatformTools.defaultLazyMode()) {
        sdkKoin().get<CoroutineErrorSource>()
    }

    val playerHolder: FieldStore
        get() = userFluxStore

    val requestHolder: FieldStore
        get() = globalFluxStore

    val metadataHolder: MetadataStore
        get() = sessionMetadataStore

    fun addListener(listener: HeartbeatListener) {
        dispatcher.addListener(listener)
    }

    fun dispatchEvent(event: Event) {
        // The copy is taken before the merges below, so it holds only the flux entries the event
        // was created with. These are written into the global store after publishing.
        val localGlobalProps = copyMap(event.fluxData)
        event.metaData["container_id"] = getId()
        // The session id is added only when present and is cast to String.
        val sessionId = sessionMetadataStore.get<Any>(MetaData.MetaDataKey.CONTENT_SESSION_ID)
        if (sessionId != null) {
            event.metaData[MetaData.MetaDataKey.CONTENT_SESSION_ID.value] = sessionId as String
        }
        // User-store values go in first, so for a shared key the global store's value replaces
        // them. Builder data then replaces any metadata key, container_id included.
        userFluxStore.getData().forEach { (key, value) ->
            event.fluxData[key] = value
        }
        globalFluxStore.getData().forEach { (key, value) ->
            event.fluxData[key] = value
        }
        eventBuilder.data.forEach { (key, value) ->
            event.metaData[key] = value
        }
        eventSender.store(event.toPlaybackEvent())
        eventPublisher.publish(event)
        globalFluxStore.putAll(localGlobalProps)
    }

    fun setFlushInterval(duration: Long) {
        dispatcher.start(duration)
    }

    override fun setMetadata(metadata: Map<String, Any>) {
        eventBuilder.setMetadata(metadata)
    }

    override fun clear() {
        eventBuilder.clear()
    }

    override fun track(name: String, payload: Map<String, Any?>) {
        val event = eventBuilder.createEvent(name, payload)
        dispatchEvent(event)
    }

    override fun getId(): String {
        return containerId
    }

    fun removeListener(listener: HeartbeatListener) {
        dispatcher.removeListener(listener)
    }

    fun getStoredLong(eventCode: Event.EventCode): Long {
        // A missing stored value reads as 0.
        return eventSender.getLong(eventCode.toKey()) ?: 0L
    }

    override fun onDestroy() {
        dispatcher.stop()
        playerHolder.clear()
    }
}

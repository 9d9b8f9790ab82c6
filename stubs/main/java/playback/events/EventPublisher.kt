// Stand-in for the Pritenix analytics SDK's event publisher (its partial copy builds it in its Koin modules and
// publishes every event through it, and lacks the class): events wait while the SDK holds a flag (until its
// configuration is fetched); then each event that the configuration allows goes out with the session, device,
// location and network data and the custom metadata (a player's events already hold the global metrics, which its
// tracker adds). A batch that fails waits for the next publish.
package playback.events

import adapter.randomId
import analytics.params.ConfigRepository
import analytics.params.FieldStore
import analytics.params.FlagsPersistence
import analytics.params.MetadataStore
import analytics.params.connectionParams
import analytics.params.deviceParams
import analytics.params.geoParams
import analytics.params.sdkParams
import analytics.params.sessionParams
import app.errors.CoroutineErrorSource
import eventdto.EventDto
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import playback.support.SafeList
import pritenix.model.ConfigSource
import pritenix.model.Event
import pritenix.model.toTemplatedEvent
import remote.DataStorePort

class EventPublisher(
    private val flags: FlagsPersistence,
    private val dataStore: DataStorePort,
    private val metadataStore: MetadataStore,
    private val globalFlux: FieldStore,
    private val configRepository: ConfigRepository,
    private val appSession: SessionHolder,
    private val waiting: SafeList<Event>,
    private val unsent: SafeList<Event>,
    private val customMetadata: HashMap<String, Any>,
    private val errorSource: CoroutineErrorSource,
) {
    fun setMetadata(metadata: Map<String, Any>) {
        synchronized(customMetadata) { customMetadata.putAll(metadata) }
    }

    fun publish(event: Event) {
        // Queued on the caller's thread, so events keep the order they were published in.
        errorSource.coroutineScope.launch(start = CoroutineStart.UNDISPATCHED) {
            waiting.add(event)
            if (!flags.hasFlags()) send()
        }
    }

    /** Sends what waits, once the SDK holds no flag. */
    fun publish() {
        errorSource.coroutineScope.launch { if (!flags.hasFlags()) send() }
    }

    private suspend fun send() {
        val config = configRepository.getConfig() ?: return
        waiting.addAll(unsent)
        unsent.clear()
        val events = waiting.pooledList().filter { config.isAllowed(it.eventName, it.kind?.value) }
        if (events.isEmpty()) return
        val sent = runCatching { dataStore.send(events.map { it.toDto(config) }) }.getOrDefault(false)
        if (!sent) events.forEach { unsent.add(it) }
    }

    private fun Event.toDto(config: ConfigSource): EventDto {
        return toTemplatedEvent(randomId()).copy(
            customerCode = config.getCustomerCode(),
            configurationId = config.getConfigurationId(),
            connectorList = config.getConnectorList(),
            device = metadataStore.deviceParams(),
            geoLocation = metadataStore.geoParams(),
            network = metadataStore.connectionParams(),
            opsMetadata = metadataStore.sessionParams(appSession).apply { putAll(metadataStore.sdkParams()) },
            custom = synchronized(customMetadata) { HashMap(customMetadata) }.apply { putAll(customMetaData) },
        )
    }
}

/*
 * Acts as the process-wide entry point. On first access it loads the Koin modules. init then
 * starts three coroutines in the session manager's scope: one runs startup and emits the outcome
 * to eventFlow, one forwards scope errors, and one logs every SdkEvent. Adapters are registered in
 * contexts by adId, and the removal paths call onDestroy on them. trackEvent builds events through
 * the EventBuilder and hands them to the EventPublisher; setMetadata sends the same map to both.
 */
package adapter

import analytics.params.MetadataStore
import app.data.CacheCleaner
import app.data.ConfigFetcher
import app.data.DataCollector
import app.pritenix.config.GetConfigUseCase
import app.di.KoinLoader
import app.di.factoryModule
import app.di.singletonModule
import app.di.StoreKey
import app.di.inject
import app.errors.CoroutineErrorSource
import logging.Logger2
import pritenix.model.Event
import pritenix.model.Event.EventCode
import pritenix.model.newEvent
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import org.koin.core.qualifier.named
import playback.events.EventPublisher
import playback.events.SessionHolder
import playback.events.factory.EventBuilder
import playback.events.factory.EventFactory
import playback.support.ValueHolder
import time.Clock

object Pritenix {

    /**
     * This runs before the property initializers below, so the modules are present when the inject
     * delegates resolve.
     */
    init {
        KoinLoader.load(
            singletonModule,
            factoryModule
        )
    }

    /**
     * Becomes true only after the config use case reports success.
     */
    private var sdkInitialized: Boolean = false
    private val contexts: HashMap<String, BaseAdapter2> = HashMap()
    /**
     * An entry for an adId is dropped when createContext registers that adId.
     */
    private val pendingContexts: HashMap<String, Tracker> = HashMap()

    private val metadataRepository: MetadataStore by inject()

    private val appSessionManager: CoroutineErrorSource by inject()

    private val configFetcher: ConfigFetcher by inject()

    private val cacheCleaner: CacheCleaner by inject()

    private val dataCollector: DataCollector by inject()

    private val eventTracker: EventPublisher by inject()

    private val initRepository: GetConfigUseCase by inject()

    private val appSessionTracker: SessionHolder by inject(named(StoreKey.APP_SESSION_MANAGER))

    /**
     * With the default settings there is no replay, so events emitted while nothing is collecting
     * are not delivered to later subscribers.
     */
    private val eventFlow = MutableSharedFlow<SdkEvent<*>>()

    private val metadataStore: EventFactory by lazy { EventBuilder() }

    /**
     * The first access resolves appSessionManager, so every coroutine below shares that manager's
     * scope.
     */
    private val sdkScope by lazy { appSessionManager.coroutineScope }


    fun init(config: Config) {
        ValueHolder.value = Clock.now()
        Logger2.instance().setLevel(config.getLogLevel())
        Logger2.instance().info("Pritenix init called with config ID = " + config.getApiSecret())

        // These steps run one after another in a single coroutine: the loaded event is published
        // first, then fetch, clean, start and the config call, and only then the emit.
        sdkScope.launch {
            dispatchEvent(EventCode.PritenixLoaded.newEvent())
            configFetcher.fetch()
            cacheCleaner.clean()
            dataCollector.start()

            val result = initRepository(
                config.getApiSecret(),
                config.getApiUrl(),
            )
            eventFlow.emit(
                if (result.isSuccess()) {
                    sdkInitialized = true
                    SdkEvent.SdkInit("SDK initialised successfully")
                } else {
                    // A failure with no error attached is reported as a generic "Unknown error"
                    // exception.
                    SdkEvent.SdkError(result.error ?: Exception("Unknown error"))
                }
            )
        }
        // Each throwable from the session manager's error flow is re-emitted as an SdkError.
        sdkScope.launch { appSessionManager.errors.collect { eventFlow.emit(SdkEvent.SdkError(it)) } }
        sdkScope.launch {
            // Errors are logged at warn level and every other event at info level, for as long as
            // the scope is active.
            eventFlow.collect { event ->
                if (event is SdkEvent.SdkError) {
                    Logger2.instance().warn("SDK Error: $event")
                } else {
                    Logger2.instance().info("SDK Event: $event")
                }
            }
        }
    }

    fun removeContext(adapter: BaseAdapter2) {
        Logger2.instance().info("Removing context created with adapter ID = " + adapter.adId)
        // onDestroy runs only for a registered adId; for an unknown id the remove is a no-op.
        contexts[adapter.adId]?.onDestroy()
        contexts.remove(adapter.adId)
    }

    fun setMetadata(metadata: Map<String, Any>) {
        metadataStore.setMetadata(metadata)
        eventTracker.setMetadata(metadata)
    }

    fun clearContexts() {
        Logger2.instance().info("Clear all contexts")
        contexts.forEach { (_, v) -> v.onDestroy() }
        contexts.clear()
        // The object's init block never runs again, so nothing in this object reloads the Koin
        // modules after this call.
        KoinLoader.unload()
    }

    fun flushMetadata() {
        metadataStore.clear()
    }

    fun createContext(adapter: BaseAdapter2): BaseAdapter2 {
        // For a duplicate adId the already registered adapter is returned and the argument is
        // ignored.
        if (contexts.containsKey(adapter.adId)) {
            Logger2.instance()
                .warn("You are trying to create a context with same id as of existing context.")
            return contexts[adapter.adId]!!
        }
        // With ids "a" and "b" registered this is "a, b"; with none it is null, which selects the
        // "No other adapters" message.
        val existingKeys = if (contexts.entries.size > 0) contexts.entries
            .joinToString { it.key } else null
        Logger2.instance().info(
            "New context created with context ID = ${adapter.adId} " +
                    "${existingKeys?.let { "with adapters already in memory $it" }
                        ?: " No other adapters in memory"}"
        )
        pendingContexts.remove(adapter.adId)
        contexts[adapter.adId] = adapter
        return adapter
    }

    fun trackEvent(name: String, payload: Map<String, Any?>) {
        dispatchEvent(metadataStore.createEvent(name, payload))
    }

    /**
     * Subscribers receive only events emitted after they subscribe.
     */
    fun getEvents(): CSharedFlow<SdkEvent<*>> = eventFlow.toCSharedFlow()

    private fun dispatchEvent(event: Event) {
        eventTracker.publish(event)
    }
}

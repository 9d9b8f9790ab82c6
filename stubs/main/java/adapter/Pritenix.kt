// Stand-in for the Pritenix analytics SDK's entry object (the SDK is not served here; its partial copy,
// src/pending/java/adapter/Pritenix.kt, needs Koin modules, a ktor collector client and SDK classes the copy
// lacks): the members that vstb7's PritenixAnalyticsConnector and PritenixAnalyticsReporter call, with the copy's
// signatures. It sends nothing to a collector: it keeps the configuration, the metadata and the player contexts
// it is given and the events it is asked to track.
package adapter

import kotlinx.coroutines.flow.MutableSharedFlow

object Pritenix {
    private val eventFlow = MutableSharedFlow<SdkEvent<*>>()
    private val contexts = LinkedHashMap<String, BaseAdapter2>()
    private val metadata = LinkedHashMap<String, Any>()
    private val events = mutableListOf<Pair<String, Map<String, Any?>>>()

    /** The configuration of the last init, null before the first. */
    var config: Config? = null
        private set

    /** The application metadata set so far. */
    val currentMetadata: Map<String, Any> get() = metadata.toMap()

    /** The player adapters (contexts) created so far and not removed. */
    val currentContexts: List<BaseAdapter2> get() = contexts.values.toList()

    /** The application events tracked so far (name, payload), oldest first. */
    val trackedEvents: List<Pair<String, Map<String, Any?>>> get() = events.toList()

    fun init(config: Config) {
        this.config = config
    }

    fun getEvents(): CSharedFlow<SdkEvent<*>> = eventFlow.toCSharedFlow()

    fun createContext(adapter: BaseAdapter2): BaseAdapter2 = contexts.getOrPut(adapter.adId) { adapter }

    fun removeContext(adapter: BaseAdapter2) {
        contexts.remove(adapter.adId)
    }

    fun setMetadata(metadata: Map<String, Any>) {
        this.metadata.putAll(metadata)
    }

    fun trackEvent(name: String, payload: Map<String, Any?>) {
        events.add(name to payload)
    }

    fun flushMetadata() {
        metadata.clear()
    }

    fun clearContexts() {
        contexts.clear()
    }
}

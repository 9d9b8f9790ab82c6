// Stand-in for the Pritenix analytics SDK's player adapter (the SDK is not served here; its partial copy,
// src/pending/java/adapter/BaseAdapter2.kt, needs the SDK's milestone, params, heartbeat and state-machine classes
// that the copy lacks): the members that vstb7's PritenixAnalyticsReporter calls on the adapter it attaches to an
// ExoPlayer. It sends nothing to a collector: it keeps the player version, the playback metadata and the custom
// events it is given.
package adapter

import java.util.UUID

open class BaseAdapter2 {
    val adId: String = UUID.randomUUID().toString()

    private val metadata = LinkedHashMap<String, Any>()
    private val events = mutableListOf<Pair<String, Map<String, Any?>>>()

    private var playerVersion: String? = null

    /** The playback metadata set so far. */
    val customMetadata: Map<String, Any> get() = metadata.toMap()

    /** The playback events sent so far (name, payload), oldest first. */
    val customEvents: List<Pair<String, Map<String, Any?>>> get() = events.toList()

    fun setPlayerVersion(versionName: String) {
        playerVersion = versionName
    }

    fun setCustomMetadata(metadata: Map<String, Any>) {
        this.metadata.putAll(metadata)
    }

    fun sendCustomEvent(name: String, payload: Map<String, Any?>) {
        events.add(name to payload)
    }

    open fun clearPlayerMetadata() {
        metadata.clear()
    }
}

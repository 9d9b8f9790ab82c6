/*
 * Contract for trackers that record named events with payloads, hold metadata, expose an id and
 * shut down.
 */
package adapter

interface Tracker {

    fun track(name: String, payload: Map<String, Any?>)

    fun setMetadata(metadata: Map<String, Any>)

    fun getId(): String

    fun clear()

    fun onDestroy()
}

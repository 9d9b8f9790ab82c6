// Stand-in for the Pritenix analytics SDK's event sender (its partial copy binds remote.DataStorePort to
// DataStorePortImpl on the shared ApiClient, and lacks both): it posts a batch of events, as JSON, to the event
// ingest URL that the configuration gave the client.
package remote

import app.net.ApiClient
import eventdto.EventDto
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.isSuccess

interface DataStorePort {
    /** True when the collector took the events. */
    suspend fun send(events: List<EventDto>): Boolean
}

class DataStorePortImpl(private val api: ApiClient) : DataStorePort {
    override suspend fun send(events: List<EventDto>): Boolean =
        api.client.post(api.baseUrl) { setBody(events) }.status.isSuccess()
}

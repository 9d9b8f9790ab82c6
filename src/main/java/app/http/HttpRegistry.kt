/*
 * Holds Ktor event keys: four carry a request or a response, and typeKey carries a response paired
 * with its failure cause.
 */
package app.http

import io.ktor.client.request.HttpRequestBuilder as Request
import io.ktor.client.statement.HttpResponse as Response
import io.ktor.events.EventDefinition as EventKey

internal object HttpRegistry {
    val contentKey = EventKey<Request>()
    val bodyKey = EventKey<Request>()
    val headerKey = EventKey<Response>()
    val typeKey = EventKey<FailedResponse>()
    val sizeKey = EventKey<Response>()
}

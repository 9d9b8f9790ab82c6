package app.http

import events.EventKey
import request.Request
import response.Response

/**
 * Single shared instances, so every reference uses the same key objects.
 */
internal object HttpRegistry {
    val contentKey = EventKey<Request>()
    val bodyKey = EventKey<Request>()
    val headerKey = EventKey<Response>()
    val typeKey = EventKey<FailedResponse>()
    val sizeKey = EventKey<Response>()
}

/*
 * Builds one lazily created Ktor client on the OkHttp engine with the app's plugin setup.
 * HttpClientFactory supplies the engine and calls configureHttpClient, which installs logging,
 * retry, JSON content negotiation and a default JSON Content-Type header. Each install delegates
 * to a small extension function that fills in that plugin's config block.
 */
package app.net

import logging.Logger2
import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.plugins.DefaultRequest
import io.ktor.client.plugins.HttpRequestRetry
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.logging.DEFAULT
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.request.header
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder

class ApiClient {

    /**
     * The client is built on first access and reused afterwards, since lazy runs its initializer
     * once.
     */
    val client: HttpClient by lazy {
        createHttpClient()
    }

    private fun createHttpClient(): HttpClient {
        return HttpClientFactory.createHttpClient(
            config = this::configureHttpClient
        )
    }

    private fun configureHttpClient(httpClient: HttpClientConfig<*>) {
        httpClient.install(Logging) {
            configureLogging()
        }
        httpClient.install(HttpRequestRetry) {
            configureRetry()
        }
        httpClient.install(ContentNegotiation) {
            configureContentNegotiation()
        }
        httpClient.install(DefaultRequest) {
            configureDefaultRequest()
        }
    }

    private fun Logging.Config.configureLogging() {
        logger = Logger.DEFAULT
        // Logging is installed but set to NONE, so requests and responses are not logged.
        level = LogLevel.NONE
    }

    // Retries on 429 and 5xx responses and on any exception, waiting per RetryDelays
    private fun HttpRequestRetry.Configuration.configureRetry() {
        // Seven delays give seven retries after the first attempt, so a request can be sent at
        // most eight times.
        maxRetries = RetryDelays.delaysSeconds.size
        retryIf { _, response ->
            response.status.value == 429 ||
                    response.status.value in 500..599
        }
        // retryCount is 1 on the first retry, hence the minus one. Retry 1 waits 1 s (1000 ms),
        // retry 3 waits 4 s, and retries 4 to 7 wait 8000 ms each.
        delayMillis { retryCount ->
            val delay = RetryDelays.delaysSeconds[retryCount - 1] * 1000L
            Logger2.instance().d("Retry Attempt $retryCount with Delay $delay")
            delay
        }
        retryOnExceptionIf { _, _ -> true }
    }

    private fun ContentNegotiation.Config.configureContentNegotiation() {
        json(Json {
            configureJson()
        })
    }

    private fun JsonBuilder.configureJson() {
        // Extra server fields do not fail decoding, relaxed JSON such as unquoted strings is
        // accepted, and properties left at their defaults are still written into request bodies.
        ignoreUnknownKeys = true
        isLenient = true
        encodeDefaults = true
    }

    private fun DefaultRequest.DefaultRequestBuilder.configureDefaultRequest() {
        header(HttpHeaders.ContentType, ContentType.Application.Json)
    }

    var baseUrl: String = ""

}

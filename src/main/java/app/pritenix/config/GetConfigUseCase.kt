/*
 * Downloads the configuration from baseUrl/beacon/v2/config, passing the configuration id as a
 * query parameter. On success it applies the result: it points ApiClient at the event URL, clears
 * the immediate soft-flag timeout, saves the config as the main config, publishes through
 * EventPublisher, and starts the geo and server-time lookups when their endpoints are present.
 * fetchConfig turns HTTP failures and thrown errors into error Resources and rethrows only
 * cancellation.
 */
package app.pritenix.config

import analytics.params.ConfigId
import analytics.params.ConfigRepository
import analytics.params.FlagsPersistence
import app.net.ApiClient
import app.net.Resource
import pritenix.model.MetaData
import pritenix.model.SoftFlagTimeout
import geo.GeoUseCase
import io.ktor.client.request.HttpRequestBuilder as RequestBuilder
import io.ktor.client.request.parameter
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import io.ktor.util.reflect.typeInfoImpl
import network.config.model.ConfigDto
import playback.events.EventPublisher
import time.ServerTimeSyncUseCase
import kotlin.reflect.javaType
import kotlin.reflect.typeOf
import kotlin.coroutines.cancellation.CancellationException

internal class GetConfigUseCase(
    private val network: ApiClient,
    private val eventManager: EventPublisher,
    private val configStore: ConfigRepository,
    private val flagsPersistence: FlagsPersistence,
    private val geoUseCase: GeoUseCase,
    private val serverTimeSyncUseCase: ServerTimeSyncUseCase
) {

    suspend operator fun invoke(configurationId: String, baseUrl: String): Resource<ConfigDto> {
        // The flag is set before the request and removed only on the success path, so after a
        // failure it stays set.
        flagsPersistence.addFlag(SoftFlagTimeout.Immediate)

        val resource = fetchConfig(
            "$baseUrl/beacon/v2/config",
            mapOf(MetaData.MetaDataKey.CONFIGURATION_ID.value to configurationId)
        )

        // On failure, the steps below are skipped and the error Resource is returned unchanged, so
        // baseUrl, the stored config and the lookups keep their earlier state.
        if (!resource.isSuccess()) return resource

        // This relies on a successful Resource always carrying non-null data.
        val data = resource.data!!
        val eventIngestUrl = data.endpoints?.eventUrl ?: ""

        // network.baseUrl is shared state, so later ApiClient requests go to the event URL from
        // this config.
        network.baseUrl = eventIngestUrl
        flagsPersistence.removeFlag(SoftFlagTimeout.Immediate)
        configStore.saveConfig(ConfigId.Main, data)
        eventManager.publish()

        // Each lookup runs only when its endpoint is present in the config.
        data.endpoints?.ipApi?.let { geoUseCase.invoke(it) }
        data.endpoints?.serverTs?.let { serverTimeSyncUseCase.invoke(it) }

        return resource
    }

    /**
     * Executes a GET request for the configuration and wraps the outcome in a [Resource].
     *
     * @param url API endpoint
     * @param queries query strings
     */
    @OptIn(ExperimentalStdlibApi::class)
    private suspend fun fetchConfig(url: String, queries: Map<String, Any>): Resource<ConfigDto> {
        val client = network.client
        return try {
            val requestBuilder = RequestBuilder()
            requestBuilder.url(url)
            queries.forEach { (k, v) -> requestBuilder.parameter(k, v) }
            requestBuilder.method = HttpMethod.Get
            val httpResponse = HttpStatement(requestBuilder, client).execute()
            // A non-2xx status returns a generic error without reading the body, and this return
            // leaves fetchConfig directly.
            if (!httpResponse.status.isSuccess()) {
                return Resource.error(Throwable("Something went wrong"))
            }

            // typeOf supplies full type information, so the body is deserialized into a ConfigDto.
            val configType = typeOf<ConfigDto>()
            val jsonResourceObject = httpResponse.call.body(
                typeInfoImpl(configType.javaType, ConfigDto::class, configType)
            ) as ConfigDto

            // The request and response timestamps are passed along with the data.
            Resource.success(
                jsonResourceObject,
                httpResponse.requestTime.timestamp,
                httpResponse.responseTime.timestamp
            )
        } catch (th: Throwable) {
            // Cancellation is rethrown so that coroutine cancellation propagates instead of
            // becoming an error Resource.
            if (th is CancellationException) throw th
            // A message containing "unable to resolve host" in any letter case becomes
            // "Unreachable Server". Other messages, or a null message, return the original
            // throwable.
            th.message?.let {
                if (it.contains("unable to resolve host", ignoreCase = true)) {
                    Resource.error(Throwable("Unreachable Server"))
                } else {
                    Resource.error(th)
                }
            } ?: Resource.error(th)
        }
    }
}

/*
 * Creates an ad-insertion session by POSTing to the session URL, then polls the tracking URL that
 * the session returns for ad cue points. The constructor builds one HTTP client from the supplied
 * configuration, so both network calls share the same timeouts, interceptors and optional retry.
 * create() must run first, because it stores the resolved tracking URL and the load timestamps
 * that fetchAdSessionCuePoints() and streamLoadTimeMs() read. Each fetch follows the server's next
 * token for paging and adds the parsed cue points to a running list. release() clears that list
 * along with the token.
 */
package com.ixletor.vstb7.player.ad.mediatailor.internal

import android.net.Uri
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.dash.manifest.DashManifest
import androidx.media3.exoplayer.dash.manifest.DashManifestParser
import androidx.media3.exoplayer.upstream.ParsingLoadable
import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.HttpClientConfiguration
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.http.CallInterruptedException
import com.ixletor.vstb7.http.HttpClient
import com.ixletor.vstb7.http.ResponseDeserializationException
import com.ixletor.vstb7.http.awaitResult
import com.ixletor.vstb7.http.internal.RetryInterceptor
import com.ixletor.vstb7.player.ad.mediatailor.MediaTailorSession
import com.ixletor.vstb7.player.ad.mediatailor.defaultPlayerLogger
import com.ixletor.vstb7.player.ad.mediatailor.internal.ad.MediaTailorAdCuePointParser
import com.ixletor.vstb7.player.ad.mediatailor.internal.ad.model.MediaTailorAdCuePoint
import com.ixletor.vstb7.player.ad.mediatailor.internal.ad.model.SessionResponse
import com.ixletor.vstb7.player.ad.mediatailor.internal.ad.model.TrackingRequest
import com.ixletor.vstb7.player.ad.mediatailor.internal.ad.model.TrackingResponse
import java.net.URL
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

// A MediaTailor session: creates the session through the session URL
// and fetches ad cue points from the tracking URL.
internal class MediaTailorSessionImpl(
        override val sessionUrl: String,
        override val palNonce: String? = null,
        override val sessionConfiguration: SessionConfigurationRequestCreator?,
        override val httpClientConfig: HttpClientConfiguration
) : MediaTailorSession {

    /**
     * Null until create() gets a non-blank tracking URL; fetchAdSessionCuePoints() fails with
     * 266502 while it is null, and release() leaves it set.
     */
    private var trackingUrl: String? = null
    override var streamLoadingErrorInner: Error? = null
    /**
     * Assigned in init by createHttpClient(), so it is set before either network call can run.
     */
    private lateinit var httpClient: HttpClient
    /**
     * Paging token from the last tracking response; when non-empty, the next fetch adds it to the
     * tracking URL's query.
     */
    private var nextToken: String? = null

    // List to store all cue points retrieved from tracking URL.
    private val cuePointsList = mutableListOf<MediaTailorAdCuePoint>()

    /**
     * Both timestamps stay 0 until create() runs; streamLoadTimeMs() treats a zero as not yet
     * measured.
     */
    private var streamLoadStartTimeMs = 0L
    private var streamLoadCompletionTimeMs = 0L

    init {
        // Runs after the property initializers above and reads httpClientConfig, which the
        // constructor has already stored.
        createHttpClient()
    }

    // Suspends until the session request is made and the json response is parsed.
    override suspend fun create(): Result<String, Error> {
        defaultPlayerLogger.debug { "MediaTailorSessionHandler createSession()" }
        // Stamped before the request, so the measured time covers the session call and the parsing
        // of its response.
        streamLoadStartTimeMs = System.currentTimeMillis()
        val result = this@MediaTailorSessionImpl.httpClient.callWith<Map<*, *>, SessionResponse>(
            Map::class.java,
            SessionResponse::class.java
        ) {
            header(HEADER_CONTENT_TYPE, APPLICATION_JSON)
            url(sessionUrl)
            // A body is always posted: the configuration's request body built with the PAL nonce,
            // or an empty map when no configuration was given.
            post(
                this@MediaTailorSessionImpl.sessionConfiguration?.asRequestBody(palNonce)
                        ?: emptyMap<String, String>()
            )
        }.awaitResult()
        defaultPlayerLogger.debug { "MediaTailorSessionHandler createSession() result $result" }
        val response: SessionResponse
        when (result) {
            is Result.Success -> {
                response = result.value
            }

            is Result.Failure -> {
                // Completion is recorded on failure too, so streamLoadTimeMs() then reports the
                // time until the failure.
                streamLoadCompletionTimeMs = System.currentTimeMillis()
                val error = when (result.value) {
                    is CallInterruptedException ->
                        Error(
                                266497,
                                "Unable to return session data response from the network request"
                        )

                    is ResponseDeserializationException ->
                        Error(
                                266498,
                                "Session data parsing failed"
                        )
                }
                return Result.Failure(value = error)
            }
        }
        // manifestUrl is the key piece of data that needs to be parsed from the json response.
        if (!response.trackingUrl.isBlank()){
            // A relative URL is resolved against the session URL; a blank value leaves trackingUrl
            // as it was.
            trackingUrl = getCompleteUrl(response.trackingUrl)
        }
        // Stamped before the manifest load below, so that load is not part of the measured time.
        streamLoadCompletionTimeMs = System.currentTimeMillis()
        if (response.manifestUrl.isBlank()) {
            // A blank manifest URL gets the same code and message as a deserialization failure,
            // even though the tracking URL may already be stored.
            return Result.Failure(
                Error(
                    266498,
                    "Session data parsing failed"
                )
            )
        } else {

            // Loads and parses the manifest; the scope waits for the launched task,
            // and failures are only logged.
            coroutineScope {
                launch(Dispatchers.IO) { // Switch to the IO Dispatcher for blocking operations
                    try {
                        val urlString = response.manifestUrl

                        // Resolved the same way as the returned value, so the loaded manifest
                        // matches the URL the caller receives.
                        val uri = Uri.parse(getCompleteUrl(urlString))
                        val dataSourceFactory = DefaultHttpDataSource.Factory()
                        val streamSource = DashManifestParser()
                        val loaderManifest = ParsingLoadable(
                            dataSourceFactory.createDataSource(),
                            uri, 4, streamSource
                        )
                        // Any exception from the download or the parse lands in the catch below
                        // and does not change what create() returns.
                        loaderManifest.load()
                        val manifest = loaderManifest.result as DashManifest

                    } catch (e: Exception) {
                        defaultPlayerLogger.error(e) { "Error loading or parsing manifest" }
                    }
                }
            }
            // Reached only after the launched task ends, because coroutineScope waits for its
            // children; the value is the absolute manifest URL.
            return Result.Success(getCompleteUrl(response.manifestUrl))
        }
    }

    /**
     * Fetches one page of tracking data per call and needs the tracking URL stored by create().
     */
    override suspend fun fetchAdSessionCuePoints(): Result<List<MediaTailorAdCuePoint>, Error> {
        defaultPlayerLogger.debug { "MediaTailorSessionHandler updateAdTrackingInfo()" }
        val trackingUrl = this.trackingUrl ?: return Result.Failure(
                Error(
                        266502,
                        "Tracking API missing in session data"
                )
        )

        val result =
                httpClient.callWith<TrackingRequest, TrackingResponse>(
                        TrackingRequest::class.java,
                        TrackingResponse::class.java
                ) {
                    if (!nextToken.isNullOrEmpty()) {
                        val nextTokenFullUrl = trackingUrl +
                                (if (trackingUrl.contains("?")) {
                                    "&aws.nextToken="
                                } else {
                                    "?aws.nextToken="
                                }) + Uri.encode(nextToken)
                        url(nextTokenFullUrl)
                    } else {
                        url(trackingUrl)
                    }
                }.awaitResult()
        defaultPlayerLogger.debug { "MediaTailorSessionHandler updateAdTrackingInfo() result $result" }
        when (result) {
            is Result.Success -> {
                val response = result.value
                val parsedResult =
                        MediaTailorAdCuePointParser.parseTrackingDataResponse(response)
                // Replaces the token with the one from this response; a null or empty token makes
                // the next call use the bare tracking URL.
                nextToken = response.nextToken
                defaultPlayerLogger.debug { "MediaTailorSessionHandler updateAdTrackingInfo() result success $nextToken $parsedResult" }
                // The running list keeps the cue points of every page, while the return value
                // holds only this page's.
                cuePointsList.addAll(parsedResult)
                return Result.Success(parsedResult)
            }
            is Result.Failure -> {
                defaultPlayerLogger.debug { "MediaTailorSessionHandler updateAdTrackingInfo() result Failure" }
                val error = when (result.value) {
                    is CallInterruptedException ->
                            Error(
                                    266499,
                                    "Unable to return tracking data response from the network request"
                            )
                    is ResponseDeserializationException ->
                            Error(
                                    266500,
                                    "Tracking data parsing failed"
                            )
                }
                return Result.Failure(value = error)
            }
        }
    }

    private fun createHttpClient() {
        // Starts from the platform default client but clears its interceptors, so only the ones
        // configured below apply; each timeout defaults to 8 seconds.
        val httpClientBuilder = FoundationFactory.defaultPlatformFactory()
                .httpClientBuilder()
                .build()
                .newBuilder()
                .clearInterceptors()
                .connectTimeout(
                        httpClientConfig.connectionTimeout ?: 8, TimeUnit.SECONDS
                )
                .readTimeout(httpClientConfig.readTimeout ?: 8, TimeUnit.SECONDS)
        httpClientConfig.userAgent?.let { httpClientBuilder.userAgent(it) }
        // Application interceptors are added before the retry interceptor, in their configured
        // order.
        httpClientConfig.applicationInterceptors?.forEach { interceptor ->
            httpClientBuilder.addInterceptor(
                    interceptor
            )
        }

        // Retry is opt-in, and a null flag counts as off; the defaults are 2 retries with a 2000
        // ms base delay.
        if (httpClientConfig.retryOnNetworkFailure == true) {
            httpClientBuilder.addInterceptor(
                    RetryInterceptor(
                            maxRetryCount = httpClientConfig.maxNetworkFailureRetryCount ?: 2,
                            baseRetryDelayMillis = httpClientConfig.baseNetworkFailureRetryDelayMs
                                    ?: 2000,
                    )
            )
        }
        httpClient = httpClientBuilder.build()
    }

    internal fun getCompleteUrl(url: String) = URL(URL(sessionUrl), url).toString()

    /**
     * Clears the collected cue points and the paging token so the next fetch starts from the first
     * page; the tracking URL and timings stay.
     */
    override fun release() {
        cuePointsList.clear()
        nextToken = null
    }

    override fun streamLoadTimeMs(): Long {
        // Returns 0 until both stamps exist; for example, a start of 1000 and a completion of 1450
        // give 450 ms.
        if (streamLoadStartTimeMs != 0L && streamLoadCompletionTimeMs != 0L) {
            return streamLoadCompletionTimeMs - streamLoadStartTimeMs
        } else {
            return 0L
        }
    }
}

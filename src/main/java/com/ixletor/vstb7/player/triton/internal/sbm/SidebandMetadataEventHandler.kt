package com.ixletor.vstb7.player.triton.internal.sbm

import android.os.Handler
import android.os.Looper
import com.ixletor.vstb7.async.Callback
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.http.HttpServerSentEventClient
import com.ixletor.vstb7.http.defaultLogger
import com.ixletor.vstb7.player.triton.internal.sbm.model.StreamSidebandMetadata
import com.ixletor.vstb7.player.triton.internal.sbm.model.StreamSidebandMetadataEvent
import com.ixletor.vstb7.player.triton.internal.sbm.util.normalizeTimestamp
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Moshi
import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Rough overview of how our algorithm handles the Cue Point events:
 * 1. Try connecting to the Sideband Metadata endpoint.
 * 2. On successful connection, listen for Cue Point events.
 * 3. For any Cue Point events, check if the normalized Cue Point position is `0`.
 *      a. For position `0`, send it directly to the player.
 *      b. For position `>0`, save it to our collection.
 * 4. Compare the provided player stream position to the ones saved in our collection.
 * 5. Based on the comparison result, deliver them to the player and remove them from the collection.
 *
 *
 * @property streamSBMHandler Handler method to deliver Sideband Metadata events to the player.
 *
 */
internal class SidebandMetadataEventHandler(
    sidebandMetadataURL: String,
    private val maxSidebandMetadataConnectionRetries: Int,
    private val sidebandMetadataConnectionDelayMs: Long,
    val streamSBMHandler: Function1<StreamSidebandMetadata?, Unit>
    ) {
    /**
     * Used only to build the StreamSidebandMetadata adapter for each incoming event.
     */
    private var moshi = Moshi.Builder().build()
    private var callback: Callback<Unit, Error>? = null
    private var failedConnectionRetry: Int = 0
    /**
     * Pending cue points keyed by normalized stream position in seconds. A second event at the
     * same position replaces the earlier one.
     */
    private val cuePointEventsCollector: MutableMap<Long, StreamSidebandMetadata> =
        mutableMapOf<Long, StreamSidebandMetadata>()

    private var httpSSEClient: HttpServerSentEventClient =
        HttpServerSentEventClient(sseSourceUrl = sidebandMetadataURL)

    /**
     * The current status of the Sideband Metadata endpoint connection.
     */
    internal var sidebandMetadataConnectionStatus = SidebandMetadataConnectionStatus.CLOSED
        private set

    /**
     * Chosen once per instance. Backoff doubles this value and never resets it.
     */
    private var currentConnectionRetryDelay = computeInitialSidebandMetadataConnectionRetryDelay()
    private val failedConnectionRetryHandler: Handler

    init {
        // Retries are posted to the main looper, so reconnect attempts always start on the main
        // thread.
        failedConnectionRetryHandler = Handler(Looper.getMainLooper())
    }

    private fun computeInitialSidebandMetadataConnectionRetryDelay(): Long {
        val sidebandMetadataConnectionDelaySec =
            normalizeTimestamp(sidebandMetadataConnectionDelayMs)


        // Picks a random value from the inclusive range between 1x and 5x the configured delay.
        // For a normalized delay of 2 this is 2 to 10 seconds, and for 0 it is always 0.
        return (sidebandMetadataConnectionDelaySec * DEFAULT_RETRY_DELAY_RANGE_LOWER_BOUNDARY_SEC ..
                sidebandMetadataConnectionDelaySec * DEFAULT_RETRY_DELAY_RANGE_UPPER_BOUNDARY_SEC).random()
    }

    private fun establishSSEConnection() {
        // Skips the attempt while a connection is opening or open, so overlapping retries cannot
        // enqueue a second client request.
        if (sidebandMetadataConnectionStatus != SidebandMetadataConnectionStatus.OPENING &&
            sidebandMetadataConnectionStatus != SidebandMetadataConnectionStatus.OPENED
        ) {
            sidebandMetadataConnectionStatus = SidebandMetadataConnectionStatus.OPENING
            httpSSEClient.enqueue {
                when (it) {
                    is Result.Success -> {
                        // Set on every successful event, not only the first one.
                        sidebandMetadataConnectionStatus = SidebandMetadataConnectionStatus.OPENED
                        failedConnectionRetry = 0
                        val sanitizedData = sanitizeEventMetadata(it.value)
                        val eventMetadata = parseEventMetadata(sanitizedData)

                        eventMetadata?.let {
                            val normalizedCuePointTrigger = it.name.lowercase()

                            // Event names are lowercased before comparison, and any event outside
                            // these four types is dropped.
                            if (normalizedCuePointTrigger == StreamSidebandMetadataEvent.TRACK.eventName ||
                                normalizedCuePointTrigger == StreamSidebandMetadataEvent.SPEECH.eventName ||
                                normalizedCuePointTrigger == StreamSidebandMetadataEvent.AD.eventName ||
                                normalizedCuePointTrigger == StreamSidebandMetadataEvent.SWEEPER.eventName) {
                                handleCuePoint(it, normalizedCuePointTrigger)
                            }
                        }
                    }
                    is Result.Failure -> {
                        // The connection that stop() closed is not retried.
                        if (sidebandMetadataConnectionStatus == SidebandMetadataConnectionStatus.CLOSED) return@enqueue
                        defaultLogger.debug { "FAILED to establish Sideband Metadata connection: ${it.value}\n" }

                        sidebandMetadataConnectionStatus = SidebandMetadataConnectionStatus.CLOSED
                        // Schedule a retry of the failed connection attempt
                        if (failedConnectionRetry < maxSidebandMetadataConnectionRetries) {
                            failedConnectionRetry++
                            val nextRetryDelay = getNextSidebandMetadataConnectionRetryDelay()

                            defaultLogger.debug { "Schedule failed connection for failure $failedConnectionRetry for max retries $maxSidebandMetadataConnectionRetries with delay $nextRetryDelay seconds" }

                            scheduleFailedConnectionRetry(nextRetryDelay)
                        } else {
                            val playbackError = Error.create(
                                264961,
                                it.value,
                            )
                            // Stop retrying and notify the owner that the connection is terminated.
                            callback?.complete(Unit, playbackError)
                        }
                    }
                }
            }
        }
    }

    /**
     * The first retry uses the initial delay unchanged, and later retries double it while it is
     * below 60. The cap is checked before doubling, so it can be passed once. Starting at 3, the
     * delays are 3, 6, 12, 24, 48, 96, then 96 after that.
     */
    private fun getNextSidebandMetadataConnectionRetryDelay() : Long {
        // Apply the back-off algorithm by doubling the retry connection delay
        if (failedConnectionRetry != 1 && currentConnectionRetryDelay < MAX_FAILED_SIDEBAND_METADATA_CONNECTION_RETRY_DELAY_SEC) {
            currentConnectionRetryDelay *= 2
        }

        return currentConnectionRetryDelay
    }

    private fun handleCuePoint(eventMetadata: StreamSidebandMetadata, cuePointType: String) {
        val cuePoint = cuePointType.uppercase(Locale.getDefault())
        defaultLogger.debug { "$cuePoint Cue Point metadata: $eventMetadata" }

        val cuePointTimestampMs = eventMetadata.timestampMs
        val normalizedCuePointTimestampSec = normalizeTimestamp(cuePointTimestampMs)
        defaultLogger.debug { "$cuePoint Cue Point Stream Position (Sec): $normalizedCuePointTimestampSec" }

        when {
            // A position of zero is delivered immediately because no later player position lookup
            // would match it. Any other position waits in the collector.
            normalizedCuePointTimestampSec == 0L -> {
                defaultLogger.debug { "FOUND $cuePoint CUE POINT sideband metadata: $eventMetadata\n\n for player stream position: 0" }

                streamSBMHandler(eventMetadata)
            }
            else -> cuePointEventsCollector[normalizedCuePointTimestampSec] = eventMetadata
        }
    }

    private fun parseEventMetadata(eventMetadataJSON: String): StreamSidebandMetadata? {
        // NOTE: We use the 'sanitizedData' because we need to remove the "data:" token
        val adapter = moshi.adapter(StreamSidebandMetadata::class.java)
        val eventMetadata = try {
            adapter.fromJson(eventMetadataJSON)
        } catch (e: IOException) {
            null
        } catch (e: JsonDataException) {
            null
        }

        return eventMetadata
    }

    private fun sanitizeEventMetadata(eventMetadata: String): String {
        // Strips the leading "data:" prefix before handing the text to the
        // JSON adapter.
        return eventMetadata.removePrefix(SIDEBAND_METADATA_PROTOCOL_DATA_TOKEN)
    }

    private fun scheduleFailedConnectionRetry(retryDelay: Long) {
        failedConnectionRetryHandler.postDelayed(
            {
                defaultLogger.trace { "Retrying failed Sideband Metadata end point connection" }

                // The player is notified with null before each reconnect attempt.
                streamSBMHandler(null)
                establishSSEConnection()
            },
            TimeUnit.SECONDS.toMillis(retryDelay))
    }

    /**
     * Determines whether a Cue Point metadata has been previously saved into the collection and
     * sends it to the player if there is a match of the provided stream position.
     * @param playerCurrentStreamPosition Current playback session stream position.
     */
    internal fun maybeProcessSidebandMetadata(playerCurrentStreamPosition: Long) {
        defaultLogger.debug { "Playback Session Stream Position (Sec):  $playerCurrentStreamPosition" }

        // Only an exact match on the second is delivered, so a position the player skips over
        // leaves its cue point in the collector.
        val cuePointEvent = cuePointEventsCollector[playerCurrentStreamPosition]

        cuePointEvent?.let {
            // Removed before delivery so the same cue point fires only once.
            cuePointEventsCollector.remove(playerCurrentStreamPosition)
            defaultLogger.debug { "FOUND CUE POINT sideband metadata: $it\n\n for player stream position:  $playerCurrentStreamPosition" }

            streamSBMHandler(it)
        }
    }

    internal fun start(callback: Callback<Unit, Error>) {
        this.callback = callback
        establishSSEConnection()
    }

    internal fun stop() {
        // Drops undelivered cue points, cancels pending retries, closes the connection and marks
        // it closed, which lets a later start() enqueue a new connection.
        failedConnectionRetryHandler.removeCallbacksAndMessages(null)
        cuePointEventsCollector.clear()
        sidebandMetadataConnectionStatus = SidebandMetadataConnectionStatus.CLOSED
        httpSSEClient.release()
    }

    /**
     * Used to determine the current status of the SSE HTTP Connection.
     */
    internal enum class SidebandMetadataConnectionStatus {
        OPENING,
        OPENED,
        CLOSED
    }

    internal companion object {
        internal const val SIDEBAND_METADATA_PROTOCOL_DATA_TOKEN = "data:"
        internal const val DEFAULT_RETRY_DELAY_RANGE_LOWER_BOUNDARY_SEC = 1
        internal const val DEFAULT_RETRY_DELAY_RANGE_UPPER_BOUNDARY_SEC = 5
        internal const val MAX_FAILED_SIDEBAND_METADATA_CONNECTION_RETRY_DELAY_SEC = 60
    }
}

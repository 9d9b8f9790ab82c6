/*
 * Downloads one URL with an OkHttp client and turns the response body into TransferStats emitted
 * through a Flow. singleFileTransferFlow sends a GET with the DNS timing listener attached and
 * stops early on an unsuccessful or bodiless response. Otherwise it passes the body stream to
 * emitDownloadProgress, which reads 64 KiB chunks and emits the speed over the last interval at
 * most once per second. Reading ends at end of stream or after 15 seconds. A final whole-run
 * average follows only if enough bytes and time were seen.
 */
package com.ixletor.vstb7.speedtest.internal

import com.ixletor.vstb7.speedtest.internal.model.TransferStats

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

import java.io.InputStream
import java.net.URL

import okhttp3.Request
import okhttp3.Response

internal class Downloader : NetworkSpeedTester() {

    /**
     * Progress readings give the speed since the previous reading, while the final reading from
     * emitFinalIfValid gives the average over the whole run.
     */
    suspend fun emitDownloadProgress(
        stream: InputStream,
        url: URL,
        emit: suspend (TransferStats) -> Unit
    ) {
        var totalBytes: Long = 0
        var bytesSinceLastCallback: Long = 0
        val startTime = System.currentTimeMillis()
        var lastCallBackTime = startTime
        var elapsedTime: Long = 0
        // A single read may fill only part of this buffer, so totals count the returned size
        // rather than the buffer size.
        val buffer = ByteArray(65536)

        logger.trace { "Starting download for url $url" }
        stream.use { inputStream ->
            while (true) {
                val read = inputStream.read(buffer)
                if (read == -1) break

                totalBytes += read
                bytesSinceLastCallback += read
                val currentTime = System.currentTimeMillis()
                elapsedTime = currentTime - startTime

                val timeSinceLastCallback = currentTime - lastCallBackTime
                // bytesSinceLastCallback is reset only after an emission, so bytes from reads
                // between emissions count toward the next interval.
                if (shouldEmitProgress(currentTime, lastCallBackTime)) {
                    val stats = progressStats(
                        url = url,
                        totalBytes = totalBytes,
                        elapsedTime = elapsedTime,
                        bytesSinceLast = bytesSinceLastCallback,
                        intervalMs = timeSinceLastCallback
                    )
                    emit(stats)
                    lastCallBackTime = currentTime
                    bytesSinceLastCallback = 0
                }
                // The download is capped at 15 seconds
                if (elapsedTime >= 15000L) break
            }
        }
        val endTime = System.currentTimeMillis()
        // The duration is taken after the stream has closed, so it includes the time spent
        // closing.
        emitFinalIfValid(url, totalBytes, endTime - startTime, emit)
    }

    suspend fun emitFinalIfValid(
        url: URL,
        totalBytes: Long,
        elapsedTime: Long,
        emit: suspend (TransferStats) -> Unit
    ) {
        // For example, 2,000,000 bytes over 1600 ms gives 8 * 2e6 / 1e6 / 1.6 = 10.0 Mbps. Smaller
        // runs emit nothing.
        if (totalBytes >= 10000L && elapsedTime >= 100L) {
            val finalStats = TransferStats(
                url = url,
                bytes = totalBytes,
                durationMs = elapsedTime,
                speedMbps = 8 * totalBytes / 1E6 / (elapsedTime / 1000.0)
            )
            emit(finalStats)
        } else {
            logger.trace { "Skipped minimal/empty download for $url" }
        }
    }

    fun progressStats(
        url: URL,
        totalBytes: Long,
        elapsedTime: Long,
        bytesSinceLast: Long,
        intervalMs: Long
    ): TransferStats {
        // For example, 1,250,000 bytes over 1000 ms gives 10.0 Mbps. A zero interval yields 0.0
        // instead of dividing by zero.
        val intervalSec = intervalMs / 1000.0
        val mbits = if (intervalSec > 0.0) {
            8 * bytesSinceLast / 1E6 / intervalSec
        } else {
            0.0
        }
        return TransferStats(
            url = url,
            bytes = totalBytes,
            durationMs = elapsedTime,
            speedMbps = mbits
        )
    }

    fun shouldEmitProgress(now: Long, lastCallBackTime: Long): Boolean {
        val timeSinceLastCallback = now - lastCallBackTime
        return timeSinceLastCallback >= 1000L
    }

    private fun responseErrorMessage(url: URL, response: Response): String {
        return "Response is not successful for url $url with code ${response.code}"
    }

    private fun emptyBodyMessage(url: URL): String {
        return "Response body is null for url $url, skipping this URL"
    }

    override fun singleFileTransferFlow(url: URL, dnsListener: DnsTimingListener): Flow<TransferStats> = flow<TransferStats> {
        // A derived client carries the listener, so the base client itself is not modified.
        val call = client.newBuilder().eventListener(dnsListener).build()
        val request = Request.Builder().url(url).get().build()
        // execute blocks the collecting coroutine until the response headers arrive.
        val response = call.newCall(request).execute()
        response.use {
            if (!it.isSuccessful) {
                logger.trace { responseErrorMessage(url, it) }
                // Returning here ends the flow with no emissions, and use still closes the
                // response.
                return@use
            }
            val stream = it.body?.byteStream()
            if (stream == null) {
                logger.trace { emptyBodyMessage(url) }
                return@use
            }
            emitDownloadProgress(stream, url) { stats ->
                logger.trace { "Emitting download progress for $url: $stats" }
                emit(stats)
            }
        }
    }
}

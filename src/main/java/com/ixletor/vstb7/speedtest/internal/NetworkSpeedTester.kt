package com.ixletor.vstb7.speedtest.internal

import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.speedtest.internal.model.TransferStats
import com.ixletor.vstb7.speedtest.model.SpeedTestResult
import java.io.IOException
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.EventListener
import okhttp3.OkHttpClient

/**
 * Base class providing common logic for network speed tests using OkHttp.
 * Handles defined targets, file transfer, DNS timing, and result aggregation.
 */
internal abstract class NetworkSpeedTester {

  companion object {
    val logger: Logger = FoundationFactory.defaultPlatformFactory().loggerWith {
      tag("NETWORK-SPEED-TEST")
      maxVerboseLevel(Logger.DEFAULT_LOGGER_LEVEL)
    }
    const val BYTES_TO_MEGABITS_DIVISOR = 1_000_000.0
    const val BITS_PER_BYTE = 8
    const val MILLISECONDS_TO_SECONDS_DIVISOR = 1000.0

    /**
     * Frequency interval for progress updates during speed test
     */
    const val PROGRESS_UPDATE_INTERVAL_MS = 1000L

    /**
     * Default transfer time limit in milliseconds.
     */
    const val DEFAULT_TRANSFER_LIMIT_MS = 15000L

    /**
     * Minimum bytes required to consider a measurement valid.
     */
    const val MIN_BYTES = 10_000L

    /**
     * Minimum duration threshold to consider a measurement valid (in milliseconds).
     */
    const val MIN_DURATION_MS = 100L

    /**
     * Buffer size in bytes to use when reading file chunks (64 KiB).
     */
    const val BUFFER_SIZE_BYTES = 64 * 1024
  }

  /** OkHttp Client */
  val client = OkHttpClient()

  /**
   * Unified download and speed measurement logic.
   * Uses single-file transfer and aggregates results.
   *
   * @param urls List of URLs to test
   * @param onProgress callback for progress updates with speed in Mbps and duration in ms
   */
  suspend fun measureSpeed(urls: List<URL>, onProgress: (Double, Long) -> Unit): SpeedTestResult =
    withContext(Dispatchers.IO) {
      // Each target is measured in turn with its own DNS listener, so a timing from one call never
      // carries into the next.
      val perTargetResults = mutableListOf<TransferStats>()
      val dnsDurationList = mutableListOf<Long>()
      for (url in urls) {
        var lastStats: TransferStats? = null
        val dnsTimingListener = DnsTimingListener()
        try {
          singleFileTransferFlow(url, dnsTimingListener).collect { stats ->
            onProgress(stats.speedMbps, stats.durationMs)
            // Only the last emission is kept as the target's final stats; earlier ones go only to
            // onProgress.
            lastStats = stats
          }
          // A target whose flow completed without emitting contributes neither stats nor a DNS
          // time.
          if (lastStats != null) {
            perTargetResults.add(lastStats!!)
            dnsDurationList.add(dnsTimingListener.dnsDurationMs())
          }
        } catch (e: SocketTimeoutException) {
          // Timeout and unknown host are IOException subclasses, so they must be caught before
          // IOException. Any failure skips just that target.
          logger.trace { "SocketTimeoutException for url $url: ${e.message}" }
        } catch (e: UnknownHostException) {
          logger.trace { "UnknownHostException for url $url: ${e.message}" }
        } catch (e: IOException) {
          logger.trace { "IOException for url $url: ${e.message}" }
        } catch (e: CancellationException) {
          throw e
        } catch (e: Exception) {
          logger.trace { "Other Exception for url $url: ${e.message}" }
        }
      }
      // If all transfers failed, throw an error
      if (perTargetResults.isEmpty()) {
        // Also thrown when urls is empty.
        throw SpeedTestError.AllTransfersFailed
      }
      // Zero means no DNS lookup happened (for example a cached result), so it is dropped rather
      // than pulling the average down.
      val successfulTargetDnsDurations = dnsDurationList.filter { it > 0 }
      val averageDnsTimeMs =
        if (successfulTargetDnsDurations.isEmpty()) 0L else successfulTargetDnsDurations.average().toLong()

      aggregateResults(perTargetResults, averageDnsTimeMs)
    }

  /**
   * Return a flow for transferring a single file and report progress.
   * Must be implemented by each specific root concrete class.
   * @param url URL of the target
   * @param dnsListener to capture DNS timing
   */
  protected abstract fun singleFileTransferFlow(url: URL, dnsListener: DnsTimingListener): Flow<TransferStats>

  /**
   * Aggregates per-target transfer stats into a final result.
   * Calculates weighted throughput for all targets.
   *
   * Uses weighted throughput calculation for length-based weighting,
   * so larger files count more.
   */
  fun aggregateResults(perTargetResults: List<TransferStats>, averageDnsTimeMs: Long): SpeedTestResult {
    // Weighted throughput calculation
    val totalBytes = perTargetResults.sumOf { it.bytes }
    val totalDurationMs = perTargetResults.sumOf { it.durationMs }
    val totalDurationSec = totalDurationMs / MILLISECONDS_TO_SECONDS_DIVISOR

    // Total bits over total time, so longer transfers weigh more. For example, 2,000,000 bytes in
    // 1000 ms plus 6,000,000 bytes in 3000 ms gives 64 megabits / 4 s = 16 Mbps. Zero total
    // duration yields 0.0 instead of dividing by zero.
    val weightedThroughputMbps = if (totalDurationSec > 0) {
      (totalBytes * BITS_PER_BYTE) / BYTES_TO_MEGABITS_DIVISOR / totalDurationSec
    } else {
      0.0
    }

    return SpeedTestResult(
      averageSpeedMbps = weightedThroughputMbps,
      averageDnsResolutionTimeMs = averageDnsTimeMs,
      totalTestDurationMs = totalDurationMs,
    )
  }

  /**
   * Listener to capture DNS timing for a single OkHttp call.
   */
  class DnsTimingListener : EventListener() {
    /**
     * Wall-clock milliseconds; 0 means the event never fired for this call.
     */
    private var dnsStart: Long = 0
    private var dnsEnd: Long = 0

    override fun dnsStart(call: Call, domainName: String) {
      dnsStart = System.currentTimeMillis()
    }

    override fun dnsEnd(call: Call, domainName: String, inetAddressList: List<InetAddress>) {
      dnsEnd = System.currentTimeMillis()
    }

    /**
     * This will either be the DNS resolution time, or 0 (when cache was used, for example)
     */
    fun dnsDurationMs(): Long {
      // No dnsEnd means no lookup finished, including a start without an end.
      if (dnsEnd == 0L) {
        logger.trace { "DNS resolution did not occur for this call, possibly because the result was retrieved from cache." }
        return 0L
      }
      logger.trace { "DNS resolution took ${dnsEnd - dnsStart} ms" }
      return dnsEnd - dnsStart
    }
  }
}

/*
 * Runs a download speed test over a set of quality URLs through one shared Downloader and reports
 * either a SpeedTestResult or an Error. Two entry points follow the same flow: a suspend function
 * that reports through lambdas in the caller's coroutine, and a JVM-static variant that launches
 * its own IO coroutine and reports through a SpeedTestProgressListener. Both copy the Downloader's
 * speed, DNS time and duration into the result. Both rethrow cancellation, map a SpeedTestError to
 * its own code and message, and turn any other exception into one fixed error.
 */
package com.ixletor.vstb7.speedtest

import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.speedtest.internal.Downloader
import com.ixletor.vstb7.speedtest.internal.SpeedTestError
import com.ixletor.vstb7.speedtest.model.QualityURLSet
import com.ixletor.vstb7.speedtest.model.SpeedTestResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.coroutines.cancellation.CancellationException

class SpeedAnalyser {
    companion object{
        /**
         * Created on first use and shared by both measureSpeed variants.
         */
        internal val downloader by lazy {
            Downloader()
        }

        suspend fun measureSpeed(
            set: QualityURLSet, onProgress: (Double, Long) -> Unit, onSuccess: (SpeedTestResult) -> Unit, onError: (Error) -> Unit,
        ) {
            try {
                val result = downloader.measureSpeed(set.asList(), onProgress = { speed, elapsedMs ->
                    onProgress.invoke(speed, elapsedMs)
                })

                onSuccess.invoke(
                    SpeedTestResult(
                        result.averageSpeedMbps,
                        result.averageDnsResolutionTimeMs,
                        result.totalTestDurationMs
                    )
                )
            } catch (e: CancellationException) {
                // Rethrown so cancellation reaches the coroutine machinery instead of being
                // reported as a failed test; this catch must stay ahead of the generic Exception
                // catch.
                throw e
            } catch (e: SpeedTestError) {
                onError.invoke(Error.create(errorCode = e.errorCode, errorMessage = e.errorMessage))
            } catch (e: Exception) {
                onError.invoke(Error(143361, "All download attempts failed."))
            }
        }

        @JvmStatic
        fun measureSpeed(urls: QualityURLSet, listener: SpeedTestProgressListener) {
            // The new scope is not kept, so the caller gets no handle to cancel or await the test,
            // and onComplete or onError run on an IO dispatcher thread.
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val result = downloader.measureSpeed(
                        urls.asList(),
                        onProgress = listener::onProgress
                    )
                    listener.onComplete(
                        SpeedTestResult(
                            result.averageSpeedMbps,
                            result.averageDnsResolutionTimeMs,
                            result.totalTestDurationMs
                        )
                    )
                } catch (e: CancellationException) {
                    throw e
                } catch (e: SpeedTestError) {
                    listener.onError(Error.create(errorCode = e.errorCode, errorMessage = e.errorMessage))
                } catch (e: Exception) {
                    listener.onError(Error(143361, "All download attempts failed."))
                }
            }
        }

    }

}

/*
 * Retries an OkHttp call when it fails with a socket timeout or an unknown host, sleeping longer
 * before each new attempt; any other exception, or running out of retries, rethrows the last
 * exception caught.
 */
package com.ixletor.vstb7.http.internal

import com.ixletor.vstb7.http.defaultLogger
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import okhttp3.Interceptor
import okhttp3.Response

class RetryInterceptor(private val maxRetryCount: Int,
                       private val baseRetryDelayMillis: Long): Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        var retryCount = 0

        while (true) {
            try {
                val response = chain.proceed(chain.request())
                return response
            } catch (e: Exception) {
                defaultLogger.trace { "Exception thrown $e " }

                // With maxRetryCount 3 the request is tried at most four times; a maxRetryCount of
                // 0 means the first retryable failure is rethrown.
                if (isRetryableException(e) && retryCount < maxRetryCount) {
                    retryCount++
                    val delayMillis = calculateRetryDelay(retryCount)
                    // Blocks the calling thread for the whole delay.
                    Thread.sleep(delayMillis)
                    defaultLogger.trace { "Encountered network failure and retrying after " +
                            "$delayMillis milliseconds delay" }
                } else {
                    throw e
                }
            }
        }
    }

    // The delay grows linearly with each retry attempt.
    private fun calculateRetryDelay(retryCount: Int): Long {
        // Example: a base of 500 ms gives waits of 500, 1000 and 1500 ms for retries 1 to 3.
        return baseRetryDelayMillis * retryCount
    }

    private fun isRetryableException(exception: Exception): Boolean {
        return exception is SocketTimeoutException
                || exception is UnknownHostException
    }
}

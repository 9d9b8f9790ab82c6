package com.ixletor.vstb7.http.internal

import com.ixletor.vstb7.http.defaultLogger
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import tx.e0_2
import tx.w_2

class RetryInterceptor(private val maxRetryCount: Int,
                       private val baseRetryDelayMillis: Long): w_2 {
    override fun intercept(chain: w_2.a_2): e0_2 {
        var retryCount = 0

        while (true) {
            try {
                val response = chain.a(chain.f())
                return response
            } catch (e: Exception) {
                defaultLogger.trace { "Exception thrown $e " }

                // Only timeouts and unknown hosts are retried, so with maxRetryCount 3 the request
                // runs at most four times; any other exception is rethrown at once.
                if (isRetryableException(e) && retryCount < maxRetryCount) {
                    retryCount++
                    val delayMillis = calculateRetryDelay(retryCount)
                    // This blocks the calling thread. With a base of 500 ms, the waits are 500,
                    // 1000 and 1500 ms.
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
        return baseRetryDelayMillis * retryCount
    }

    private fun isRetryableException(exception: Exception): Boolean {
        return exception is SocketTimeoutException
                || exception is UnknownHostException
    }
}

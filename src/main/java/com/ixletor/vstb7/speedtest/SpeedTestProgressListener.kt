/*
 * Callbacks for the listener-based speed test; only onProgress has an empty default body, so
 * implementers may skip progress updates.
 */
package com.ixletor.vstb7.speedtest

import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.speedtest.model.SpeedTestResult

interface SpeedTestProgressListener {
    fun onProgress(instantaneousMbps: Double, elapsedMs: Long) {}
    fun onComplete(result: SpeedTestResult)
    fun onError(error: Error)
}

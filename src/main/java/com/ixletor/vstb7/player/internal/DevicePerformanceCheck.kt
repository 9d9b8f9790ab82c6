/*
 * Suspends while device capabilities are fetched, then discards the result.
 */
package com.ixletor.vstb7.player.internal

import com.ixletor.vstb7.performance.DevicePerformanceClassifier

internal suspend fun checkDevicePerformance() {
    DevicePerformanceClassifier.getDeviceCapabilities()
}

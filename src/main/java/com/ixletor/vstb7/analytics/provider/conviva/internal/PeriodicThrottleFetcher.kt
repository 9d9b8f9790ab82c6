/*
 * Runs as a WorkManager job that fetches throttler details with the stored Conviva configuration
 * only when shouldDoWork is set, then sets the flag so later runs fetch, and always reports
 * success.
 */
package com.ixletor.vstb7.analytics.provider.conviva.internal

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

class PeriodicThrottleFetcher(
    context: Context,
    workerParams: WorkerParameters
) : Worker(context, workerParams) {

    override fun doWork(): Result {
        if (shouldDoWork) {
            ConvivaSessionManager.fetchThrottlerDetails(ConvivaSessionManager.analyticsThrottlerConfiguration)
        }
        shouldDoWork = true
        return Result.success()
    }
}

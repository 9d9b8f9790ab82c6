package com.ixletor.vstb7.analytics.session

import com.ixletor.vstb7.error.Error

/**
 * Interface for reporting analytics framework connection states.
 */
interface AnalyticsConnectionStateListener {
    /**
     * Reports that the analytics framework connection was successfully established.
     */
    fun onSuccess()
    /**
     * Reports a failure of the analytics framework connection.
     *
     * @param error The [Error] object associated with the failure.
     */
    fun onFailure(error: Error)
}

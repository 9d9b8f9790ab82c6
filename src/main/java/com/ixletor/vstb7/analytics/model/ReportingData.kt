package com.ixletor.vstb7.analytics.model

/**
 * Data reported to analytics.
 */
interface ReportingData {
    /**
     * The key/value map the data is sent in.
     */
    val data: Map<String, Any?>
}

/*
 * Severity levels whose string DownloadError reports under its error_severity key.
 */
package com.ixletor.vstb7.analytics.model

enum class ErrorSeverity(val severity : String) {
    CRITICAL("CRITICAL"),
    WARNING("WARNING"),
    INFO("INFO")
}

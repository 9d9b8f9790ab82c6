/*
 * Download lifecycle stages reported to analytics; each constant holds the lowercase event string
 * sent for it, from request through pause and resume to completion, deletion or error.
 */
package com.ixletor.vstb7.analytics.model

enum class DownloadEvent(val event: String) {
    DOWNLOAD_REQUEST("download_request"),
    DOWNLOAD_START("download_start"),
    DOWNLOAD_PREPARED("download_prepared"),
    DOWNLOAD_STARTED("download_started"),
    DOWNLOAD_INPROGRESS("download_inprogress"),
    DOWNLOAD_PAUSED("download_paused"),
    DOWNLOAD_RESUMED("download_resumed"),
    DOWNLOAD_STOPPED("download_stopped"),
    DOWNLOAD_COMPLETED("download_completed"),
    DOWNLOAD_DELETED("download_deleted"),
    DOWNLOAD_ERROR("download_error")
}

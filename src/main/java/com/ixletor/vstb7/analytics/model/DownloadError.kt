/*
 * Assembles a flat key-value map describing a download failure for analytics: code and message are
 * always written, description, internal error text and severity only when non-null, and the data
 * maps of any given container, user journey and location are merged in.
 */
package com.ixletor.vstb7.analytics.model

import com.ixletor.vstb7.error.Error

data class DownloadError(val content: Content,
                         val playbackSource: PlaybackSource? = null,
                         val container: ApplicationContainer? = null,
                         val userJourney: UserJourney? = null,
                         val location: Location? = null,
                         val code: String,
                         val message: String,
                         val description: String? = null,
                         val internalError: Error? = null,
                         val errorSeverity: ErrorSeverity? = null) : ReportingData{
    /**
     * Declared in the body, so it stays out of the data class equals and hashCode; init fills it
     * once.
     */
    override val data = mutableMapOf<String, Any>()

    init {
        data[DOWNLOAD_ERROR_CODE] = code
        data[DOWNLOAD_ERROR_MESSAGE] = message

        description?.let {
            data[DOWNLOAD_ERROR_DESCRIPTION] = description
        }

        internalError?.let {
            data[DOWNLOAD_ERROR_INTERNAL] = internalError.toString()
        }

        // Later writes overwrite earlier ones, so a key shared with a merged map takes the later
        // value, and severity, set last, wins.
        container?.let {
            data.putAll(container.data)
        }

        userJourney?.let {
            data.putAll(userJourney.data)
        }

        location?.let {
            data.putAll(location.data)
        }

        errorSeverity?.let {
            data[DOWNLOAD_ERROR_SEVERITY] = it.severity
        }
    }

    companion object DownloadErrorDataKey {
        const val DOWNLOAD_ERROR_CODE = "error"
        const val DOWNLOAD_ERROR_MESSAGE = "error_message"
        const val DOWNLOAD_ERROR_DESCRIPTION = "error_description"
        const val DOWNLOAD_ERROR_INTERNAL = "error_internal"
        const val DOWNLOAD_ERROR_SEVERITY = "error_severity"
    }
}

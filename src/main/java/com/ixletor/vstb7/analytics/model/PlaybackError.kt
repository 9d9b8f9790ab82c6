/*
 * Describes a playback failure and flattens it into a single data map for analytics reporting. The
 * init block writes the error's own fields first, then merges the data maps of the container, user
 * journey and location, then adds type and severity, so on any key clash a later step overwrites
 * an earlier one.
 */
package com.ixletor.vstb7.analytics.model

import com.ixletor.vstb7.error.Error

data class PlaybackError(
                         val content: Content? = null,
                         val playbackSource: PlaybackSource? = null,
                         val container: ApplicationContainer? = null,
                         val userJourney: UserJourney? = null,
                         val location: Location? = null,
                         val code: String,
                         val message: String,
                         val description: String? = null,
                         val internalError: Error? = null,val errorType: String? = null, val errorCodeInternal: String? = null,
                         val errorSeverity: ErrorSeverity? = null): ReportingData {

    override val data: MutableMap<String, Any> = mutableMapOf()

    init {
        data[PLAYER_ERROR_CODE] = code
        data[PLAYER_ERROR_MESSAGE] = message
        description?.let {
            data[PLAYER_ERROR_DESCRIPTION] = it
        }
        // The internal error is reported as its toString() text.
        internalError?.let {
            data[PLAYER_ERROR_INTERNAL] = it.toString()
        }
        // putAll replaces existing entries, so a key in these maps equal to PLAYER_ERROR_CODE
        // would overwrite the code stored above.
        container?.let {
            data.putAll(it.data)
        }
        userJourney?.let {
            data.putAll(it.data)
        }
        location?.let {
            data.putAll(it.data)
        }
        errorType?.let {
            data[PLAYER_ERROR_TYPE] = errorType
        }
        errorSeverity?.let {
            data[PLAYER_ERROR_SEVERITY] = errorSeverity.severity
        }
    }


    companion object PlaybackErrorDataKey {
        const val PLAYER_ERROR_CODE = "error"
        const val PLAYER_ERROR_MESSAGE = "error_message"
        const val PLAYER_ERROR_DESCRIPTION = "error_description"
        const val PLAYER_ERROR_INTERNAL = "error_internal"
        const val ERROR_CODE = "error_code"
        const val PLAYER_ERROR_TYPE = "error_type"
        const val PLAYER_ERROR_SEVERITY = "error_severity"

    }


}

/*
 * Converts an application error into analytics fields. Code and message always go into the map,
 * while description, internal error and severity appear only when they are supplied as non-null.
 */
package com.ixletor.vstb7.analytics.model

import com.ixletor.vstb7.error.Error

/**
 * Application Error Model
 */
data class ApplicationError(
    val code: String,
    val message: String,
    val description: String? = null,
    val internalError: Error? = null,
    val errorSeverity: ErrorSeverity? = null
): ReportingData {

    override val data: MutableMap<String, Any> = mutableMapOf()
    init {
        data[APP_ERROR_CODE] = code
        data[APP_ERROR_MESSAGE] = message
        if(description != null) data[APP_ERROR_DESCRIPTION] = description
        // The internal error is stored as its toString() text rather than as the object, so the
        // map holds only a string form of it.
        if(internalError != null) data[APP_ERROR_INTERNAL] = internalError.toString()
        // Stores the severity property of the given ErrorSeverity rather than the ErrorSeverity
        // object itself.
        if(errorSeverity != null) data[APP_ERROR_SEVERITY] = errorSeverity.severity
    }

    /**
     * Constants
     */
    companion object ApplicationErrorDataKey {
        const val APP_ERROR_CODE = "error" //Required
        const val APP_ERROR_MESSAGE = "error_message" //Required
        const val APP_ERROR_DESCRIPTION = "error_description" //Optional
        const val APP_ERROR_INTERNAL = "error_internal" //Optional
        const val APP_ERROR_SEVERITY = "error_severity" //Optional
    }

}

package com.ixletor.vstb7.analytics.model

import com.ixletor.vstb7.error.Error

/**
 * User error entity
 *
 */
data class UserError(
    /**
     * User error code
     */
    val code: String,

    /**
     * User error message
     */
    val message: String,

    /**
     * User error description
     */
    val description: String? = null,

    /**
     * Internal error
     */
    val internalError: Error? = null,

    /**
     * User error severity
     */
    val errorSeverity: ErrorSeverity? = null
) : ReportingData {

    /**
     * Keys of the data map. error and error_message are always present; the other three only when
     * their values are non-null.
     */
    companion object UserErrorDataKey {
        const val USER_ACTION_ERROR_CODE = "error"
        const val USER_ACTION_ERROR_MESSAGE = "error_message"
        const val USER_ACTION_ERROR_DESCRIPTION = "error_description"
        const val USER_ACTION_ERROR_INTERNAL = "error_internal"
        const val USER_ACTION_ERROR_SEVERITY = "error_severity"
    }

    /**
     * Reporting data map
     */
    override val data: MutableMap<String, Any> = linkedMapOf()

    /**
     * Entries are inserted in this order, which the linked map keeps when iterated.
     */
    init {
        //Update data map with values in above property
        data[UserErrorDataKey.USER_ACTION_ERROR_CODE] = code
        data[UserErrorDataKey.USER_ACTION_ERROR_MESSAGE] = message
        description?.also { data[UserErrorDataKey.USER_ACTION_ERROR_DESCRIPTION] = it }
        // The internal error is stored as its toString() text rather than as the object.
        internalError?.also { data[UserErrorDataKey.USER_ACTION_ERROR_INTERNAL] = it.toString() }
        errorSeverity?.also { data[UserErrorDataKey.USER_ACTION_ERROR_SEVERITY] = it.severity }
    }
}

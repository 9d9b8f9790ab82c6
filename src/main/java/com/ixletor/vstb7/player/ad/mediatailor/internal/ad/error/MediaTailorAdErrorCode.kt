/*
 * Gives each MediaTailor ad failure a numeric code and, under the same name with _ERROR_MSG, its
 * message: two for the session API and its parsing, two for the tracking API and its parsing, and
 * one for session data that lacks the tracking API.
 */
package com.ixletor.vstb7.player.ad.mediatailor.internal.ad.error

object MediaTailorAdErrorCode {
    const val MEDIA_TAILOR_SESSION_API_FAILURE = 0x1101
    const val MEDIA_TAILOR_SESSION_API_FAILURE_ERROR_MSG =
        "Unable to return session data response from the network request"

    const val MEDIA_TAILOR_SESSION_DATA_PARSING_FAILURE = 0x1102
    const val MEDIA_TAILOR_SESSION_DATA_PARSING_FAILURE_ERROR_MSG = "Session data parsing failed"

    const val MEDIA_TAILOR_TRACKING_API_FAILURE = 0x1103
    const val MEDIA_TAILOR_TRACKING_API_FAILURE_ERROR_MSG = "Unable to return tracking data response from the network request"

    const val MEDIA_TAILOR_TRACKING_DATA_PARSING_FAILURE = 0x1104
    const val MEDIA_TAILOR_TRACKING_DATA_PARSING_FAILURE_ERROR_MSG = "Tracking data parsing failed"

    const val MEDIA_TAILOR_TRACKING_API_MISSING = 0x1106
    const val MEDIA_TAILOR_TRACKING_API_MISSING_ERROR_MSG = "Tracking API missing in session data"
}

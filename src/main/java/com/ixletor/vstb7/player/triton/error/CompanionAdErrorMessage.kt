/*
 * Holds the message texts for companion ad errors; the texts that end in a colon or a space are
 * prefixes, and callers append a detail to them, as CompanionAdEventProcessor does with the error
 * reporting URI and with the redirect limit.
 */
package com.ixletor.vstb7.player.triton.error

/**
 * Holds all the error messages handled by the Triton Companion Ad SDK.
 *
 */
object CompanionAdErrorMessage {

    internal const val COMPANION_AD_VIEW_SIZE_NOT_SET_MSG =
        "setCompanionAdViewSize(int, int) must be called before loading an ad."

    internal const val COMPANION_AD_WRONG_SIZE_MSG =
        "The loaded companion ad doesn't have the right size:"

    internal const val NO_COMPANION_ADS_MSG =
        "The loaded ad metadata doesn't have any companion ads."

    internal const val COMPANION_AD_LOAD_AFTER_RELEASE_MSG =
        "Trying to load a companion ad after release() is called."

    /**
     * The error reporting URI from the VAST document is appended directly after the trailing
     * space.
     */
    internal const val AD_DELIVERY_FAILURE_MSG = "The Ad Server does not or cannot return an Ad: "

    /**
     * The embedded line break splits the text in two, and the redirect limit is appended after the
     * final space.
     */
    internal const val SECONDARY_VAST_REDIRECT_REQUESTS_LIMIT_REACHED_MSG =
                "The number of redirect requests for the secondary VAST\n document has been reached and no valid document has been found. The number of attempts: "

    internal const val HOST_LOOKUP_FAILURE_MSG =
        "Server or proxy hostname lookup failed in Web View Client."

    internal const val HOST_CONNECTION_TIMEOUT_MSG =
        "Server connection timed out for Web View Client call."

    internal const val UNKNOWN_FAILURE_MSG = "Unknown failure has occurred."
}

package com.ixletor.vstb7.player.triton.error

/**
 * Holds all the error codes thrown by the Triton SDK.
 *
 */
object ErrorCodes {

    /**
     * The error code when the HTTP server-sent event client fails to establish a connection or terminates the
     * existing one with an error.
     */
    internal const val SERVER_SENT_EVENT_SOURCE_FAILURE = 2817

    /**
     * The error code for VAST document failures, e.g. when the VAST document contains an
     * &lt;Error&gt; element which provides the ad error reporting URL.
     */
    internal const val AD_VAST_DOCUMENT_FAILURE  =  2818

    /**
     * The error code used to signal any failures in displaying the Companion Ad Banner.
     */
    const val COMPANION_AD_BANNER_FAILURE = 2819
}

package com.ixletor.vstb7.player.ad.brightcove.internal.vmap.error

/**
 * Error codes for VMAP download and parsing, each paired with a matching *_ERROR_MSG text.
 */
object VMAPAdErrorCode {

    /**
     * Error code for a VMAP document that could not be retrieved.
     * */
    internal const val VMAP_DOCUMENT_RETRIEVAL_FAILURE: Int = 0xD01 //3329

    /**
     * Message text paired with VMAP_DOCUMENT_RETRIEVAL_FAILURE.
     */
    internal const val VMAP_DOCUMENT_RETRIEVAL_FAILURE_ERROR_MSG: String =
        "Unable to return VMAP response from the network request"

    /**
     * Error code for a VMAP document that could not be parsed.
     * */
    internal const val VMAP_DOCUMENT_PARSING_FAILURE: Int = 0xD02 //3330

    internal const val VMAP_DOCUMENT_PARSING_FAILURE_ERROR_MSG: String =
        "VMAP docuement parsing failed"
}

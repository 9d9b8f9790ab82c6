package com.ixletor.vstb7.streamconcurrency.error

/**
 * An enumeration of errors associated with [com.ixletor.vstb7.streamconcurrency.StreamConcurrencyService]
 */
enum class StreamConcurrencyError {

    /**
     * Unknown error
     */
    UNKNOWN_ERROR,

    /**
     * The queried item was not found
     */
    ITEM_NOT_FOUND,

    /**
     * The max limit of stream allowed has been reached
     */
    MAX_LIMIT_REACHED
}

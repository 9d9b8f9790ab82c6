package com.ixletor.vstb7.analytics.provider.conviva.model

/**
 * This list is defined to be used to set Conviva log levels
 *
 */
enum class ConvivaLogLevel {
    /**
     * Declared from DEBUG up to ERROR, with NONE after every severity.
     */
    DEBUG,
    INFO,
    WARNING,
    ERROR,
    NONE
}

/*
 * Log levels that HttpClient.Builder.setLogLevel accepts, from NONE through BODY.
 */
package com.ixletor.vstb7.http

enum class HttpLogLevel {
    NONE,
    BASIC,
    HEADERS,
    BODY
}

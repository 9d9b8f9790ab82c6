/*
 * Shared constants for HTTP calls: a timeout in seconds, an Accept header requesting JSON, two
 * tracking flag values and a default manufacturer.
 */
package com.ixletor.vstb7.platform.model

// Constants for Amazon Publisher Services
const val DEFAULT_TIMEOUT_SECONDS = 15L
const val HTTP_REQUEST_HEADER_ACCEPT = "Accept"
const val HTTP_REQUEST_HEADER_ACCEPT_RESPONSE_MIME_TYPE = "application/json"
const val EMPTY_TEXT = ""
const val TRACKING_UNRESTRICTED = 0
const val DO_NOT_TRACK = 1
const val DEFAULT_DEVICE_MANUFACTURER = "Amazon"

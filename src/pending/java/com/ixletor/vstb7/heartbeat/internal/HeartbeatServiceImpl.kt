package com.ixletor.vstb7.heartbeat.internal

/**
 * This is the HTTP header name that carries the heartbeat token.
 */
private const val HEARTBEAT_TOKEN_HEADER_KEY = "X-Heartbeat"

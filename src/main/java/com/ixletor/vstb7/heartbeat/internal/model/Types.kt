/*
 * String constants that label an event as either overflow or regular.
 */
package com.ixletor.vstb7.heartbeat.internal.model

const val OVERFLOW_EVENT = "overflow"

const val REGULAR_EVENT = "regular"

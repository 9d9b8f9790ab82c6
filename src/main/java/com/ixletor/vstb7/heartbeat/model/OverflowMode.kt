package com.ixletor.vstb7.heartbeat.model

/**
 * A list of possible overflow modes.
 */
public enum class OverflowMode {

    PRE_EVENT,

    EVENT,

    POST_EVENT
}

package com.ixletor.vstb7.shorts.model

/**
 * Actions passed to the entitlement and recommendation callbacks.
 */
enum class Action {
    /** Explore plans */
    EXPLORE_PLANS,

    /** Explore more */
    EXPLORE_MORE
}

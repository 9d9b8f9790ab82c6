package com.ixletor.vstb7.analytics.model

/**
 * Subscription states, each with the lower-case string reported for it.
 */
enum class SubscriptionStatus(val status: String) {
    ACTIVE("active"),
    FREE("free"),
    GRACE("grace"),
    CANCELLED("cancelled"),
    EXPIRED("expired")
}

package com.ixletor.vstb7.analytics.model

/**
 * A subscription; only subscriptionId is required, and the other fields default to null.
 */
data class Subscription(
    val subscriptionId: String,
    val subscriptionStatus: SubscriptionStatus? = null,
    val subscriptionPlan: String? = null,
    val subscriptionPlanID: String? = null,
)

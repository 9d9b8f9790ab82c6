/*
 * Keeps an analytics reporting map in step with a user's properties. Each observable setter copies
 * a non-null new value into data under one of the companion's keys, and assigning null leaves any
 * earlier entry in place. The init block seeds the map at construction, and later assignments
 * overwrite single keys. As a data class, equality and hashCode look only at type.
 */
package com.ixletor.vstb7.analytics.model

import kotlin.properties.Delegates

/**
 * User entity
 *
 */
data class User(
    /**
     * User type
     */
    var type: UserType
) : ReportingData {

    /**
     * Keys under which values are stored in data.
     */
    companion object UserDataKey {
        const val USER_ID = "user_id"
        const val USER_SUBSCRIPTION_ID = "user_subscription_id"
        const val USER_SUBSCRIPTION_STATUS = "user_subscription_status"
        const val SUBSCRIPTION_PLAN = "subscription_plan"
        const val SUBSCRIPTION_PLAN_ID = "subscription_plan_id"
        const val USER_TYPE = "user_type"
        const val PROFILE_ID = "profile_id"
        const val PROFILE_TYPE = "profile_type"
        const val ACCOUNT_ID = "account_id"
        const val BASE_SUBSCRIPTION = "base_subscription"
        const val SILENT_LOGIN = "silent_login"
    }

    /**
     * Reporting data map
     */
    override val data: MutableMap<String, Any> = linkedMapOf()

    /**
     * User id
     */
    var id: String? by Delegates.observable(null) { _, _, newValue ->
        newValue?.let {
            // Only non-null values are written, so setting id back to null keeps the previous
            // user_id entry.
            data[UserDataKey.USER_ID] = newValue
        }
    }

    /**
     * User subscription entity
     */
    var subscription: Subscription? by Delegates.observable(null) { _, _, newValue ->
        newValue?.also { subscription ->
            data[UserDataKey.USER_SUBSCRIPTION_ID] = subscription.subscriptionId
            // A null status, plan or plan ID leaves its key untouched, so a value from an earlier
            // subscription can remain. For example, a first subscription with plan "x" followed by
            // one with a null plan still reports subscription_plan "x".
            subscription.subscriptionStatus?.also { status ->
                data[UserDataKey.USER_SUBSCRIPTION_STATUS] = status.status
            }
            subscription.subscriptionPlan?.also { plan ->
                data[UserDataKey.SUBSCRIPTION_PLAN] = plan
            }
            subscription.subscriptionPlanID?.also { id ->
                data[UserDataKey.SUBSCRIPTION_PLAN_ID] = id
            }
        }
    }

    /**
     * Profile id
     */
    var profileID: String? by Delegates.observable(null) { _, _, newValue ->
        newValue?.also { profileID ->
            data[UserDataKey.PROFILE_ID] = profileID
        }
    }

    /**
     * Profile type
     */
    var profileType: String? by Delegates.observable(null) { _, _, newValue ->
        newValue?.also { profileType ->
            data[UserDataKey.PROFILE_TYPE] = profileType
        }
    }

    /**
     * Base subscription
     */
    var baseSubscription: String? by Delegates.observable(null) { _, _, newValue ->
        newValue?.also { baseSubscription ->
            data[UserDataKey.BASE_SUBSCRIPTION] = baseSubscription
        }
    }

    /**
     * Account ID
     */
    var accountID: String? by Delegates.observable(null) { _, _, newValue ->
        newValue?.also { accountID ->
            data[UserDataKey.ACCOUNT_ID] = accountID
        }
    }

    /**
     * Silent login value
     */
    var silentLogin: Boolean by Delegates.observable(false) { _, _, newValue ->
        data[UserDataKey.SILENT_LOGIN] = newValue
    }

    /**
     * Runs after the delegated properties are initialized, which happens in declaration order. At
     * this point every nullable property is still null and silentLogin is false, so only user_type
     * and silent_login are written here.
     */
    init {
        //Update data map with values in above property
        id?.also { data[UserDataKey.USER_ID] = it }
        // user_type is written only here, so reassigning type later does not change data.
        data[UserDataKey.USER_TYPE] = type.type
        profileID?.also { data[UserDataKey.PROFILE_ID] = it }
        profileType?.also { data[UserDataKey.PROFILE_TYPE] = it }
        subscription?.also { subscription ->
            data[UserDataKey.USER_SUBSCRIPTION_ID] = subscription.subscriptionId
            subscription.subscriptionStatus?.also { data[UserDataKey.USER_SUBSCRIPTION_STATUS] = it.status }
            subscription.subscriptionPlan?.also { data[UserDataKey.SUBSCRIPTION_PLAN] = it }
            subscription.subscriptionPlanID?.also { data[UserDataKey.SUBSCRIPTION_PLAN_ID] = it }
        }
        baseSubscription?.also { data[UserDataKey.BASE_SUBSCRIPTION] = it }
        accountID?.also { data[UserDataKey.ACCOUNT_ID] = it }
        // silent_login is always present. Unlike the other observers, its observer writes on every
        // assignment, since the value is never null.
        data[UserDataKey.SILENT_LOGIN] = silentLogin
    }
}

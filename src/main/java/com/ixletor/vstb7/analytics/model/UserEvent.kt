package com.ixletor.vstb7.analytics.model

/**
 * User event
 *
 */
enum class UserEvent(val event: String) {

    /**
     * When a user signs up
     */
    SIGN_UP("sign_up"),

    /**
     * When the user logs in
     */
    LOGIN("login"),

    /**
     * When the user logs out
     */
    LOGOUT("logout"),

    /**
     * When the user creates a new profile
     */
    CREATE_PROFILE("create_profile"),

    /**
     * When the user updates an existing profile
     */
    UPDATE_PROFILE("update_profile"),

    /**
     * When the user starts a subscription
     */
    START_SUBSCRIPTION("subscription_initiated"),

    /**
     * When the user purchases a subscription
     */
    PURCHASE_SUBSCRIPTION("purchase_subscription"),

    /**
     * When the user changes a subscription
     */
    CHANGE_SUBSCRIPTION("change_subscription"),

    /**
     * When the user completes a payment
     */
    COMPLETE_PAYMENT("payment_initiated"),

    /**
     * When an error related to a user action is triggered
     */
    USER_ACTION_ERROR("user_error"),

    /**
     * When the user deletes an existing profile
     */
    DELETE_PROFILE("delete_profile"),

    /**
     * When the user cancel a purchase subscription
     */
    PURCHASE_SUBSCRIPTION_CANCEL("purchase_subscription_cancel"),

    /**
     * When the user fails a purchase subscription
     */
    PURCHASE_SUBSCRIPTION_FAILURE("purchase_subscription_failure"),

    /**
     * When the user sends a forgot password
     */
    FORGOT_PASSWORD("forgot_password");
}

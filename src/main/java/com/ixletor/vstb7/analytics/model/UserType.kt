package com.ixletor.vstb7.analytics.model

/**
 * enum class [UserType] defines the UserType for analytics
 */
enum class UserType(val type: String) {

    /**
     * The reported value is the type string, not the enum name. FREE_TRAIL's value contains a
     * space.
     */
    ANONYMOUS("anonymous"),
    REGISTERED("registered"),
    SUBSCRIBED("subscribed"),
    FREE_TRAIL("free trail"),
}

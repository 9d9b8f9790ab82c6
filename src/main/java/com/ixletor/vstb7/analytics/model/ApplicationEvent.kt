package com.ixletor.vstb7.analytics.model

/**
 * Application Event Model
 */
enum class ApplicationEvent constructor(val event: String) {
    /**
     * Each entry carries its own lowercase string in event, separate from the enum name.
     */
    APP_START("app_start"), //Event
    APP_END("app_end"), //Event
    APP_ERROR("app_error"), //Event
    APP_FOREGROUND("app_foreground"), //Event
    APP_BACKGROUND("app_background") //Event
}

/*
 * Builds a flat map of analytics fields from the application's name, version and build, plus any
 * optional product, display language, property and station values, and exposes it through the
 * ReportingData data property.
 */
package com.ixletor.vstb7.analytics.model

/**
 * Application Data Model
 */
data class Application(
    val name: String,
    val version: String,
    val buildVersion: String,
    val product: String? = null,
    val displayLanguage: String? = null,
    val property: String? = null,
    val station: String? = null
): ReportingData {

    /**
     * Filled once in init from the constructor values. Because it is mutable, entries added or
     * changed later are not reflected in the class's val properties.
     */
    override val data: MutableMap<String, Any> = mutableMapOf()
    init {
        data[APP_NAME] = name
        data[APP_VERSION] = version
        data[APP_BUILD_VERSION] = buildVersion
        // Null optional values are skipped, so an absent field has no key rather than a null
        // entry. For example, giving only name, version and build yields a three-entry map.
        if(product != null) data[APP_PRODUCT] = product
        if(displayLanguage != null) data[DISPLAY_LANGUAGE] = displayLanguage
        if(property != null) data[PROPERTY] = property
        if(station != null) data[STATION] = station
    }

    /**
     * Constants
     */
    companion object ApplicationDataKey {
        //Sdk
        const val QP_SDK_VERSION = "qp_sdk_version"

        //App
        const val APP_NAME = "app_name" //required
        const val APP_VERSION = "app_version" //required
        const val APP_BUILD_VERSION = "app_build"
        const val DISPLAY_LANGUAGE = "display_language"
        const val APP_PRODUCT = "product"
        const val APP_PLAYER_NAME = "player_name"
        const val PROPERTY = "property"
        const val STATION = "station"
    }

}

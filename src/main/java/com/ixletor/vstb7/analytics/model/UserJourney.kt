/*
 * UserJourney collects optional analytics parameters describing where a user is in the app. At
 * construction, each non-null parameter is copied into the `data` map under a fixed snake_case key
 * from the companion object. Null parameters are omitted from the map rather than stored as nulls.
 * Because `copy()` calls the primary constructor, a copied instance rebuilds its own map from its
 * parameters.
 */
package com.ixletor.vstb7.analytics.model

/**
 * Class [UserJourney] is the wrapper class for all the User Journey parameters
 */
data class UserJourney(
    val pageID: String? = null,
    val storefrontID: String? = null,
    val storefrontName: String? = null,
    val tabID: String? = null,
    val tabName: String? = null,
    val containerID: String? = null,
    val containerName: String? = null,
    val collectionID: String? = null,
    val collectionName: String? = null,
    val verticalPosition: Int? = null,
    val horizontalPosition: Int? = null,
    val currentScreen: String? = null,
    val searchItemPosition: Int? = null,
    val prefDownloadOnWifiOnly: Boolean? = null, // user download preference
    val priceCode: String? = null
) : ReportingData {
    /**
     * Declared in the class body, so it is left out of equals, hashCode, toString and copy. It
     * must stay above the init block, because initializers run in textual order and init would
     * otherwise write to a map that is not yet assigned.
     */
    override val data: MutableMap<String, Any> = mutableMapOf()

    /**
     * Map keys written by init, one per constructor parameter.
     */
    companion object {
        const val PAGE_ID = "page_id"
        const val STOREFRONT_ID = "storefront_id"
        const val STOREFRONT_NAME = "storefront_name"
        const val TAB_ID = "tab_id"
        const val TAB_NAME = "tab_name"
        const val CONTAINER_ID = "container_id"
        const val CONTAINER_NAME = "container_name"
        const val COLLECTION_ID = "collection_id"
        const val COLLECTION_NAME = "collection_name"
        const val HORIZONTAL_POSITION = "horizontal_position"
        const val CURRENT_SCREEN = "current_screen"
        const val SEARCH_ITEM_POSITION = "search_item_position"
        const val PREF_DOWNLOAD_ON_WIFI_ONLY = "pref_download_on_wifi_only"
        const val PRICE_CODE = "price_code"
        const val VERTICAL_POSITION = "vertical_position"
    }

    /**
     * Example: UserJourney(pageID = "home", verticalPosition = 2) yields a map containing only
     * page_id to "home" and vertical_position to 2.
     */
    init {
        if (pageID != null) {
            data[PAGE_ID] = pageID
        }

        if (storefrontID != null) {
            data[STOREFRONT_ID] = storefrontID
        }

        if (storefrontName != null) {
            data[STOREFRONT_NAME] = storefrontName
        }

        if (tabID != null) {
            data[TAB_ID] = tabID
        }

        if (tabName != null) {
            data[TAB_NAME] = tabName
        }

        if (containerID != null) {
            data[CONTAINER_ID] = containerID
        }

        if (containerName != null) {
            data[CONTAINER_NAME] = containerName
        }

        if (collectionID != null) {
            data[COLLECTION_ID] = collectionID
        }

        if (collectionName != null) {
            data[COLLECTION_NAME] = collectionName
        }

        // Positions keep their Int type in the map, so readers must not expect strings here.
        if (verticalPosition != null) {
            data[VERTICAL_POSITION] = verticalPosition
        }

        if (horizontalPosition != null) {
            data[HORIZONTAL_POSITION] = horizontalPosition
        }

        if (currentScreen != null) {
            data[CURRENT_SCREEN] = currentScreen
        }

        searchItemPosition?.let {
            data[SEARCH_ITEM_POSITION] = it
        }

        // Stored as a Boolean, so both true and false produce an entry; only null is omitted.
        prefDownloadOnWifiOnly?.let {
            data[PREF_DOWNLOAD_ON_WIFI_ONLY] = it
        }

        priceCode?.let {
            data[PRICE_CODE] = it
        }
    }
}

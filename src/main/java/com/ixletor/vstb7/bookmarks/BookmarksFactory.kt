package com.ixletor.vstb7.bookmarks

import com.ixletor.vstb7.bookmarks.internal.BookmarksManagerImpl
import com.ixletor.vstb7.bookmarks.internal.BookmarksServiceImpl
import com.ixletor.vstb7.bookmarks.internal.bookmarkHttpClient
import com.ixletor.vstb7.http.HttpClient
import com.ixletor.vstb7.platform.PlatformAuthorizer
import com.ixletor.vstb7.player.ComposablePlayer

class BookmarksFactory {

    /**
     * The manager overloads differ only in how the manager gets its service. One passes a ready
     * BookmarksService as customBookmarkService. The others pass only the authorizer, by name, so
     * BookmarksManagerImpl uses its own default for the argument left out. No overload here takes
     * an endpoint URL for a manager, so any URL it uses must come from
     * BookmarksConfiguration.bookmarksEndPointURL. A Kotlin caller passing three arguments reaches
     * the overload without httpClient, because Kotlin prefers a candidate that needs no default
     * values.
     */
    companion object {
        /**
         * Creates a [BookmarksService] which can get, put, and delete items from the Bookmarks Service.
         *
         * The few public functions here will call the Bookmarks Service.
         *
         * @param bookmarksEndPointURL [String] representing the endpoint for the bookmarks service.
         * @param platformAuthorizer [PlatformAuthorizer] an authorizer to get bookmarks that have been previously created with the same auth info.
         */

        @JvmStatic
        fun createBookmarksService(
            bookmarksEndPointURL: String, platformAuthorizer: PlatformAuthorizer,
        ): BookmarksService = BookmarksServiceImpl(bookmarksEndPointURL, platformAuthorizer)

        /**
         * Creates a [BookmarksService] which can get, put, and delete items from the Bookmarks Service.
         *
         * The few public functions here will call the Bookmarks Service.
         *
         * @param bookmarksEndPointURL [String] representing the endpoint for the bookmarks service.
         * @param platformAuthorizer [PlatformAuthorizer] an authorizer to get bookmarks that have been previously created with the same auth info.
         * @param httpClient [HttpClient] not passed on to the created service (uses the default if unspecified)
         */

        @Deprecated("httpClient is not passed on; use the overload without it")
        @JvmStatic
        @Suppress("UnusedParameter")
        fun createBookmarksService(
            bookmarksEndPointURL: String,
            platformAuthorizer: PlatformAuthorizer,
            httpClient: HttpClient = bookmarkHttpClient,
        ): BookmarksService = BookmarksServiceImpl(bookmarksEndPointURL, platformAuthorizer)

        /**
         * Creates the BookmarksManager.
         * @param player [ComposablePlayer]
         * @param bookmarksConfiguration [BookmarksConfiguration]
         * @param customBookmarkService [BookmarksService] a custom bookmark service to use instead of the default one
         */
        @JvmStatic
        fun createBookmarksManager(
            player: ComposablePlayer,
            bookmarksConfiguration: BookmarksManager.BookmarksConfiguration,
            customBookmarkService: BookmarksService,
        ): BookmarksManager = BookmarksManagerImpl(player, bookmarksConfiguration, customBookmarkService = customBookmarkService)

        /**
         * Creates the BookmarksManager using a [PlatformAuthorizer].
         *
         * @param player [ComposablePlayer]
         * @param platformAuthorizer [PlatformAuthorizer] an authorizer to get bookmarks that have been previously created with the same auth info.
         * @param bookmarksConfiguration [BookmarksConfiguration]
         */

        @JvmStatic
        fun createBookmarksManager(
            player: ComposablePlayer,
            platformAuthorizer: PlatformAuthorizer,
            bookmarksConfiguration: BookmarksManager.BookmarksConfiguration,
        ): BookmarksManager = BookmarksManagerImpl(player, bookmarksConfiguration, platformAuthorizer = platformAuthorizer)

        /**
         * Creates the BookmarksManager using a [PlatformAuthorizer].
         *
         * @param player [ComposablePlayer]
         * @param platformAuthorizer [PlatformAuthorizer] an authorizer to get bookmarks that have been previously created with the same auth info.
         * @param bookmarksConfiguration [BookmarksConfiguration]
         * @param httpClient [HttpClient] not passed on to the created manager (uses the default if unspecified)
         */

        @Deprecated("httpClient is not passed on; use the overload without it")
        @JvmStatic
        @Suppress("UnusedParameter")
        fun createBookmarksManager(
            player: ComposablePlayer,
            platformAuthorizer: PlatformAuthorizer,
            bookmarksConfiguration: BookmarksManager.BookmarksConfiguration,
            httpClient: HttpClient = bookmarkHttpClient,
        ): BookmarksManager = BookmarksManagerImpl(player, bookmarksConfiguration, platformAuthorizer = platformAuthorizer)
    }
}

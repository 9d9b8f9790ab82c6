package com.ixletor.vstb7.favourites

import com.ixletor.vstb7.favourites.internal.FavouritesServiceImpl
import com.ixletor.vstb7.platform.PlatformAuthorizer

/**
 * Class used for creating an instance of [FavouritesService]
 */
class FavouritesServiceFactory {

    companion object {

        /**
         * Creates an instance of [FavouritesService]
         * @param favouritesEndPointURL The favourites endpoint that will serve as the base url for favourites activities.
         * @param platformAuthorizer The platform authorizer.
         */
        @JvmStatic
        fun createFavouritesService(favouritesEndPointURL: String, platformAuthorizer: PlatformAuthorizer): FavouritesService =
            FavouritesServiceImpl(favouritesEndPointURL, platformAuthorizer)
    }
}

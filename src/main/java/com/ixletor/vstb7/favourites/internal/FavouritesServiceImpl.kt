/*
 * Implements FavouritesService by turning each call into one authorized HTTP request against the
 * endpoint URL given at construction, sent through the shared favouritesHttpClient. Every method
 * follows the same path: describe the request in a builder block, suspend on awaitPlatformResult,
 * then map the platform result into Result using the resolve function that matches the response
 * shape (multi, single or no data).
 */
package com.ixletor.vstb7.favourites.internal

import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.favourites.FavouritesService
import com.ixletor.vstb7.favourites.internal.model.FavouritesRequest
import com.ixletor.vstb7.favourites.internal.model.SortByType
import com.ixletor.vstb7.favourites.internal.model.SortOrderType
import com.ixletor.vstb7.favourites.model.FavouritesCount
import com.ixletor.vstb7.favourites.model.FavouritesRecord
import com.ixletor.vstb7.platform.PlatformAuthorizer
import com.ixletor.vstb7.platform.awaitPlatformResult
import com.ixletor.vstb7.platform.multiDataAuhtorizedCallWith
import com.ixletor.vstb7.platform.noDataAuhtorizedCallWith
import com.ixletor.vstb7.platform.resolveServiceMultiDataResult
import com.ixletor.vstb7.platform.resolveServiceNoDataResult
import com.ixletor.vstb7.platform.resolveServiceSingleDataResult
import com.ixletor.vstb7.platform.singleDataAuhtorizedCallWith

internal class FavouritesServiceImpl internal constructor(
        private val favouriteEndPointURL: String,
        private val platformAuthorizer: PlatformAuthorizer) : FavouritesService {

    override suspend fun getFavourites(pageNumber: Int, pageSize: Int, sortBy: SortByType, sortOrder: SortOrderType): Result<List<FavouritesRecord>, Error> {
        val queryParams = hashMapOf<String, String>().apply {
            // A page number or size of zero or less is left out of the query instead of being
            // sent; for example, pageNumber 0 with pageSize 100 yields only pageSize=100, sort and
            // order.
            if(pageNumber > 0) this["pageNumber"] = pageNumber.toString()
            if(pageSize > 0) this["pageSize"] = pageSize.toString()
            this["sort"] = sortBy.type
            // Order uses the enum constant's name, so the default DESC is sent as "DESC", while
            // sort uses SortByType's type property.
            this["order"] = sortOrder.name
        }
        // The second type argument is the list element type, so resolveServiceMultiDataResult
        // produces Result<List<FavouritesRecord>, Error>.
        return favouritesHttpClient.multiDataAuhtorizedCallWith<Unit, FavouritesRecord>(platformAuthorizer) {
            url(favouriteEndPointURL)
            pathSegment("user/favorite/list")
            queryParameters(queryParams)
            get()
        }.awaitPlatformResult()
                .resolveServiceMultiDataResult()
    }

    override suspend fun getFavouritesCount(): Result<FavouritesCount, Error> {
        return favouritesHttpClient.singleDataAuhtorizedCallWith<Unit, FavouritesCount>(platformAuthorizer) {
            url(favouriteEndPointURL)
            pathSegment("user/favorite/count")
            get()
        }.awaitPlatformResult()
            .resolveServiceSingleDataResult()
    }

    override suspend fun getFavourite(favouriteId: String): Result<FavouritesRecord, Error> {
        return favouritesHttpClient.singleDataAuhtorizedCallWith<Unit, FavouritesRecord>(platformAuthorizer) {
            url(favouriteEndPointURL)
            // The id is appended to the path exactly as passed in.
            pathSegment("user/favorite/lookup/" + favouriteId)
            get()
        }.awaitPlatformResult()
            .resolveServiceSingleDataResult()
    }

    override suspend fun putFavourite(favouriteId: String): Result<Unit, Error> {
        // The id travels as a FavouritesRequest body of the PUT, and the no-data call resolves to
        // Result<Unit, Error>, so success carries no payload.
        val request = FavouritesRequest(favouriteId)
        return favouritesHttpClient.noDataAuhtorizedCallWith<FavouritesRequest>(platformAuthorizer) {
            url(favouriteEndPointURL)
            pathSegment("user/favorite/create")
            put(request)
        }.awaitPlatformResult()
            .resolveServiceNoDataResult()
    }

    override suspend fun deleteFavourite(favouriteId: String): Result<Unit, Error> {
        // Unlike putFavourite, the id goes both in the path and in the DELETE body.
        val request = FavouritesRequest(favouriteId)
        return favouritesHttpClient.noDataAuhtorizedCallWith<FavouritesRequest>(platformAuthorizer) {
            url(favouriteEndPointURL)
            pathSegment("user/favorite/delete/" + favouriteId)
            delete(request)
        }.awaitPlatformResult()
            .resolveServiceNoDataResult()
    }

}

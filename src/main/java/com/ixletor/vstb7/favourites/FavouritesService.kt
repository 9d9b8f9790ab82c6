package com.ixletor.vstb7.favourites

import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.favourites.internal.model.SortByType
import com.ixletor.vstb7.favourites.internal.model.SortOrderType
import com.ixletor.vstb7.favourites.model.FavouritesCount
import com.ixletor.vstb7.favourites.model.FavouritesRecord

/**
 *
 * The [FavouritesService] allows interacting with backend service to manage favorites
 */
interface FavouritesService {

    /**
     * Allows retrieval of a paginated collection of [FavouritesRecord]s.
     * @param pageNumber The page number to retrieve.
     * @param pageSize The page size to retrieve.
     * @param sortBy The sort by type.
     * @param sortOrder The sort order.
     * @return A [MultiDataResponse] wrapped in Result<[T], [Error]> object.  The caller should confirm using a [when] check to the [Error] and [T] type (in this case a [List].
     */
    suspend fun getFavourites(
        pageNumber: Int = DEFAULT_PAGE_NUM,
        pageSize: Int = DEFAULT_PAGE_SIZE,
        sortBy: SortByType = SortByType.TIMESTAMP,
        sortOrder: SortOrderType = SortOrderType.DESC
    ): Result<List<FavouritesRecord>, Error>

    /**
     * Retrieves the count of all [FavouritesRecord]s that have been added to the user favorites list.
     * @return A [SingleDataResponse] wrapped in Result<[T], [Error]> object. The caller should confirm using a [when] check to the [Error] and [T] type (in this case a [FavouritesCount].
     */
    suspend fun getFavouritesCount(): Result<FavouritesCount, Error>

    /**
     * Retrieves a single instance of a [FavouritesRecord].
     * @param favouriteId The content or series id to look up in favorites.
     * @return A [SingleDataResponse] wrapped in Result<[T], [Error]> object. The caller should confirm using a [when] check to the [Error] and [T] type (in this case a [FavouritesRecord].
     */
    suspend fun getFavourite(favouriteId: String): Result<FavouritesRecord, Error>

    /**
     * Creates a record for the user favorites list.
     * @param favouriteId The content or series id to add to favorites.
     * @return A [NoDataResponse] wrapped in Result<[T], [Error]> object. The caller should confirm using a [when] check to the [Error].  [Unit] indicates success.
     */
    suspend fun putFavourite(favouriteId: String): Result<Unit, Error>

    /**
     * Deletes a record from the user favorites list.
     * @param favouriteId The content or series id to remove from the favorites list.
     * @return A [NoDataResponse] wrapped in Result<[T], [Error]> object. The caller should confirm using a [when] check to the [Error].  [Unit] indicates success.
     */
    suspend fun deleteFavourite(favouriteId: String): Result<Unit, Error>

    /**
     * Defaults for getFavourites when the caller passes no paging values. Page numbers start at 1,
     * so DEFAULT_PAGE_NUM asks for the first page. FavouritesServiceImpl leaves out any page
     * number or size of zero or less, so those parameters are then absent from the request.
     */
    companion object {
        // Changing this changes which page every caller relying on the default receives.
        const val DEFAULT_PAGE_NUM = 1
        // With 250 favourites and this default size, pages 1, 2 and 3 would hold 100, 100 and 50
        // records.
        const val DEFAULT_PAGE_SIZE = 100
    }
}

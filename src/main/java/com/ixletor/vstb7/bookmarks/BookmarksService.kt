package com.ixletor.vstb7.bookmarks

import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.bookmarks.internal.model.SortByType
import com.ixletor.vstb7.bookmarks.internal.model.SortOrderType
import com.ixletor.vstb7.bookmarks.model.BookmarksCount
import com.ixletor.vstb7.bookmarks.model.BookmarksRecord
import com.ixletor.vstb7.bookmarks.model.Mode
import com.ixletor.vstb7.error.Error

/**
 * Every call suspends and returns a Result, so a failure arrives as its Error side. The defaults
 * declared here apply to callers using this interface type, because Kotlin does not let an
 * override declare its own defaults. With no arguments, getBookmarks asks for page 1 of 10 records
 * sorted by TIMESTAMP in DESC order, which puts the newest first. putBookmark needs only assetID
 * and positionMs. deleteBookmark with a null episodeId targets the bookmark kept under assetID
 * itself.
 */
interface BookmarksService {
    /**
     * Bookmarks of a user are removed with this call. This method can be used to remove
     * the bookmark of a user:
     *  1. For a specific assetId when the episodeId details is not available
     *  2. For the nested assets (series) for which playback data is maintained under the parent assetId
     * @param assetID an identifier for the asset for which the bookmark is being removed.
     * @param episodeId Applicable for series assets only - an identifier for the episodes asset for which the bookmark is removed
     * @param mode The operating mode of bookmark operation (normal/catchup/timeShift)
     *
     * @return Result<Unit, out Error>
     */
    suspend fun deleteBookmark(assetID: String, episodeId: String? = null, mode: Mode? = null): Result<Unit, out Error>

    /**
     * Bookmark of a user is fetched with this call.
     * @param assetID an identifier for the asset.
     *
     * @return Result<BookmarksRecord, out Error>
     */
    suspend fun getBookmark(assetID: String): Result<BookmarksRecord, out Error>

    /**
     * @param page The page number.
     * @param pageSize The number of records per page.
     * @param sortBy The parameter `timestamp`, `createdTimestamp`, `startTime` or `publishDate` for sorting the records by timestamp, creation timestamp, bookmark start time or publish date respectively.
     * @param sortOrder The parameter can be 'ascending' or 'descending' for sorting the records in the requested sort order.
     *
     * @return Result<List<BookmarksRecord>, out Error>
     */
    suspend fun getBookmarks(
        page: Int = DEFAULT_PAGE_NUM,
        pageSize: Int = DEFAULT_PAGE_SIZE,
        sortBy: SortByType = SortByType.TIMESTAMP,
        sortOrder: SortOrderType = SortOrderType.DESC,
    ): Result<List<BookmarksRecord>, out Error>

    /**
     * Retrieves the count of bookmarked items.
     */

    suspend fun getBookmarksCount(): Result<BookmarksCount, out Error>

    /**
     * Retrieves the bookmark items for a series.
     * @param seriesId The unique identifier of the bookmark series to be retrieved.
     * @param page The page number.
     * @param pageSize The number of records to be returned in a page. Default is 10.
     * @param sortBy The parameter `timestamp` or `createdTimestamp` for sorting the records by timestamp or creation timestamp respectively.
     * @param sortOrder The paramter can be 'ascending' or 'descending' for sorting the records in the requested sort order.
     *
     * @return Result<List<BookmarksRecord>, out Error>
     */
    suspend fun getSeriesBookmarks(
        seriesId: String,
        page: Int = DEFAULT_PAGE_NUM,
        pageSize: Int = DEFAULT_PAGE_SIZE,
        sortBy: SortByType = SortByType.TIMESTAMP,
        sortOrder: SortOrderType = SortOrderType.DESC,
    ): Result<List<BookmarksRecord>, out Error>

    /**
     * Bookmark of a user is updated with this call.
     * @param assetID an identifier for the asset for which the bookmark is added.
     * @param positionMs represents the bookmark offset in milliseconds.
     * @param seasonId An identifier for the season asset for which the bookmark is added.
     * @param episodeId An identifier for the episodes asset for which the bookmark is being added.
     * @param seasonNumber The season number for which the bookmark is added (applicable if bookmark is being added for a tv show).
     * @param episodeNumber The episode number for which the bookmark is being added.(applicable if this asset is a variant asset of an episode)
     * @param musicId An identifier for the music asset for which the bookmark is being added.
     * @param mode The operating mode of bookmark operation (normal/catchup/timeShift)
     * @param contentType The contentType could be (VOD/CATCHUP/TIMESHIFT)
     *
     * @return Result<Unit, out Error>
     */
    suspend fun putBookmark(
        assetID: String,
        positionMs: Long,
        seasonId: String? = null,
        episodeId: String? = null,
        seasonNumber: Int? = null,
        episodeNumber: Int? = null,
        musicId: String? = null,
        mode: Mode? = null,
        contentType: String? = null,
    ): Result<Unit, out Error>

    companion object {
        // Shared by getBookmarks and getSeriesBookmarks, so changing it changes both defaults.
        const val DEFAULT_PAGE_SIZE = 10
        // Pages start at 1. With 10 per page, page 1 holds records 1 to 10 and page 2 holds
        // records 11 to 20.
        const val DEFAULT_PAGE_NUM = 1
    }
}

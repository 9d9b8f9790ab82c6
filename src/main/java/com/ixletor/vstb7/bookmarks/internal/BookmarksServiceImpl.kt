/*
 * Implements BookmarksService by sending HTTP requests to bookmarkEndPointURL through the shared
 * file-level bookmarkHttpClient. Each method builds a path segment, plus a request body or a query
 * map where needed. It then creates a task with callWith, wraps that task in an AuthorizedHttpCall
 * together with platformAuthorizer and the same request and response types, and awaits the call. A
 * resolveService helper turns the platform response into a Result. deleteBookmark is the only
 * method whose path depends on its inputs, and it chooses that path through isValidEpisodeContext,
 * which logs mismatches with the shared logger.
 */
package com.ixletor.vstb7.bookmarks.internal

import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.bookmarks.BookmarksService
import com.ixletor.vstb7.bookmarks.internal.model.SortByType
import com.ixletor.vstb7.bookmarks.internal.model.SortOrderType
import com.ixletor.vstb7.bookmarks.model.BookmarksCount
import com.ixletor.vstb7.bookmarks.model.BookmarksPutRecord
import com.ixletor.vstb7.bookmarks.model.BookmarksRecord
import com.ixletor.vstb7.bookmarks.model.Mode
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.platform.PlatformAuthorizer
import com.ixletor.vstb7.platform.awaitPlatformResult
import com.ixletor.vstb7.platform.internal.AuthorizedHttpCall
import com.ixletor.vstb7.platform.model.MultiDataResponse
import com.ixletor.vstb7.platform.model.NoDataResponse
import com.ixletor.vstb7.platform.model.SingleDataResponse
import com.ixletor.vstb7.platform.resolveServiceMultiDataResult
import com.ixletor.vstb7.platform.resolveServiceNoDataResult
import com.ixletor.vstb7.platform.resolveServiceSingleDataResult
import com.squareup.moshi.Types
import java.util.HashMap

/**
 * bookmarkEndPointURL is the base URL for every request, and each method's path segment is
 * appended to it; platformAuthorizer is handed to every AuthorizedHttpCall.
 */
internal class BookmarksServiceImpl constructor(
    private val bookmarkEndPointURL: String,
    private val platformAuthorizer: PlatformAuthorizer
) : BookmarksService {

    override suspend fun deleteBookmark(
        assetId: String,
        episodeId: String?,
        mode: Mode?
    ): Result<Unit, Error> {
        // The body carries both ids whichever endpoint is chosen below, so the episodeId travels
        // even on the plain delete path.
        val bookmarkRecord = BookmarksRecord(contentId = assetId, episodeId = episodeId)
        // Example: assetId "a", episodeId "e" and mode EPISODE give
        // "user/bookmark/series/a/episode/e", while episodeId "e" with a null mode gives
        // "user/bookmark/delete/a" and logs a warning.
        val endpoint = if (isValidEpisodeContext(episodeId, mode)) {
            "user/bookmark/series/$assetId/episode/$episodeId"
        } else {
            "user/bookmark/delete/$assetId"
        }
        // The type arguments and the two Class objects both describe the request body and the
        // response, so they must name the same types.
        val httpTask = bookmarkHttpClient.callWith<BookmarksRecord, NoDataResponse>(
            BookmarksRecord::class.java,
            NoDataResponse::class.java
        ) {
            url(bookmarkEndPointURL)
            pathSegment(endpoint)
            delete(bookmarkRecord)
        }

        // The wrapper receives the same client and the same types as httpTask, so changing the
        // body or response type means editing both places.
        val httpCall = AuthorizedHttpCall(
            platformAuthorizer = platformAuthorizer,
            internalHttpClient = bookmarkHttpClient,
            requestSerializationType = BookmarksRecord::class.java,
            responseDeSerializationType = NoDataResponse::class.java,
            internalCall = httpTask
        )
        // The awaited platform response is reduced to Result<Unit, Error> by
        // resolveServiceNoDataResult.
        return httpCall.awaitPlatformResult().resolveServiceNoDataResult()
    }

    override suspend fun getBookmark(assetId: String): Result<BookmarksRecord, Error> {
        // assetId is interpolated into the path segment exactly as passed.
        val endPoint: String = "user/bookmark/lookup/${assetId}"
        // Types.newParameterizedType builds SingleDataResponse<BookmarksRecord> at runtime because
        // a plain Class literal cannot carry the generic argument that Moshi needs to parse the
        // payload.
        val httpTask = bookmarkHttpClient.callWith<Unit, SingleDataResponse<BookmarksRecord>>(
            Unit::class.java,
            Types.newParameterizedType(
                SingleDataResponse::class.java,
                BookmarksRecord::class.java),
        ) {
            url(bookmarkEndPointURL)
            pathSegment(endPoint)
            get()
        }

        // These arguments are positional apart from internalHttpClient, so their order must follow
        // AuthorizedHttpCall's parameters: authorizer, client, request type, response type, task.
        val httpCall = AuthorizedHttpCall(
            platformAuthorizer,
            internalHttpClient = bookmarkHttpClient,
            Unit::class.java,
            Types.newParameterizedType(SingleDataResponse::class.java, BookmarksRecord::class.java),
            httpTask
        )
        // The single-data response is unwrapped into the BookmarksRecord itself or an Error.
        return httpCall.awaitPlatformResult().resolveServiceSingleDataResult<BookmarksRecord>()
    }

    override suspend fun getBookmarks(
        pageNumber: Int,
        pageSize: Int,
        sortbyType: SortByType,
        sortOrderType: SortOrderType
    ): Result<List<BookmarksRecord>, Error> {
        // Paging values are added only when positive. For example, pageNumber 0 with pageSize 20
        // sends pageSize=20 plus order and sort, and no pageNumber.
        val queryParams: MutableMap<String, String> = HashMap()
        if (pageNumber > 0) {
            queryParams["pageNumber"] = pageNumber.toString()
        }
        if (pageSize > 0) {
            queryParams["pageSize"] = pageSize.toString()
        }
        // order comes from the lowercased enum constant name, while sort uses SortByType's type
        // property rather than its name.
        val sortingOrder: String = sortOrderType.name.lowercase()
        queryParams["order"] = sortingOrder
        queryParams["sort"] = sortbyType.type
        val endPoint: String = "user/bookmark/list"

        // The list endpoint answers with a multi-data envelope, so the response type is
        // MultiDataResponse<BookmarksRecord>, built the same way as the single-data type.
        val httpTask = bookmarkHttpClient.callWith<Unit, MultiDataResponse<BookmarksRecord>>(
            Unit::class.java,
            Types.newParameterizedType(
                MultiDataResponse::class.java,
                BookmarksRecord::class.java),
        ) {
            url(bookmarkEndPointURL)
            pathSegment(endPoint)
            // The query map is attached as it stands, so keys left out above never appear in the
            // URL.
            queryParameters(queryParams)
            get()
        }

        val httpCall = AuthorizedHttpCall(
            platformAuthorizer = platformAuthorizer,
            internalHttpClient = bookmarkHttpClient,
            requestSerializationType = Unit::class.java,
            responseDeSerializationType = Types.newParameterizedType(MultiDataResponse::class.java, BookmarksRecord::class.java),
            internalCall = httpTask
        )
        // The multi-data response is resolved into a List<BookmarksRecord> or an Error.
        return httpCall.awaitPlatformResult().resolveServiceMultiDataResult<BookmarksRecord>()
    }

    override suspend fun getBookmarksCount(): Result<BookmarksCount, Error> {
        val endPoint: String = "user/bookmark/count"

        // The count endpoint takes no query or body, which is why the request type is Unit.
        val httpTask = bookmarkHttpClient.callWith<Unit, SingleDataResponse<BookmarksCount>>(
            Unit::class.java,
            Types.newParameterizedType(
                SingleDataResponse::class.java,
                BookmarksCount::class.java),
        ) {
            url(bookmarkEndPointURL)
            pathSegment(endPoint)
            get()
        }

        val httpCall = AuthorizedHttpCall(
            platformAuthorizer = platformAuthorizer,
            internalHttpClient = bookmarkHttpClient,
            requestSerializationType = Unit::class.java,
            responseDeSerializationType = Types.newParameterizedType(SingleDataResponse::class.java, BookmarksCount::class.java),
            internalCall = httpTask
        )
        // The single-data helper is reused here with BookmarksCount as the payload type.
        return httpCall.awaitPlatformResult().resolveServiceSingleDataResult<BookmarksCount>()
    }

    override suspend fun getSeriesBookmarks(
        assetId: String,
        pageNumber: Int,
        pageSize: Int,
        sortbyType: SortByType,
        sortOrderType: SortOrderType
    ): Result<List<BookmarksRecord>, Error> {
        // This query building mirrors getBookmarks line for line, so any change to paging or
        // sorting rules should be made in both methods.
        val queryParams: MutableMap<String, String> = HashMap()
        if (pageNumber > 0) {
            queryParams["pageNumber"] = pageNumber.toString()
        }
        if (pageSize > 0) {
            queryParams["pageSize"] = pageSize.toString()
        }
        val sortingOrder: String = sortOrderType.name.lowercase()
        queryParams["order"] = sortingOrder
        queryParams["sort"] = sortbyType.type
        // The series assetId goes into the path, and paging and sorting go into the query.
        val endPoint: String = "user/bookmark/series/$assetId/episodes"

        val httpTask = bookmarkHttpClient.callWith<Unit, MultiDataResponse<BookmarksRecord>>(
            Unit::class.java,
            Types.newParameterizedType(
                MultiDataResponse::class.java,
                BookmarksRecord::class.java),
        ) {
            url(bookmarkEndPointURL)
            pathSegment(endPoint)
            queryParameters(queryParams)
            get()
        }

        val httpCall = AuthorizedHttpCall(
            platformAuthorizer = platformAuthorizer,
            internalHttpClient = bookmarkHttpClient,
            requestSerializationType = Unit::class.java,
            responseDeSerializationType = Types.newParameterizedType(
                MultiDataResponse::class.java, BookmarksRecord::class.java),
            internalCall = httpTask
        )
        return httpCall.awaitPlatformResult().resolveServiceMultiDataResult<BookmarksRecord>()
    }

    override suspend fun putBookmark(
        assetId: String,
        positionMs: Long,
        seasonId: String?,
        episodeId: String?,
        seasonNumber: Int?,
        episodeNumber: Int?,
        musicId: String?,
        mode: Mode?,
        contentType: String?
    ): Result<Unit, Error> {
        // The position is sent as offset; a null mode leaves mode null.
        val bookmarksPutRecord = BookmarksPutRecord(
            contentId = assetId,
            offset = positionMs,
            seasonId = seasonId,
            episodeId = episodeId,
            musicId = musicId,
            mode = mode?.type,
            seasonNumber = seasonNumber,
            episodeNumber = episodeNumber,
            contentType = contentType
        )
        // The create request uses PUT with a BookmarksPutRecord body and expects no data back.
        val httpTask = bookmarkHttpClient.callWith<BookmarksPutRecord, NoDataResponse>(
            BookmarksPutRecord::class.java,
            NoDataResponse::class.java
        ) {
            url(bookmarkEndPointURL)
            pathSegment("user/bookmark/create")
            put(bookmarksPutRecord)
            // The accept header asks for a JSON response.
            headers(mapOf("accept" to "application/json"))
        }

        val httpCall = AuthorizedHttpCall(
            platformAuthorizer = platformAuthorizer,
            internalHttpClient = bookmarkHttpClient,
            requestSerializationType = BookmarksPutRecord::class.java,
            responseDeSerializationType = NoDataResponse::class.java,
            internalCall = httpTask
        )
        // The result is resolved in the same way as deleteBookmark's, to Result<Unit, Error>.
        return httpCall.awaitPlatformResult().resolveServiceNoDataResult()
    }

    /**
     * Returns true only when episodeId is non-null and mode is EPISODE. Either half-match logs a
     * warning and returns false, and when both are absent it returns false without logging, so any
     * doubt falls back to the plain delete endpoint.
     */
    private fun isValidEpisodeContext(episodeId: String?, mode: Mode?): Boolean {
        return when {
            episodeId != null && mode == Mode.EPISODE -> true
            // A null mode also lands here whenever episodeId is present.
            episodeId != null && mode != Mode.EPISODE -> {
                logger.warn {
                    "Bookmark deletion includes episodeId, but playback mode is " +
                            "not set to 'episode'. Please verify integration."
                }
                false
            }

            // An EPISODE mode without an id cannot build the series path, so it falls back to the
            // plain delete endpoint.
            episodeId == null && mode == Mode.EPISODE -> {
                logger.warn {
                    "Bookmark deletion requested in 'episode' mode without a valid episodeId. " +
                            "Please check integration."
                }
                false
            }

            else -> false
        }
    }
}

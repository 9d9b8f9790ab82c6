/*
 * Drives QPNxgBookmarkService through HostCalls after a QPNxgPlatformAuthorizer sign-in, then
 * checks the printed lines for two puts, a paged listing, a count, a delete and refused calls.
 * After each bookmark call comes JavaScript's user-token answer and a wait, so the order sign-in,
 * initialize, calls, dispose matters.
 */
package com.ixletor

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Bookmarks (QPNxgBookmarkService) through the example host, against the loopback backend's bookmark endpoints
 * (rnhost.backend.BookmarksArea).
 */
@RunWith(RobolectricTestRunner::class)
class BookmarkServiceTest {
    /**
     * A raw string cannot escape a dollar sign, so ${'$'}{backend} puts the literal text
     * ${backend} into each URL.
     */
    private val signIn = """{"module":"QPNxgPlatformAuthorizer","method":"initWithConfig","args":[{"clientID":"example-client","clientSecret":"example-secret","endpointURL":"${'$'}{backend}/oauth2/token","xClientID":"example-x-client"},false,null]}"""
    private val initialize = """{"module":"QPNxgBookmarkService","method":"initializeBookmarkService","args":[{"bookmarkServiceEndpoint":"${'$'}{backend}/platform"}]}"""
    private val dispose = """{"module":"QPNxgPlatformAuthorizer","method":"dispose","args":[]}"""

    /** A bookmark call, then JavaScript's answer with the user's token, then time for the request. */
    private fun call(method: String, args: String) = arrayOf(
        """{"module":"QPNxgBookmarkService","method":"$method","args":$args,"timeout":1000}""",
        """{"module":"QPNxgPlatformAuthorizer","method":"completeUserAuthTokenFetch","args":[0,"user-token-1",null]}""",
        """{"wait":500}""")

    @Test
    fun putsListsCountsAndDeletesTheBookmarksOfTwoContents() {
        // Two bookmarks are put, so the count should be 2. Page 2 of size 1, sorted by ut
        // descending, is expected to hold movie-1, the earlier put.
        val out = HostCalls.run(signIn, initialize,
            *call("putBookmark", """["movie-1",125000,null,null]"""),
            *call("putBookmark", """["episode-7",42000,"season-1","episode-7"]"""),
            *call("getBookmarks", """[{"pageNumber":2,"pageSize":1,"sortBy":"ut","sortOrder":"desc"}]"""),
            *call("getBookmarkCount", "[]"),
            *call("deleteBookmark", """["movie-1"]"""),
            *call("getBookmark", """["movie-1"]"""), dispose)
        out.has("resolve QPNxgBookmarkService.initializeBookmarkService")
        out.has("resolve QPNxgBookmarkService.getBookmarks [{", "\"itemId\":\"movie-1\"", "\"offset\":125000")
        out.has("resolve QPNxgBookmarkService.getBookmarkCount 2")
        out.has("resolve QPNxgBookmarkService.deleteBookmark null")
        // movie-1 was deleted just before this read, so the read is expected to reject with code
        // -1 and error code 40401.
        out.has("reject QPNxgBookmarkService.getBookmark", "\"code\":\"-1\"", "\"errorCode\":40401")
    }

    @Test
    fun callsBeforeInitializationAndInitializationWithoutSignInAreRefused() {
        // The count runs before any initialize, and no sign-in line runs at all, so both calls are
        // refused, each with its own message.
        val out = HostCalls.run("""{"module":"QPNxgBookmarkService","method":"getBookmarkCount","args":[]}""", initialize)
        out.has("reject QPNxgBookmarkService.getBookmarkCount", "BookmarkService is not configured")
        out.has("reject QPNxgBookmarkService.initializeBookmarkService", "PlatformAuthorizer not configure yet")
    }
}

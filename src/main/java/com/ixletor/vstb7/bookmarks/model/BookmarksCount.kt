/*
 * Holds a bookmark count that Moshi maps through a generated adapter.
 */
package com.ixletor.vstb7.bookmarks.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class BookmarksCount(val count: Int = 0)

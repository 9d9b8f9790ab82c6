package com.ixletor.vstb7.bookmarks.internal.model

/**
 * Only two directions exist, and no wire string is attached to either.
 */
internal enum class SortOrderType {
    ASC,
    DESC
}

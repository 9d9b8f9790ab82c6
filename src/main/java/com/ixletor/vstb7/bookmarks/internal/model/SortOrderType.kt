/*
 * Lists the two sort directions, ascending and descending, with no attached values.
 */
package com.ixletor.vstb7.bookmarks.internal.model

enum class SortOrderType {
    ASC,
    DESC
}

/*
 * Enumerates sort keys, each carrying the short string code held in type.
 */
package com.ixletor.vstb7.bookmarks.internal.model

enum class SortByType(val type: String) {
    TIMESTAMP("ut")
}

/*
 * Gives the two directions in which favourites can be ordered.
 */
package com.ixletor.vstb7.favourites.internal.model

enum class SortOrderType {
    ASC, DESC
}

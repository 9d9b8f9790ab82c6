package com.ixletor.vstb7.favourites.internal.model

internal enum class SortOrderType {
    ASC, DESC
}

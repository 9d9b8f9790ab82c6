package com.ixletor.vstb7.favourites.model

import com.squareup.moshi.JsonClass

/**
 * count has no default, so JSON without count fails to parse.
 */
@JsonClass(generateAdapter = true)
data class FavouritesCount(
    /** Total number of favourite items */
    var count: Int
)

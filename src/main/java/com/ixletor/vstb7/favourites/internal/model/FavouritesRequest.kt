/*
 * Holds the content id that a favourites request sends as JSON.
 */
package com.ixletor.vstb7.favourites.internal.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal class FavouritesRequest constructor(
    val itemId: String
)

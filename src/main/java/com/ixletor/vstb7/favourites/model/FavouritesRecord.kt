/*
 * Holds one favourite, stored in JSON under the keys itemId and ut, with timestamp set to
 * Long.MIN_VALUE when it is not given.
 */
package com.ixletor.vstb7.favourites.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class FavouritesRecord(
    /** Content Id */
    @Json(name = "itemId") var contentId: String,
    /** Date added to favourites */
    @Json(name = "ut") var timestamp: Long = Long.MIN_VALUE
)

/*
 * The "ut" value matches the JSON key FavouritesRecord uses for its timestamp.
 */
package com.ixletor.vstb7.favourites.internal.model

enum class SortByType(val type: String) {
    TIMESTAMP("ut")
}

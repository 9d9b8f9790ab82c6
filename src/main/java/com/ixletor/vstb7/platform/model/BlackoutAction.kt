/*
 * Blackout decisions, each read from or written as the identical uppercase JSON string.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.Json

enum class BlackoutAction {
    @Json(name = "ALLOW")
    ALLOW,

    @Json(name = "DENY")
    DENY,

    @Json(name = "ALLOW_WITH_UPGRADE")
    ALLOW_WITH_UPGRADE,
}

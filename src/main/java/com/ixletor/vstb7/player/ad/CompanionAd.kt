/*
 * Describes one companion ad. Width and height default to 0 rather than null, and all other fields
 * default to null.
 */
package com.ixletor.vstb7.player.ad

data class CompanionAd(
    val width: Int? = 0,
    val height: Int? = 0,
    val resourceURI: String? = null,
    val altText: String? = null,
    val clickThroughURL: String? = null,
    val clickTrackingURL: String? = null,
    val apiFramework: String? = null
)

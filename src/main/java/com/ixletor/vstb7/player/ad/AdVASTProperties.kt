/*
 * Carries one ad's metadata as an immutable value object. Every field is nullable. The icon and
 * companion lists default to empty rather than null, so callers must handle both null and empty.
 */
package com.ixletor.vstb7.player.ad

data class AdVASTProperties(
    val adSystem: String? = null,
    val adTitle: String? = null,
    val adServingId: String? = null,
    val adId: String? = null,
    val creativeId: String? = null,
    val category: String? = null,
    val description: String? = null,
    val advertiser: String? = null,
    val pricing: String? = null,
    val survey: String? = null,
    val expires: String? = null,
    val industryIcons: List<IndustryIcon>? = emptyList(),
    val companionAds: List<CompanionAd>? = emptyList(),
    val extensions: Extensions? = null,
)

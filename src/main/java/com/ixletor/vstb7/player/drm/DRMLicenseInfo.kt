/*
 * Pairs a license URL with its tokens, and the token list may be null.
 */
package com.ixletor.vstb7.player.drm

data class DRMLicenseInfo(
    val licenseUrl: String,
    val licenseTokens: List<DRMLicenseToken>?
)

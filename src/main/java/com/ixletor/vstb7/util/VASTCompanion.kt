package com.ixletor.vstb7.util

/**
 * Wraps <Companion> tag.
 */
data class VASTCompanion(val companionWidth: Int,
                         val companionHeight: Int,
                         val companionResourceURI: String?,
                         val companionAltText: String?,
                         val companionClickThroughURL: String?,
                         val companionClickTrackingURL: String?,
                         val companionAPIFramework: String?)

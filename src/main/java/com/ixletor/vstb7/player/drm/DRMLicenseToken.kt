/*
 * Describes one license token, whose type is "header" unless given.
 */
package com.ixletor.vstb7.player.drm

data class DRMLicenseToken(
    val type: String = "header",
    val name: String,
    val value: String
)

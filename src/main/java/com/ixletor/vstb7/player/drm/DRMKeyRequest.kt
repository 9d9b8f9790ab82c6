/*
 * Carries the license URL, request bytes and properties passed to onKeyResponseRequired.
 */
package com.ixletor.vstb7.player.drm

data class DRMKeyRequest(
    val defaultLicenseURL: String,
    val data: ByteArray,
    val requestProperties: Map<String, String> = emptyMap()
)

/*
 * Holds one verification resource: a name, a value and string attributes.
 */
package com.ixletor.vstb7.player.ad.om

data class VerificationResource(
    val name: String,
    val value: String,
    val attributes: Map<String, String>
)

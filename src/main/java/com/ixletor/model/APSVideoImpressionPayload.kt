/*
 * Describes one video impression with a required width, height and slotID; its id may be null.
 */
package com.ixletor.model

data class APSVideoImpressionPayload(
    val id: String?,
    val width: Int,
    val height: Int,
    val slotID: String
)

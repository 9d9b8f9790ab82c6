/*
 * Holds one cast message: name, type, origin and an arbitrary required payload.
 */
package com.ixletor.vstb7.cast.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CastMessage(
    val messageName: MessageName,
    val messageType: MessageType,
    val messageOrigin: MessageOrigin,
    val message: Any
)

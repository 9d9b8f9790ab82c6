/*
 * Describes the content being shown; length is the only field that may be null.
 */
package com.ixletor.model

data class APSContentInfoPayload(
    val id: String,
    val rating: String,
    val genre: String,
    val channel: String,
    val language: String,
    val length: String?
)

/*
 * Header name and media type that create() sends with its JSON session request.
 */
package com.ixletor.vstb7.player.ad.mediatailor.internal

internal const val HEADER_CONTENT_TYPE = "content-type"
internal const val APPLICATION_JSON = "application/json"

/*
 * Wraps the targeting data carried in a bid's "ext" object.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class APSBidExtension(val targeting: APSTargetting)

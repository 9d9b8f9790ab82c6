package com.ixletor.vstb7.platform.model

import com.squareup.moshi.JsonClass

/**
 * Wrapper that contains an APSVideo and an optional identifier.
 *
 * @property id An optional identifier of the impression.
 * @property video Contains metadata of the video, required.
 */
@JsonClass(generateAdapter = true)
data class APSVideoImpression(
    val id: String? = null,
    val video: APSVideo,
    override val customExtensions: Map<String, Any>? = null
): APSExtensible

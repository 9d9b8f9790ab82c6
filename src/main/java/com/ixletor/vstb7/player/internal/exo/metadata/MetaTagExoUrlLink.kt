package com.ixletor.vstb7.player.internal.exo.metadata

import com.ixletor.vstb7.player.info.playback.FrameType
import androidx.media3.extractor.metadata.id3.UrlLinkFrame

/**
 * Carries no byte payload, so extendedAttributes is always null here. The url comes from frame.url
 * and the description from frame.description.
 */
internal class MetaTagExoUrlLink(
    private val frame: UrlLinkFrame
): MetaTagExoBase(
    id = frame.id,
    type = FrameType.META_TAG_URL_LINK_TYPE,
    extendedAttributes = null,
    schemeIdUri = null
) {

    val url: String
        get() = frame.url

    val description: String?
        get() = frame.description

    override fun toString(): String = StringBuilder(MetaTagExoUrlLink::class.java.simpleName)
        .append("{")
        .append("description").append("=").append(description).append(",")
        .append("url").append("=").append(url)
        .append("}")
        .append(" super ").append(super.toString())
        .toString()
}

package com.ixletor.vstb7.player.internal.exo.metadata

import com.ixletor.vstb7.player.info.playback.FrameType
import n7.o_2

/**
 * Carries no byte payload, so extendedAttributes is always null here. The url comes from frame.c
 * and the description from frame.b.
 */
internal class MetaTagExoUrlLink(
    private val frame: o_2
): MetaTagExoBase(
    id = frame.a,
    type = FrameType.META_TAG_URL_LINK_TYPE,
    extendedAttributes = null,
    schemeIdUri = null
) {

    val url: String
        get() = frame.c

    val description: String?
        get() = frame.b

    override fun toString(): String = StringBuilder(MetaTagExoUrlLink::class.java.simpleName)
        .append("{")
        .append("description").append("=").append(description).append(",")
        .append("url").append("=").append(url)
        .append("}")
        .append(" super ").append(super.toString())
        .toString()
}

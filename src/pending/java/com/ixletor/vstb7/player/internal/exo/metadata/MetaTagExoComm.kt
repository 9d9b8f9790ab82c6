package com.ixletor.vstb7.player.internal.exo.metadata

import com.ixletor.vstb7.player.info.playback.FrameType
import n7.e_2

/**
 * Comment frame exposed as text. Its body comes from frame.d, and language and description are
 * kept separately.
 */
internal class MetaTagExoComm(
    private val frame: e_2
) : MetaTagExoText(
    id = frame.a,
    type = FrameType.META_TAG_COMMENTS_TYPE,
    text = frame.d
) {

    val language: String
        get() = frame.b

    val description: String
        get() = frame.c

    override fun toString(): String = StringBuilder(MetaTagExoComm::class.java.simpleName)
        .append("{")
        .append("language").append("=").append(language).append(",")
        .append("description").append("=").append(description)
        .append("}")
        .append(" super ").append(super.toString())
        .toString()
}

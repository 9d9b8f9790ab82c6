package com.ixletor.vstb7.player.internal.exo.metadata

import com.ixletor.vstb7.player.info.playback.FrameType
import k7.a_2

/**
 * The id is frame.d rendered as a string, and the scheme URI comes from frame.a. The other tag
 * types always pass a null scheme.
 */
internal class MetaTagExoEmsg(
    private val frame: a_2
) : MetaTagExoBase(
    id = frame.d.toString(),
    type = FrameType.META_TAG_EMSG_TYPE,
    extendedAttributes = frame.e,
    schemeIdUri = frame.a
) {

    val value: String
        get() = frame.b

    /**
     * Read directly from frame.c. No unit conversion is done here.
     */
    val durationMs: Long
        get() = frame.c

    override fun toString(): String = StringBuilder(MetaTagExoEmsg::class.java.simpleName)
        .append("{")
        .append("schemeIdUri").append("=").append(schemeIdUri).append(",")
        .append("value").append("=").append(value).append(",")
        .append("duration").append("=").append(durationMs)
        .append("}")
        .append(" super ").append(super.toString())
        .toString()
}

package com.ixletor.vstb7.player.internal.exo.metadata

import com.ixletor.vstb7.player.info.playback.FrameType
import androidx.media3.extractor.metadata.emsg.EventMessage

/**
 * The id is frame.id rendered as a string, and the scheme URI comes from frame.schemeIdUri. The other tag
 * types always pass a null scheme.
 */
internal class MetaTagExoEmsg(
    private val frame: EventMessage
) : MetaTagExoBase(
    id = frame.id.toString(),
    type = FrameType.META_TAG_EMSG_TYPE,
    extendedAttributes = frame.messageData,
    schemeIdUri = frame.schemeIdUri
) {

    val value: String
        get() = frame.value

    /**
     * Read directly from frame.durationMs. No unit conversion is done here.
     */
    val durationMs: Long
        get() = frame.durationMs

    override fun toString(): String = StringBuilder(MetaTagExoEmsg::class.java.simpleName)
        .append("{")
        .append("schemeIdUri").append("=").append(schemeIdUri).append(",")
        .append("value").append("=").append(value).append(",")
        .append("duration").append("=").append(durationMs)
        .append("}")
        .append(" super ").append(super.toString())
        .toString()
}

package com.ixletor.vstb7.player.internal.exo.metadata

import com.ixletor.vstb7.player.info.playback.FrameType
import n7.b_2

/**
 * The frame's b bytes become extendedAttributes. This tag has no fields of its own.
 */
internal class MetaTagExoBinary(frame: b_2) : MetaTagExoBase(
    id = frame.a,
    type = FrameType.META_TAG_BINARY_TYPE,
    extendedAttributes = frame.b,
    schemeIdUri = null
) {

    override fun toString() = StringBuilder(MetaTagExoBinary::class.java.simpleName)
        .append(" super ").append(super.toString())
        .toString()
}

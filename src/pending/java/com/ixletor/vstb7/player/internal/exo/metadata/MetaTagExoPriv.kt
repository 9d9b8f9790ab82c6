package com.ixletor.vstb7.player.internal.exo.metadata

import com.ixletor.vstb7.player.info.playback.FrameType
import n7.m_2

/**
 * The private payload frame.c becomes extendedAttributes. owner is exposed as its own field.
 */
internal class MetaTagExoPriv(
    private val frame: m_2
) : MetaTagExoBase(
    id = frame.a,
    type = FrameType.META_TAG_PRIVATE_FRAME_TYPE,
    extendedAttributes = frame.c,
    schemeIdUri = null
) {

    val owner: String
        get() = frame.b

    override fun toString() = StringBuilder(MetaTagExoPriv::class.java.simpleName)
        .append("{")
        .append("owner").append("=").append(owner)
        .append("}")
        .append(" super ").append(super.toString())
        .toString()
}

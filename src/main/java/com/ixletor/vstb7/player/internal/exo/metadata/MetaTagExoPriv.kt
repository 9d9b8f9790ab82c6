/*
 * Wraps an ID3 private frame as a metadata tag. The payload bytes travel as extendedAttributes,
 * and the owner string is read from the frame on each access and printed before the base fields.
 */
package com.ixletor.vstb7.player.internal.exo.metadata

import com.ixletor.vstb7.player.info.playback.FrameType
import androidx.media3.extractor.metadata.id3.PrivFrame

/**
 * The private payload frame.privateData becomes extendedAttributes. owner is exposed as its own field.
 */
internal class MetaTagExoPriv(
    private val frame: PrivFrame
) : MetaTagExoBase(
    id = frame.id,
    type = FrameType.META_TAG_PRIVATE_FRAME_TYPE,
    extendedAttributes = frame.privateData,
    schemeIdUri = null
) {

    val owner: String
        get() = frame.owner

    override fun toString() = StringBuilder(MetaTagExoPriv::class.java.simpleName)
        .append("{")
        .append("owner").append("=").append(owner)
        .append("}")
        .append(" super ").append(super.toString())
        .toString()
}

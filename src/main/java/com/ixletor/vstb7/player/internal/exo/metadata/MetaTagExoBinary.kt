package com.ixletor.vstb7.player.internal.exo.metadata

import com.ixletor.vstb7.player.info.playback.FrameType
import androidx.media3.extractor.metadata.id3.BinaryFrame

/**
 * The frame's data bytes become extendedAttributes. This tag has no fields of its own.
 */
internal class MetaTagExoBinary(frame: BinaryFrame) : MetaTagExoBase(
    id = frame.id,
    type = FrameType.META_TAG_BINARY_TYPE,
    extendedAttributes = frame.data,
    schemeIdUri = null
) {

    override fun toString() = StringBuilder(MetaTagExoBinary::class.java.simpleName)
        .append(" super ").append(super.toString())
        .toString()
}

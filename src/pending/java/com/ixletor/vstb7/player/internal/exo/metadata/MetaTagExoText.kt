package com.ixletor.vstb7.player.internal.exo.metadata

import com.ixletor.vstb7.player.info.playback.FrameType
import com.ixletor.vstb7.player.info.playback.MetaTagText
import ix.d_2

/**
 * The text is stored both as extendedAttributes and as textData, each encoded with d_2.b.
 * Subclasses may replace the default text type.
 */
internal open class MetaTagExoText(
    override val id: String,
    override val type: FrameType = FrameType.META_TAG_TEXT_TYPE,
    override val text: String?
) : MetaTagExoBase(
    id = id,
    type = type,
    extendedAttributes = text?.toByteArray(charset = d_2.b),
    schemeIdUri = null
), MetaTagText {

    override val encoding: MetaTagText.Encoding?
        get() = if (text != null) MetaTagText.Encoding.UTF8 else MetaTagText.Encoding.UNKNOWN

    override val textData: ByteArray?
        get() = text?.let { it.toByteArray(charset = d_2.b) }

    override fun toString(): String = StringBuilder(MetaTagExoText::class.java.simpleName)
        .append("{")
        .append("text").append("=").append(text).append(",")
        .append("encoding").append("=").append(MetaTagText.Encoding.UTF8).append(",")
        .append("textDataLength").append("=").append(textData?.size?: "0").append(",")
        .append("}")
        .append(" super ").append(super.toString())
        .toString()
}

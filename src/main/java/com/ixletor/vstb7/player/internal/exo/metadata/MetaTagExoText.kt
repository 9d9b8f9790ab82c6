/*
 * Represents a text-valued metadata tag, encoding its string as UTF-8 bytes for both the base
 * payload and textData.
 */
package com.ixletor.vstb7.player.internal.exo.metadata

import com.ixletor.vstb7.player.info.playback.FrameType
import com.ixletor.vstb7.player.info.playback.MetaTagText

/**
 * The text is stored both as extendedAttributes and as textData, each encoded with UTF-8.
 * Subclasses may replace the default text type.
 */
internal open class MetaTagExoText(
    override val id: String,
    override val type: FrameType = FrameType.META_TAG_TEXT_TYPE,
    override val text: String?
) : MetaTagExoBase(
    id = id,
    type = type,
    extendedAttributes = text?.toByteArray(charset = Charsets.UTF_8),
    schemeIdUri = null
), MetaTagText {

    /**
     * Reports UTF8 whenever text exists and UNKNOWN for null text.
     */
    override val encoding: MetaTagText.Encoding?
        get() = if (text != null) MetaTagText.Encoding.UTF8 else MetaTagText.Encoding.UNKNOWN

    /**
     * Encodes a fresh array on each call, so a caller changing it does not affect the tag or other
     * callers.
     */
    override val textData: ByteArray?
        get() = text?.let { it.toByteArray(charset = Charsets.UTF_8) }

    /**
     * The encoding printed is always UTF8, even when text is null and the encoding property
     * reports UNKNOWN. A null textData prints a length of 0.
     */
    override fun toString(): String = StringBuilder(MetaTagExoText::class.java.simpleName)
        .append("{")
        .append("text").append("=").append(text).append(",")
        .append("encoding").append("=").append(MetaTagText.Encoding.UTF8).append(",")
        .append("textDataLength").append("=").append(textData?.size?: "0").append(",")
        .append("}")
        .append(" super ").append(super.toString())
        .toString()
}

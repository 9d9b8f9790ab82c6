/*
 * Holds the fields shared by every metadata tag wrapper and renders them for logs.
 */
package com.ixletor.vstb7.player.internal.exo.metadata

import com.ixletor.vstb7.player.info.playback.FrameType
import com.ixletor.vstb7.player.info.playback.MetaTag

internal abstract class MetaTagExoBase(
    override val id: String,
    override val type: FrameType,
    override val extendedAttributes: ByteArray?,
    override val schemeIdUri: String?
) : MetaTag {

    /**
     * Shows extendedAttributes both as a length and as text decoded with UTF-8. When they are
     * null, both print null, and non-text payloads print as replacement characters.
     */
    override fun toString(): String = StringBuilder(MetaTag::class.java.simpleName)
        .append("{")
        .append("id").append("=").append(id).append(",")
        .append("frameType").append("=").append(type).append(",")
        .append("schemeIdUri").append("=").append(schemeIdUri).append(",")
        .append("extendedAttributesLength").append("=").append(extendedAttributes?.size).append(",")
        .append("extendedAttributesValue").append("=").append(extendedAttributes?.let { String(it, Charsets.UTF_8) }).append(",")
        .append("}")
        .toString()
}

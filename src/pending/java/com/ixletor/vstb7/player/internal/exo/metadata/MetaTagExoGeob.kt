package com.ixletor.vstb7.player.internal.exo.metadata

import com.ixletor.vstb7.player.info.playback.FrameType
import n7.f_2

/**
 * The encapsulated object bytes frame.e are carried as extendedAttributes. The file name, MIME
 * type and description are exposed separately.
 */
internal class MetaTagExoGeob(
    private val frame: f_2
) : MetaTagExoBase(
    id = frame.a,
    type = FrameType.META_TAG_GEOB_TYPE,
    extendedAttributes = frame.e,
    schemeIdUri = null
) {

    val fileName: String
        get() = frame.c

    val mimeType: String
        get() = frame.b

    val description: String
        get() = frame.d

    override fun toString(): String = StringBuilder(MetaTagExoGeob::class.java.simpleName)
        .append("{")
        .append("description").append("=").append(description).append(",")
        .append("fileName").append("=").append(fileName).append(",")
        .append("mimeType").append("=").append(mimeType)
        .append("}")
        .append(" super ").append(super.toString())
        .toString()
}

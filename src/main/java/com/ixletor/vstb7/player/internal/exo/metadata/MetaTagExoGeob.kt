/*
 * Wraps an ID3 encapsulated-object frame as a metadata tag, with the object bytes as its payload.
 * The file name, MIME type and description getters read the frame on each access, and toString
 * lists them before the base fields.
 */
package com.ixletor.vstb7.player.internal.exo.metadata

import com.ixletor.vstb7.player.info.playback.FrameType
import androidx.media3.extractor.metadata.id3.GeobFrame

/**
 * The encapsulated object bytes frame.data are carried as extendedAttributes. The file name, MIME
 * type and description are exposed separately.
 */
internal class MetaTagExoGeob(
    private val frame: GeobFrame
) : MetaTagExoBase(
    id = frame.id,
    type = FrameType.META_TAG_GEOB_TYPE,
    extendedAttributes = frame.data,
    schemeIdUri = null
) {

    /**
     * Read from frame.filename; the property name differs from the frame's.
     */
    val fileName: String
        get() = frame.filename

    val mimeType: String
        get() = frame.mimeType

    val description: String
        get() = frame.description

    override fun toString(): String = StringBuilder(MetaTagExoGeob::class.java.simpleName)
        .append("{")
        .append("description").append("=").append(description).append(",")
        .append("fileName").append("=").append(fileName).append(",")
        .append("mimeType").append("=").append(mimeType)
        .append("}")
        .append(" super ").append(super.toString())
        .toString()
}

package com.ixletor.vstb7.player.internal.exo.metadata

import com.ixletor.vstb7.player.info.playback.FrameType
import androidx.media3.extractor.metadata.id3.CommentFrame

/**
 * Comment frame exposed as text. Its body comes from frame.text, and language and description are
 * kept separately.
 */
internal class MetaTagExoComm(
    private val frame: CommentFrame
) : MetaTagExoText(
    id = frame.id,
    type = FrameType.META_TAG_COMMENTS_TYPE,
    text = frame.text
) {

    val language: String
        get() = frame.language

    val description: String
        get() = frame.description

    override fun toString(): String = StringBuilder(MetaTagExoComm::class.java.simpleName)
        .append("{")
        .append("language").append("=").append(language).append(",")
        .append("description").append("=").append(description)
        .append("}")
        .append(" super ").append(super.toString())
        .toString()
}

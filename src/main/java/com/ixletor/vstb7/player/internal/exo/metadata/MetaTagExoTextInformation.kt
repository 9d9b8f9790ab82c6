package com.ixletor.vstb7.player.internal.exo.metadata

import androidx.media3.extractor.metadata.id3.TextInformationFrame

/**
 * Keeps only the first entry of frame.values. An empty list throws when this is constructed.
 */
internal class MetaTagExoTextInformation(frame: TextInformationFrame) : MetaTagExoText(
    id = frame.id,
    text = frame.values[0]
) {

    override fun toString(): String = StringBuilder(MetaTagExoTextInformation::class.java.simpleName)
        .append(" super ").append(super.toString())
        .toString()
}

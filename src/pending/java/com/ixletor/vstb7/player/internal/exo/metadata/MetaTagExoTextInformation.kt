package com.ixletor.vstb7.player.internal.exo.metadata

import n7.n_2

/**
 * Keeps only the first entry of frame.d. An empty d throws when this is constructed.
 */
internal class MetaTagExoTextInformation(frame: n_2) : MetaTagExoText(
    id = frame.a,
    text = frame.d[0]
) {

    override fun toString(): String = StringBuilder(MetaTagExoTextInformation::class.java.simpleName)
        .append(" super ").append(super.toString())
        .toString()
}

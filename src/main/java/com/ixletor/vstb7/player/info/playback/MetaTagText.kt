package com.ixletor.vstb7.player.info.playback

/**
 * A [MetaTag] that carries text.
 */
interface MetaTagText : MetaTag {

    enum class Encoding {
        UNKNOWN,
        UTF8
    }

    val text: String?
    val encoding: Encoding?
    val textData: ByteArray?
}

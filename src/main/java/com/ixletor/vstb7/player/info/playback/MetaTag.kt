package com.ixletor.vstb7.player.info.playback

/**
 * One timed metadata tag of a stream (an ID3 frame or an event message).
 */
interface MetaTag {
    val id: String?
    val type: FrameType
    val extendedAttributes: ByteArray?
    val schemeIdUri: String?
}

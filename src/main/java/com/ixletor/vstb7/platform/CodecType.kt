package com.ixletor.vstb7.platform

/**
 * The Codec type.
 */
enum class CodecType(val type: String) {
    /**
     * type holds the lowercase label for each kind: "audio" or "video".
     */
    AUDIO_CODEC("audio"),
    VIDEO_CODEC("video")
}

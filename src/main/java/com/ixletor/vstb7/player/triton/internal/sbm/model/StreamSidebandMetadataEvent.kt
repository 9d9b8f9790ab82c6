package com.ixletor.vstb7.player.triton.internal.sbm.model

/**
 * List of Triton Sideband Metadata types (aka metadata event)
 */
enum class StreamSidebandMetadataEvent(val eventName: String) {

    /**
     *  track change metadata info.
     */
    TRACK(eventName = "track"),

    /**
     * eventName holds the lowercase wire string, unlike the uppercase enum constant names.
     */
    SPEECH(eventName = "speech"),

    /**
     * Advertisement change metadata info.
     */
    AD(eventName = "ad"),

    SWEEPER(eventName = "sweeper")

}

package com.ixletor.vstb7.player.info.playback

/**
 * The kind of a timed metadata frame; [value] is the name that [MetadataInformation.getTagsById] also matches.
 */
enum class FrameType(val value: String) {
    META_TAG_TEXT_TYPE("text"),
    META_TAG_COMMENTS_TYPE("comments"),
    META_TAG_URL_LINK_TYPE("urlLink"),
    META_TAG_PRIVATE_FRAME_TYPE("privateFrame"),
    META_TAG_GEOB_TYPE("geob"),
    META_TAG_PICTURE_TYPE("picture"),
    META_TAG_BINARY_TYPE("binary"),
    META_TAG_EMSG_TYPE("emsg")
}

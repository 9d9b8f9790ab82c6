package com.ixletor.vstb7.player.info.playback

/**
 * An unknown ID, usually assigned to the ID as a placeholder if the ID is null
 */
const val UNKNOWN_ID = ""

/**
 * A wrapper which exposes APIs for extracting metadata information
 *
 * @property metaTags A list of [MetaTag] contained within this metadata object
 */
data class MetadataInformation(
    val metaTags: List<MetaTag>
) {
    /**
     * Returns a set of unique [MetaTag.id] in this metadata object
     */
    val tagIds: Set<String>
        get() = metaTags.map { it.id ?: UNKNOWN_ID }.toSet()

    /**
     * Returns a list of [MetaTag] with this matching [tagId].
     *
     * Since a given [MetaTag.id] may be unavailable, you can specify [MetaTag.type] in place
     * of the [MetaTag.id]. All tags that have a matching type will be reported.
     *
     * @param tagId The [MetaTag.id] or [MetaTag.type] to match
     * @return A list of [MetaTag] which has this matching type or ID
     */
    fun getTagsById(tagId: String) = metaTags.filter { it.id == tagId || it.type.value == tagId }

    /**
     * With an empty tag list the output is just the class name; tags are concatenated with no
     * separator between them.
     */
    override fun toString() = buildString {
        append(MetadataInformation::class.java.simpleName)
        metaTags.forEach { tag ->
            append("{")
            append("id=${tag.id}, type=${tag.type.value}, attr=")
            // A null attribute set leaves "attr=" directly followed by "}", while an empty one
            // prints "[]", so the two cases stay distinguishable.
            tag.extendedAttributes?.let { attr ->
                append("[")
                attr.forEach {
                    // Each element becomes at least two lowercase hex digits with no separator,
                    // e.g. 10 prints as "0a".
                    append("%02x".format(it))
                }
                append("]")
            }
            append("}")
        }
    }
}

package ad

/**
 * A track as JavaScript is told of it (MediaMapper.toWritableMap): its language code, display name and type.
 */
interface TrackVariantInfo2 {
    val languageCode: String?
    val displayName: String?
    val type: String?
}

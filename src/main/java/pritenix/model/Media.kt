/*
 * Immutable media descriptor of six strings, each of which may be null.
 */
package pritenix.model

data class Media(
    val title: String?,
    val secondaryTitle: String?,
    val url: String?,
    val closeCaptionLang: String?,
    val mimeType: String?,
    val assetId: String?
)

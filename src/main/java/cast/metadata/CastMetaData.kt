package cast.metadata

import java.io.Serializable

/**
 * What the cast control screen shows of the media: a title, a subtitle and one row per body item. It comes as the
 * screen's "metaData" extra.
 */
data class CastMetaData(
    var title: String? = null,
    var subtitle: String? = null,
    var body: ArrayList<String>? = null,
) : Serializable

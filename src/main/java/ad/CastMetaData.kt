package ad

import java.io.Serializable

/**
 * The media's cast metadata as JavaScript hands it to CastControl.startCastControlActivity (MediaMapper parses it).
 * It travels to the expanded controls as their "metaData" extra.
 */
data class CastMetaData(
    var ratings: ArrayList<String> = ArrayList(),
    var metaData: String? = null,
    var title: String? = null,
    var videoQualityList: ArrayList<String> = ArrayList(),
) : Serializable

package model

import ad.TrackVariantInfo2

/**
 * A track of the cast media as the subtitle picker lists it. The language is its code and the label its display name;
 * an id of -1 stands for no track (the "Off" entry).
 */
class TrackVariantInfo : TrackVariantInfo2 {
    var id: Long = -1L
    override var type: String? = null
    var language: String? = null
    var label: String? = null

    override val languageCode: String?
        get() = language

    override val displayName: String?
        get() = label
}

/*
 * Collects the fields of one companion ad step by step and turns them into a VASTCompanion. Each
 * setter overwrites its field and returns the same builder, so calls can be chained and the last
 * call for a field wins. build can be called at any point and creates a VASTCompanion from
 * whatever has been set so far.
 */
package com.ixletor.vstb7.util

internal class VASTCompanionBuilder {
    /**
     * Width and height stay 0 unless set, so a built companion cannot tell 0 from unset.
     */
    private var companionWidth: Int = 0
    private var companionHeight: Int = 0
    /**
     * String fields stay null until their setter runs; the setters take only non-null values, so
     * null here always means never set.
     */
    private var companionResourceURI: String? = null
    private var companionAltText: String? = null
    private var companionClickThroughURL: String? = null
    private var companionClickTrackingURL: String? = null
    private var companionAPIFramework: String? = null

    fun build(): VASTCompanion {
        return VASTCompanion(
            companionWidth,
            companionHeight,
            companionResourceURI,
            companionAltText,
            companionClickThroughURL,
            companionClickTrackingURL,
            companionAPIFramework
        )
    }

    fun companionWidth(companionWidth: Int): VASTCompanionBuilder {
        this.companionWidth = companionWidth
        return this
    }

    fun companionHeight(companionHeight: Int): VASTCompanionBuilder {
        this.companionHeight = companionHeight
        return this
    }

    fun companionResourceURI(companionResourceURI: String): VASTCompanionBuilder {
        this.companionResourceURI = companionResourceURI
        return this
    }

    fun companionAltText(companionAltText: String): VASTCompanionBuilder {
        this.companionAltText = companionAltText
        return this
    }

    fun companionClickThroughURL(companionClickThroughURL: String): VASTCompanionBuilder {
        this.companionClickThroughURL = companionClickThroughURL
        return this
    }

    fun companionClickTrackingURL(companionClickTrackingURL: String): VASTCompanionBuilder {
        this.companionClickTrackingURL = companionClickTrackingURL
        return this
    }

    fun companionAPIFramework(companionAPIFramework: String): VASTCompanionBuilder {
        this.companionAPIFramework = companionAPIFramework
        return this
    }
}

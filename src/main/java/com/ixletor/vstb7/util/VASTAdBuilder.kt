/*
 * Collects the fields of one VAST ad step by step and turns them into a VASTAd. Each setter and
 * add method changes the builder and returns it, so calls can be chained in any order before
 * build. Single values keep the last call's value; list values keep every added item in call
 * order, duplicates included.
 */
package com.ixletor.vstb7.util

class VASTAdBuilder {
    /**
     * Optional fields stay null in the built ad unless their setter is called; no setter accepts
     * null, so once set they cannot be cleared.
     */
    private var errorURI: String? = null
    private var vastAdTagURL: String? = null
    private var videoClickThroughURL: String? = null
    private var videoDuration: String? = null
    private var adTitle: String = ""

    private val impressionTrackingURLs: MutableList<String> = mutableListOf()

    private val mediaFiles: MutableList<VASTMediaFile> = mutableListOf()

    private val videoClickTrackingURLs: MutableList<String> = mutableListOf()

    private val companions: MutableList<VASTCompanion> = mutableListOf()

    fun adTitle(adTitle: String): VASTAdBuilder {
        this.adTitle = adTitle
        return this
    }

    fun addCompanion(companion: VASTCompanion): VASTAdBuilder {
        this.companions.add(companion)
        return this
    }

    fun addImpressionTrackingURL(impressionTrackingURL: String): VASTAdBuilder {
        this.impressionTrackingURLs.add(impressionTrackingURL)
        return this
    }

    fun addMediaFile(mediaFile: VASTMediaFile): VASTAdBuilder {
        this.mediaFiles.add(mediaFile)
        return this
    }

    fun addVideoClickTrackingURL(videoClickTrackingURL: String): VASTAdBuilder {
        this.videoClickTrackingURLs.add(videoClickTrackingURL)
        return this
    }

    /**
     * Passes the builder's own lists to VASTAd without copying them, so adds made after build also
     * appear in ads already built, and two builds share the same lists.
     */
    fun build(): VASTAd {
        return VASTAd(
                title = this.adTitle,
                errorURI = this.errorURI,
                impressionTrackingURLs = this.impressionTrackingURLs,
                videoDuration = this.videoDuration,
                videoMediaFiles = this.mediaFiles,
                videoClickThroughURL = this.videoClickThroughURL,
                videoClickTrackingURLs = this.videoClickTrackingURLs,
                companions = this.companions,
                vastAdTagURL = this.vastAdTagURL)
    }

    fun errorURI(errorURI: String): VASTAdBuilder {
        this.errorURI = errorURI
        return this
    }

    fun vastAdTagURL(vastAdTagURL: String): VASTAdBuilder {
        this.vastAdTagURL = vastAdTagURL
        return this
    }

    fun videoClickThroughURL(videoClickThroughURL: String): VASTAdBuilder {
        this.videoClickThroughURL = videoClickThroughURL
        return this
    }

    fun videoDuration(videoDuration: String): VASTAdBuilder {
        this.videoDuration = videoDuration
        return this
    }
}

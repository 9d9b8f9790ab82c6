/*
 * Collects the parts of one VAST ad through chained calls and turns them into a VASTAd. Each
 * setter or add method changes the builder's own state and returns the same builder, so calls can
 * come in any order before build.
 */
package com.ixletor.vstb7.player.triton.internal.vast.model

/**
 * [VASTAd] Builder.
 */
internal class VASTAdBuilder {
  /**
   * Starts as an empty string rather than null because VASTAd.title is non-null, so an ad built
   * without adTitle carries this value.
   */
  private var adTitle: String = ""
  /**
   * The nullable fields below stay null unless their setter runs. The setters take a non-null
   * String, so once a field is set it can be replaced but not cleared.
   */
  private var errorURI: String? = null
  private var vastAdTagURL: String? = null
  private var videoClickThroughURL: String? = null
  private var videoDuration: String? = null
  /**
   * These lists keep insertion order and duplicates, and build passes them on unchanged.
   */
  private val companions = ArrayList<VASTCompanion>()
  private val impressionTrackingURLs = ArrayList<String>()
  private val mediaFiles = ArrayList<VASTMediaFile>()
  private val videoClickTrackingURLs = ArrayList<String>()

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
   * The ad receives these same ArrayList instances, not copies, so an add call after build also
   * shows up in an ad already built. A new builder for each ad avoids this.
   */
  fun build(): VASTAd {
    return VASTAd(
      title = adTitle,
      errorURI = errorURI,
      impressionTrackingURLs = this.impressionTrackingURLs,
      videoDuration = videoDuration,
      videoMediaFiles = this.mediaFiles,
      videoClickThroughURL = videoClickThroughURL,
      videoClickTrackingURLs = this.videoClickTrackingURLs,
      companions = this.companions,
      vastAdTagURL = this.vastAdTagURL
    )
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

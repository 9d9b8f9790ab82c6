/*
 * Gathers the size, resource, click and tracking data of one companion ad through chained calls
 * and builds a VASTCompanion from them. Every setter returns the same builder, so values can be
 * set in any order and build called once all are in.
 */
package com.ixletor.vstb7.player.triton.internal.vast.model

/**
 * [VASTCompanion] Builder
 */
internal class VASTCompanionBuilder {
  private var companionAltText: String? = null
  private var companionClickThroughURL: String? = null
  private var companionClickTrackingURL: String? = null
  /**
   * Width and height stay 0 when their setters are never called.
   */
  private var companionHeight: Int = 0
  private var companionResourceURI: String? = null
  private var companionWidth: Int = 0
  /**
   * Starts as an empty list, so a built companion always has a non-null tracking event list, even
   * though VASTCompanion allows null.
   */
  private var companionTrackingEvents: MutableList<VASTTrackingEvent> = ArrayList()

  fun addCompanionTrackingEvent(trackingEvent: VASTTrackingEvent): VASTCompanionBuilder {
    this.companionTrackingEvents.add(trackingEvent)
    return this
  }

  /**
   * Hands over the builder's own tracking list, not a copy, so events added later also appear in a
   * companion already built.
   */
  fun build(): VASTCompanion {
    return VASTCompanion(
      companionWidth = companionWidth,
      companionHeight = companionHeight,
      companionResourceURI = companionResourceURI,
      companionAltText = companionAltText,
      companionClickThroughURL = companionClickThroughURL,
      companionClickTrackingURL = companionClickTrackingURL,
      companionTrackingEvents = companionTrackingEvents,
    )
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

  fun companionHeight(companionHeight: Int): VASTCompanionBuilder {
    this.companionHeight = companionHeight
    return this
  }

  fun companionResourceURI(companionResourceURI: String): VASTCompanionBuilder {
    this.companionResourceURI = companionResourceURI
    return this
  }

  fun companionWidth(companionWidth: Int): VASTCompanionBuilder {
    this.companionWidth = companionWidth
    return this
  }
}

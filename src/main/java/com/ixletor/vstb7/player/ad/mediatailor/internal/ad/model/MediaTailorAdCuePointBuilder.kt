package com.ixletor.vstb7.player.ad.mediatailor.internal.ad.model

internal class MediaTailorAdCuePointBuilder {

  private var id: String? = null /** [AdCuePoint.id] */

  /**
   * -1.0 is passed through unchanged if startTimeOffset is never called; build does no validation.
   */
  private var startTimeOffsetMs: Double = -1.0

  private var durationMs: Double = -1.0

  private var isSkippable: Boolean? = null

  /**
   * Stays null unless skipOffset is called, so build passes an explicit null and the cue point's
   * -1.0 default never applies here.
   */
  private var skipOffsetMs: Double? = null

  private var companionAd: WebCompanionAd? = null

  /**
   * Sets the [id].
   *
   * @param id The [AdCuePoint.id].
   */
  fun id(id: String): MediaTailorAdCuePointBuilder {
    this.id = id
    return this
  }

  /**
   * Sets the [startTimeOffsetMs].
   *
   * @param startTimeOffsetMs The [AdCuePoint.startTimeOffsetMs].
   */
  fun startTimeOffset(startTimeOffsetMs: Double): MediaTailorAdCuePointBuilder {
    this.startTimeOffsetMs = startTimeOffsetMs
    return this
  }

  /**
   * Sets the [durationMs].
   *
   * @param durationMs The [AdCuePoint.durationMs].
   */
  fun duration(durationMs: Double): MediaTailorAdCuePointBuilder {
    this.durationMs = durationMs
    return this
  }

  /**
   * Sets the [isSkippable].
   *
   * @param isSkippable The [AdCuePoint.isSkippable].
   */
  fun isSkippable(isSkippable: Boolean): MediaTailorAdCuePointBuilder {
    this.isSkippable = isSkippable
    return this
  }

  /**
   * Sets the [skipOffsetMs].
   *
   * @param skipOffsetMs The [AdCuePoint.skipOffsetMs].
   */
  fun skipOffset(skipOffsetMs: Double): MediaTailorAdCuePointBuilder {
    this.skipOffsetMs = skipOffsetMs
    return this
  }

  /**
   * Sets the [companionAd].
   *
   * @param companionAd The [MediaTailorAdCuePoint.companionAd].
   */
  fun companionAd(companionAd: WebCompanionAd): MediaTailorAdCuePointBuilder {
    this.companionAd = companionAd
    return this
  }


  /**
   * Builds the [MediaTailorAdCuePoint] with the values supplied to the builder.
   */
  fun build(): MediaTailorAdCuePoint {
    // Duration comes before start offset here, matching the constructor's parameter order, not the
    // builder's field order.
    return MediaTailorAdCuePoint(id, durationMs, startTimeOffsetMs, isSkippable, skipOffsetMs, companionAd)
  }

}

package app.ads

/**
 * Represents the states of a playback session, encompassing both content and ad playback.
 */
sealed class PlaybackState2 {
  /**
   * Returns a formatted description of this state, prefixed with "Ad." or "Content.".
   */
  fun describe(): String {
    val prefix = if (this is ContentState) "Content." else "Ad."
    return "$prefix$this"
  }

  /**
   * Parent class for ad playback states.
   */
  sealed class AdState : PlaybackState2() {
    /**
     * The ad is in an error state.
     */
    data object AdError : AdState() {
      override fun toString() = "ERROR"
    }

    /**
     * The ad is seeking.
     */
    data object AdSeeking : AdState() {
      override fun toString() = "SEEKING"
    }

    /**
     * An ad has completed playing successfully.
     */
    data object AdCompleted : AdState() {
      override fun toString() = "COMPLETED"
    }

    /**
     * The ad has stopped.
     */
    data object AdStopped : AdState() {
      override fun toString() = "STOPPED"
    }

    /**
     * An ad has been skipped.
     */
    data object AdSkipped : AdState() {
      override fun toString() = "SKIPPED"
    }

    /**
     * The ad is playing.
     */
    data object AdPlaying : AdState() {
      override fun toString() = "PLAYING"
    }

    /**
     * The ad is paused.
     */
    data object AdPaused : AdState() {
      override fun toString() = "PAUSED"
    }

    /**
     * The ad is buffering.
     */
    data object AdBuffering : AdState() {
      override fun toString() = "BUFFERING"
    }

    /**
     * Represents specific ad playback progress states.
     */
    sealed class AdProgress : AdState() {
      /**
       * Ad has started playing.
       */
      data object AdStarted : AdProgress() {
        override fun toString() = "STARTED"
      }

      /**
       * Ad has ended.
       */
      data object AdEnded : AdProgress() {
        override fun toString() = "ENDED"
      }
    }
  }

  /**
   * Parent class for content playback states.
   */
  sealed class ContentState : PlaybackState2() {
    /**
     * Content has been requested.
     */
    data object ContentRequested : ContentState() {
      override fun toString() = "REQUESTED"
    }

    /**
     * Content is seeking.
     */
    data object ContentSeeking : ContentState() {
      override fun toString() = "SEEKING"
    }

    /**
     * Content has completed.
     */
    data object ContentCompleted : ContentState() {
      override fun toString() = "COMPLETED"
    }

    /**
     * Content has stopped.
     */
    data object ContentStopped : ContentState() {
      override fun toString() = "STOPPED"
    }

    /**
     * Content is in an error state.
     */
    data object ContentError : ContentState() {
      override fun toString() = "ERROR"
    }

    /**
     * Content is idle.
     */
    data object ContentIdle : ContentState() {
      override fun toString() = "IDLE"
    }

    /**
     * Content is paused.
     */
    data object ContentPaused : ContentState() {
      override fun toString() = "PAUSED"
    }

    /**
     * Content is playing.
     */
    data object ContentPlaying : ContentState() {
      override fun toString() = "PLAYING"
    }

    /**
     * Content is buffering.
     */
    data object ContentBuffering : ContentState() {
      override fun toString() = "BUFFERING"
    }
  }

  companion object PlaybackStateFactory {
    /**
     * Creates a PlaybackState from a boolean flag.
     * @param isContent true for content playback, false for ad playback
     * @return ContentError if isContent is true, AdError otherwise
     */
    fun fromFlag(isContent: Boolean): PlaybackState2 =
      if (isContent) ContentState.ContentError else AdState.AdError
  }

  /**
   * Returns a string representation of this state with the appropriate prefix.
   */
  override fun toString(): String {
    val prefix = if (this is ContentState) "Content." else "Ad."
    return "$prefix$this"
  }
}

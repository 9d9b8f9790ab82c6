package com.ixletor.vstb7.player.text

/**
 * Every method has an empty default body, so an implementer overrides only the settings it
 * supports and other calls do nothing.
 */
interface CaptionSettingsSelector {

    fun setUserDefaultStyle() {}

    fun setUserDefaultTextSize() {}
    /**
     * Sets the style of subtitle rendering.
     *
     * @param captionStyle The style.
     */
    fun setStyle(captionStyle: CaptionStyle) {}

    /**
     * Sets the scale of subtitle text.
     *
     * @param fractionOfHeight A text size as the fraction of the standard (ideal) size.
     *             e.g. 1 (below 1 is smaller, above larger)
     * @param ignorePadding Whether to ignore padding. Default false
     */
    fun setFractionalTextSize(fractionOfHeight: Float,ignorePadding : Boolean = false) {}

    /**
     * Sets the absolute size of the subtitle.
     */
    fun setFixedTextSize(unit: Int, size: Float) {}

    /**
     * Sets the subtitle bottom margin position.
     *
     * @param subtitleBottomMarginPosition The bottom margin position of the subtitle.
     */
    fun setSubtitleBottomMarginPosition(subtitleBottomMarginPosition: Int) {}

}

package com.ixletor.vstb7.player.ad

/** Unknown Value used for Int Fields */
const val VALUE_UNKNOWN = Int.MIN_VALUE

/** Unknown value used for time fields */
const val TIME_VALUE_UNKNOWN = -1.0
/** Time position of a postroll Ad break */
const val DEFAULT_TIME_POSITION_POSTROLL = -1L
const val TEXT_VALUE_UNKNOWN = "UNDEFINED"

const val PARAM_AD_INFO = "ad_info"
const val PARAM_AD_BREAK_INFO = "ad_break_info"

/**
 * Maps a content time offset to the Ad break position: 0 is preroll, unknown (-1) is postroll, anything else midroll.
 */
fun contentTimeToAdContentTimePosition(timeOffset: Double): AdContentTimePosition {
    // Matching is exact. 0.0 gives preroll and -1.0 gives postroll. Any other value, such as 0.5
    // or -2.0, gives midroll.
    return when (timeOffset) {
        0.0 -> {
            AdContentTimePosition.PREROLL
        }
        TIME_VALUE_UNKNOWN -> {
            AdContentTimePosition.POSTROLL
        }
        else -> {
            AdContentTimePosition.MIDROLL
        }
    }
}

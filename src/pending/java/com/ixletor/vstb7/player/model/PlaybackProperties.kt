package com.ixletor.vstb7.player.model

// General
internal const val UNKNOWN = "UNKNOWN"
internal const val EMPTY_TEXT = ""

/** Special time value representing an unset position, duration or buffered position. */
const val TIME_UNSET = Long.MIN_VALUE + 1

/** Special time value representing the end of the source.  */
const val TIME_END_OF_SOURCE = Long.MIN_VALUE

/** Index unset value.  */
const val INDEX_UNSET = -1

/** Length unset value.  */
const val LENGTH_UNSET = -1

/** Position unset value.  */
const val POSITION_UNSET = -1

/** Percentage unset value.  */
const val PERCENTAGE_UNSET = -1

/** Ratio unset value.  */
const val RATIO_UNSET = -1f

/** Default values */
const val DEFAULT_BOOL_VAL = false
const val DEFAULT_INT_VAL = 0
const val DEFAULT_FLOAT_VAL = 0.0f
const val DEFAULT_DOUBLE_VAL = 0.0
const val DEFAULT_LONG_VAL = 0L

/** Default values for unavailable data */
const val UNKNOWN_INT_VAL = -1
/**
 * The -1 sentinels keep "unavailable" distinct from the zero defaults above, so a reported 0 still
 * counts as real data.
 */
const val UNKNOWN_FLOAT_VAL = -1.0f
const val UNKNOWN_DOUBLE_VAL = -1.0
internal const val UNKNOWN_LONG_VAL = -1L

/** Default LiveStream monitor configuration values */
const val DEFAULT_MONITORING_TIME_INTERVAL_MS = 10_000
/**
 * LiveStreamMonitorConfiguration repeats these values as literals, so changing a value here does
 * not change its defaults.
 */
const val DEFAULT_LIVE_EDGE_POSITION_THRESHOLD = 20
const val DEFAULT_CURRENT_WINDOW_BUFFERED_POSITION_THRESHOLD = 40

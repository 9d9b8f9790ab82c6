package com.ixletor.vstb7.player.text

import android.graphics.Color
import android.graphics.Typeface

/**
 * Represents styling for caption/subtitle tracks.
 */

class CaptionStyle(
    /** The preferred foreground color.  */
    val foregroundColor: Int,

    /** The preferred background color.  */
    val backgroundColor: Int,

    /** The preferred window color.  */
    val windowColor: Int = Color.TRANSPARENT,

    /** The preferred [EdgeType].  */
    val edgeType: EdgeType = EdgeType.NONE,

    /** The preferred edge color.  */
    val edgeColor: Int = Color.WHITE,

    /** A preferred typeface, or `null` for no preference.  */
    val typeface: Typeface? = null
)

package com.ixletor.vstb7.player.text

/** Determines the rendering of caption text.  */
enum class EdgeType {
    /** There is no edge around text. */
    NONE,

    /** Text will be surrounded with an outline. */
    OUTLINE,

    /** There will be a drop shadow behind the caption text. */
    DROP_SHADOW,

    /** The text will have a raised edge effect. */
    RAISED,

    /** The text will have a depressed edge effect. */
    DEPRESSED
}

package com.ixletor.vstb7.player.event

/**
 * Represents the actions that can be performed by the player.
 *
 * @property actionString the string representation of the action
 */
enum class Action(val actionString: String) {
    /**
     * actionString is camel case while the constant is upper snake case, e.g. START_PLAYBACK
     * becomes "startPlayback".
     */
    NONE("none"),
    START_PLAYBACK("startPlayback"),
    STOP_PLAYBACK("stopPlayback"),
    DISPLAY("display"),
    HIDE("hide")
}

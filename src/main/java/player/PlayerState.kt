package player

/**
 *
 * An enumeration of possible player states.
 * The tracker infers it's state based on the one received from the player.
 */
sealed class PlayerState(value: Int) {
    /**
     * The constructor codes match stateForCode: 1 Idle, 2 Buffering, 3 Ready, 4 Ended. The value
     * is not kept as a property.
     */
    data object Buffering : PlayerState(2)
    data object Ready : PlayerState(3)
    data object Ended : PlayerState(4)
    data object Idle : PlayerState(1)
}

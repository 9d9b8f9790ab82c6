/*
 * Builds random IDs from 62 letters and digits.
 */
package playback.support

object RandomIdGenerator {
    private val ALLOWED_CHARS = ('a'..'z') + ('A'..'Z') + ('0'..'9')
    /**
     * Picked once at initialization, so every ID in a run has one length.
     */
    private val ID_LENGTH = (20..30).random()

    fun generate(): String {
        return (1..ID_LENGTH)
            .map { ALLOWED_CHARS.random() }
            .joinToString("")
    }
}

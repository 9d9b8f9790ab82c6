/*
 * Holds a start padding and an end padding as a pair of floats.
 */
package app.tv

internal data class PaddingBundle(
    val paddingStart: Float,
    val paddingEnd: Float,
)

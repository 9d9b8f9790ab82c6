/*
 * Two orientations, each carrying its lowercase string form in value.
 */
package pritenix.model

enum class Orientation(val value: String) {
    LANDSCAPE("landscape"),
    PORTRAIT("portrait")
}

/*
 * A single shared mutable Long that stays null until assigned.
 */
package playback.support

object ValueHolder {
    var value: Long? = null
}

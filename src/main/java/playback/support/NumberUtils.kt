/*
 * Division, boolean and clamping helpers that take nullable input.
 */
package playback.support

/**
 * A null, zero or negative dividend gives 0, so -6 divided by 2 gives 0.
 */
fun safeDivideInt(integer: Int?, i: Int): Int {
    return if ((integer ?: 0) > 0) {
        integer?.div(i) ?: 0
    }else{
        0
    }

}

fun safeDivideLong(l: Long?, l1: Long): Long {
    return if ((l ?: 0) > 0) {
        l?.div(l1) ?: 0
    }else{
        0
    }
}

fun booleanOrFalse(b: Boolean?): Boolean {
    return b ?: false

}

fun clampNonNegative(l: Long): Long {
    return if(l < 0) 0 else l
}

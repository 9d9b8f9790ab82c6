/*
 * A map of image extras that can be replaced as a whole, with get and put typed by the caller.
 */
package app.imaging.metadata

interface ImageExtras {
    fun replaceExtras(extras: Map<String?, Any?>)

    fun <E : Any?> get(key: String?): E

    val extras: Map<String?, Any?>?

    fun <E : Any?> put(key: String, value: E?)
}

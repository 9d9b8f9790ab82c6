/*
 * Listener that reports itself disabled and ignores every reference error passed to it.
 */
package app.reference

import com.facebook.common.references.SharedReference as Reference

internal class DefaultReferenceErrorListener : ReferenceErrorListener {
    override val isEnabled = false

    override fun onError(reference: Reference<Any>, error: Throwable?) {
        /* empty */
    }
}

package app.reference

import references.Reference

/**
 * No-op listener: reports itself disabled and ignores every error.
 */
internal class DefaultReferenceErrorListener : ReferenceErrorListener {
    override val isEnabled = false

    override fun onError(reference: Reference<Any>, error: Throwable?) {
        /* empty */
    }
}

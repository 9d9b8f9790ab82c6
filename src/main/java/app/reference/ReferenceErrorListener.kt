/*
 * Callback for shared-reference errors, with a flag telling whether it is enabled.
 */
package app.reference

import com.facebook.common.references.SharedReference as Reference

internal interface ReferenceErrorListener {

    val isEnabled: Boolean

    fun onError(reference: Reference<Any>, error: Throwable?)
}

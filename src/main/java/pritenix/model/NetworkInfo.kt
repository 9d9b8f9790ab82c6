/*
 * Immutable pair of connection kind and user-agent string, both non-null.
 */
package pritenix.model

data class NetworkInfo(
        val isMobileConnection: Boolean,
        val userAgent: String
)

/*
 * Builds NetworkInfo from the held application context, using the mobile-only check and WebView's
 * default user agent; throws if the context is unset.
 */
package adapter

import android.webkit.WebSettings
import pritenix.model.NetworkInfo
import playback.support.booleanOrFalse

internal fun buildRequestInfo(): NetworkInfo {
    val context = AppContextHolder.getContext()
    return NetworkInfo(
        isMobileConnection = booleanOrFalse(context.isMobileOnlyConnected()),
        userAgent = WebSettings.getDefaultUserAgent(context)
    )
}

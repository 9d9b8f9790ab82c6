package adapter

import android.webkit.WebSettings
import pritenix.model.NetworkInfo2
import support.booleanOrFalse

internal fun buildRequestInfo(): NetworkInfo2 {
    // Throws if AppContextHolder has not been initialized.
    val context = AppContextHolder.getContext()
    return NetworkInfo2(
        isCellular = context.isMobileOnlyConnected().booleanOrFalse(),
        userAgent = WebSettings.getDefaultUserAgent(context)
    )
}

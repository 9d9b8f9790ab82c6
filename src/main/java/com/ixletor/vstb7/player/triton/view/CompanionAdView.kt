package com.ixletor.vstb7.player.triton.view

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Point
import android.net.Uri
import android.util.AttributeSet
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.player.triton.internal.defaultPlayerLogger
import com.ixletor.vstb7.player.triton.model.ad.CompanionAd
import com.ixletor.vstb7.player.triton.model.ad.trackAdClicks
import com.ixletor.vstb7.player.triton.model.ad.trackAdCreatives
import com.ixletor.vstb7.player.triton.model.ad.trackAdImpressions

import java.net.URL
import java.util.Locale

/**
 * A ViewGroup to render companion ad content.
 *
 * For how to export a choice of companion ads to this [CompanionAdView], see:
 * [showCompanionAdView(companionAds: List<CompanionAd>)]
 *
 * For how to monitor webview statuses including loading error, see
 * [setCompanionAdListener(listener: CompanionAdListener)]
 *
 * @property companionAdListener See [this method][setCompanionAdListener]
 */
public class CompanionAdView @JvmOverloads public constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {
    private var destroyed = false

    private var webView: WebView? = null
    private var webViewClient: WebClient? = null
    private var activeCompanionAd: CompanionAd? = null

    public var companionAdViewWidth: Int = 0
        private set

    public var companionAdViewHeight: Int = 0
        private set

    public var companionAdViewFallbackWidth: Int = 0
        private set

    public var companionAdViewFallbackHeight: Int = 0
        private set

    private var companionAdListener: CompanionAdListener? = null

    private var layoutParams: FrameLayout.LayoutParams? = null
    private var fallbackLayoutParams: FrameLayout.LayoutParams? = null
    /**
     * Layout previews have no real display metrics, so they use a scale of 1. The density is read
     * once at construction.
     */
    private var densityPixelsToPixelScale = if (isInEditMode) 1f else context.resources.displayMetrics.density

    public fun getCompanionAdListener(): CompanionAdListener? = companionAdListener

    /**
     * Set the listener to monitor the state of companion ad content.
     *
     * @property onCompanionAdError Will be invoked when the webview failed to load the companion ad
     * content.
     *
     * @property onCompanionAdVisible Will be invoked when [loadHTMLResource(htmlURI: String)] or
     * [loadStaticResource(url: String)] succeeds.
     *
     * @property onCompanionAdGone Will be invoked when the companion ad content has been cleared.
     *
     * @property onCompanionAdClicked Will be invoked when the user interacts with the companion ad
     * content that has a click-through URL.
     */
    public fun setCompanionAdListener(listener: CompanionAdListener) {
        companionAdListener = listener
    }

    public fun onPause(): Unit? = webView?.onPause()

    public fun onResume(): Unit? = webView?.onResume()

    /**
     * Set the size of the companion ad view, in density pixels.
     *
     * @param [width] The width of the companion ad view
     * @param [height] The height of the companion ad view
     */
    public fun setCompanionAdViewSize(width: Int, height: Int) {
        setCompanionAdViewSize(width, height, 0, 0)
    }

    /**
     * Set the size of the companion ad view, in density pixels.
     *
     * The specified fallback size will be used when no companion ad matches the primary size.
     * A fallback width of zero or less disables the fallback layout.
     *
     * @param [width] The width of the companion ad view
     * @param [height] The height of the companion ad view
     * @param [fallbackWidth] The fallback width of the companion ad view
     * @param [fallbackHeight] The fallback height of the companion ad view
     */
    public fun setCompanionAdViewSize(width: Int, height: Int, fallbackWidth: Int, fallbackHeight: Int) {
        // Params are rebuilt only when the size changes. A WebView already showing keeps its old
        // params until the next showCompanionAdView.
        if (companionAdViewWidth != width || companionAdViewHeight != height) {
            companionAdViewWidth = width
            companionAdViewHeight = height

            layoutParams = createLayoutParams(width, height)
        }

        if (companionAdViewFallbackWidth != fallbackWidth || companionAdViewFallbackHeight != fallbackHeight) {
            companionAdViewFallbackWidth = fallbackWidth
            companionAdViewFallbackHeight = fallbackHeight

            fallbackLayoutParams = when {
                // Only the fallback width decides whether fallback params exist; the height is not
                // checked.
                fallbackWidth > 0 -> createLayoutParams(fallbackWidth, fallbackHeight)
                else -> null
            }
        }
    }

    /**
     * Clear the companion ad view.
     */
    public fun clear() {
        if (!destroyed) {
            hideWebView()
            clearWebView()
        }
    }

    /**
     * Returns true when the webview within [CompanionAdView] is visible on the screen.
     */
    public fun isCompanionAdViewVisible(): Boolean {
        val webView = webView

        // True only after a non-blank page has finished and before the next clear or error.
        return webView != null && webView.visibility == View.VISIBLE
    }

    /**
     * Release this view when retaining of it is no longer needed.
     */
    public fun release() {
        // After this, clear() does nothing, and loads find no WebView.
        destroyed = true
        activeCompanionAd = null
        webViewClient = null

        webView?.let {
            removeView(it)

            it.destroy()
            webView = null
        }
    }

    /**
     * Show the content of the companion ad meeting the size of this [CompanionAdView].
     */
    public fun showCompanionAdView(companionAds: List<CompanionAd>) {
        // A size must be set before any ad is shown. Here the content is cleared but not hidden
        // first, unlike clear().
        if (companionAdViewWidth <= 0 || companionAdViewHeight <= 0) {
            clearWebView()
            defaultPlayerLogger.trace { "setCompanionAdViewSize(int, int) must be called before loading an ad." }
            return
        }

        if (companionAds.isEmpty()) {
            clear()
            defaultPlayerLogger.trace { "The loaded ad metadata doesn't have any companion ads." }
            return
        }

        var usedFallback = false
        // Sizes must match exactly. The fallback search runs even when the fallback is disabled,
        // since its size may still be 0x0.
        var companionAd = maybeFindCompanionAdWithSize(companionAds, companionAdViewWidth, companionAdViewHeight)
        if (companionAd == null) {
            companionAd = maybeFindCompanionAdWithSize(companionAds, companionAdViewFallbackWidth,
                companionAdViewFallbackHeight)
            usedFallback = true
        }

        if (companionAd != null) {
            activeCompanionAd = companionAd

            // loaded is non-null only when resourceURL is non-null, because both loaders return
            // Unit. An ad with no resource URL falls through to the size log below.
            val loaded = companionAd.resourceURL?.let {
                val urlString = it
                var parsedAsUrl = true
                try {
                    // A resource that doesn't parse as a URL is treated as inline HTML
                    URL(urlString)
                } catch (ex: Exception) {
                    parsedAsUrl = false
                }
                if (parsedAsUrl) {
                    loadStaticResource(urlString)
                } else {
                    loadHTMLResource(urlString)
                }
            }
            if (loaded != null) {
                webView?.layoutParams = when {
                    // A fallback match with no fallback params, because the fallback width is zero
                    // or less, uses the primary params.
                    usedFallback -> fallbackLayoutParams ?: layoutParams
                    else -> layoutParams
                }

                return
            }
        }

        val width = companionAdViewWidth.toString()
        val height = companionAdViewHeight.toString()
        val wxh = " (${width}x$height"

        clearWebView()
        defaultPlayerLogger.trace { "The loaded companion ad doesn't have the right size:$wxh" }
    }

    /**
     * This function is a simple selection process that works as follows:
     * 1. It determines if any of the companion ads provide a render size that can fit within the
     *    provided render size.
     * 2. If a companion could fit, it determines the largest render size from these available
     *    companions.
     *
     * @return Point x and y that represent the best fit size, or null if no sizes match the criteria
     */
    public fun findBestCompanionAdViewSize(companionAds: List<CompanionAd>, containerWidth: Int, containerHeight: Int): Point? {
        // An ad that fits replaces the selection unless it is smaller than it in either dimension.
        // For example, in a 320x480 container with 300x250, 728x90 and 160x600, only 300x250 fits.
        // When sizes do not nest, such as 300x50 and 250x100, whichever comes first is kept.
        var selectedWidth = 0
        var selectedHeight = 0
        companionAds.forEach { companionAd ->
            val adWidth = companionAd.width
            val adHeight = companionAd.height

            if ((adWidth > containerWidth) or (adHeight > containerHeight)) return@forEach
            defaultPlayerLogger.trace { "Companion Ad size (width x height): $adWidth x $adHeight" }
            if ((selectedWidth > adWidth) or (selectedHeight > adHeight)) return@forEach
            selectedWidth = adWidth
            selectedHeight = adHeight
        }
        // Returns null when nothing fits or the only fitting ads have a zero dimension.
        if (selectedWidth <= 0 || selectedHeight <= 0) return null
        return Point(selectedWidth, selectedHeight)
    }

    private fun createLayoutParams(width: Int, height: Int): FrameLayout.LayoutParams {
        val paramWidth = densityPixelsToPixels(densityPixelsToPixelScale, width)
        val paramHeight = densityPixelsToPixels(densityPixelsToPixelScale, height)

        return FrameLayout.LayoutParams(paramWidth, paramHeight, Gravity.CENTER)
    }

    private fun createWebViewIfNeeded(resourceURL: String?) {
        // Only resource strings starting with "http" (which includes "https") create the WebView.
        // loadHTMLResource passes that prefix itself, so inline HTML always qualifies.
        if (!destroyed && resourceURL?.startsWith(BASE_URL_PROTOCOL) == true && webView == null) {
            val webView = WebView(context).also { this.webView = it }

            webView.apply {
                isFocusable = false
                isHorizontalScrollBarEnabled = false
                overScrollMode = WebView.OVER_SCROLL_NEVER
                scrollBarStyle = WebView.SCROLLBARS_OUTSIDE_OVERLAY
                isVerticalScrollBarEnabled = false
                // Starts hidden and becomes visible only when a non-blank page finishes loading.
                visibility = View.GONE
                setBackgroundColor(Color.TRANSPARENT)
            }.let {
                val client = WebClient().also { webViewClient = it }

                it.webViewClient = client
            }

            webView.settings.apply {
                javaScriptEnabled = true

                setSupportZoom(false)
                displayZoomControls = false
            }

            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)

            // Added with the primary params. showCompanionAdView replaces them after each
            // successful load.
            addView(webView, layoutParams)
        }
    }

    /**
     * Rounds to the nearest pixel. For example, 300 dp at scale 2.625 gives 787.5 + 0.5 = 788 px.
     */
    private fun densityPixelsToPixels(scale: Float, densityPixels: Int): Int =
        (densityPixels * scale + .5f).toInt()

    private fun hideWebView() {
        webView?.let {
            it.visibility = View.GONE
        }
    }

    private fun loadHTMLResource(htmlURI: String) {
        createWebViewIfNeeded(BASE_URL_PROTOCOL)

        webViewClient?.loadHTML(when {
            // The <html> check ignores case. A fragment without it is wrapped in a document whose
            // body fills the view with no margin or padding.
            htmlURI.lowercase(Locale.getDefault()).indexOf(HTML_HTMLT_TAG) == -1 ->
                """
        <html><head><style type="text/css">
        html, body {
          width:100%;
          height: 100%;
          margin: 0px;
          padding: 0px;
        }
        </style></head><body>$htmlURI</body></html>
        """.trimIndent()

            else -> htmlURI
        })
    }

    private fun loadStaticResource(url: String) {
        createWebViewIfNeeded(url)

        webViewClient?.loadCompanionAdView(url)
    }

    private fun clearWebView() {
        // With no client, no WebView was ever created, so "gone" is reported directly. Otherwise
        // clearing loads about:blank, and onCompanionAdGone only arrives later from
        // onPageFinished.
        webViewClient?.clearCompanionAdView() ?: onCleared()
    }

    private fun maybeFindCompanionAdWithSize(
        companionAds: List<CompanionAd>,
        width: Int,
        height: Int
    ): CompanionAd? {
        companionAds.forEach {
            if (it.width == width && it.height == height) {
                return it
            }
        }

        return null
    }

    private fun onCleared(): Unit? {
        return companionAdListener?.onCompanionAdGone(this)
    }

    private fun onError(adErrorMessage: String) {
        clearWebView()

        val description = adErrorMessage
        val error = Error(264963, description)

        defaultPlayerLogger.trace { error.getErrorMessage() }
        companionAdListener?.onCompanionAdError(this, error)
    }

    private fun onLoaded() {
        activeCompanionAd?.let { it.trackAdImpressions() }
        activeCompanionAd?.let { it.trackAdCreatives() }

        companionAdListener?.onCompanionAdVisible(this)
    }

    /**
     * @property onCompanionAdError Will be invoked when the webview failed to load the companion ad
     * content.
     *
     * @property onCompanionAdVisible Will be invoked when [loadHTMLResource(htmlURI: String)] or
     * [loadStaticResource(url: String)] succeeds.
     *
     * @property onCompanionAdGone Will be invoked when the companion ad content has been cleared.
     *
     * @property onCompanionAdClicked Will be invoked when the user interacts with the companion ad
     * content that has a click-through URL.
     */
    public interface CompanionAdListener {
        public fun onCompanionAdError(companionAdView: CompanionAdView, error: Error)

        public fun onCompanionAdVisible(companionAdView: CompanionAdView)
        public fun onCompanionAdGone(companionAdView: CompanionAdView)
        public fun onCompanionAdClicked(companionAdView: CompanionAdView, clickThroughURL: String?)
    }

    private fun showWebView() {
        webView?.visibility = View.VISIBLE
    }

    public inner class WebClient : WebViewClient(), View.OnTouchListener {
        @Volatile
        private var webViewClicked = false

        /**
         * Reads the outer webView. createWebViewIfNeeded assigns it before constructing this
         * client, so the touch listener is attached; reordering those steps would leave touches
         * unobserved.
         */
        init {
            webView?.setOnTouchListener(this)
        }

        private fun launchBrowser(externalUrl: String?) {
            externalUrl?.let {
                defaultPlayerLogger.trace { "Launching external ad: $externalUrl" }

                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(externalUrl))

                context.startActivity(intent)
            }
        }

        /**
         * Resets the flag first so one gesture reports one click. Because a touch reports its
         * click at once, only a DPAD_CENTER press leaves the flag set for the request and
         * navigation hooks below.
         */
        private fun onCompanionAdViewClicked() {
            webViewClicked = false
            activeCompanionAd?.let { companionAd ->
                companionAd.trackAdClicks()

                companionAd.clickThroughURL?.let {
                    companionAdListener?.onCompanionAdClicked(this@CompanionAdView, it)
                }
            }
        }

        private fun webViewToAdErrorMessage(webViewError: Int): String =
                when (webViewError) {
                    ERROR_HOST_LOOKUP -> "Server or proxy hostname lookup failed in Web View Client."
                    ERROR_TIMEOUT -> "Server connection timed out for Web View Client call."
                    else -> "Unknown failure has occurred."
                }

        public fun clearCompanionAdView() {
            loadCompanionAdView(ABOUT_BLANK)
        }

        public fun loadCompanionAdView(url: String) {
            val webView = webView

            if (webView != null) {
                // Logs only real ad loads, not clears and not the first load after a clear.
                if (ABOUT_BLANK != url && ABOUT_BLANK != webView.url) {
                    defaultPlayerLogger.trace { "Loading companion ad: $url" }
                }

                webViewClicked = false
                // loadUrl returns Unit, so this always returns. The code below runs only when
                // there is no WebView.
                webView.loadUrl(url).let {
                    return
                }
            }

            clearWebView()
            defaultPlayerLogger.trace { "Trying to load a companion ad after release() is called." }
        }

        public fun loadHTML(html: String) {
            val webView = webView

            if (webView != null) {
                defaultPlayerLogger.trace { "Loading Companion Ad's html: $html" }
                webViewClicked = false

                when {
                    html.contains(HTML_SCRIPT_TAG) -> {
                        webView.loadDataWithBaseURL(BASE_URL, html, BASE_DATA_MIME_TYPE, DATA_ENCODING, BASE_URL)

                        return
                    }

                    else -> {
                        webView.loadData(html, DATA_MIME_TYPE, DATA_ENCODING)

                        return
                    }
                }
            }

            clearWebView()
            defaultPlayerLogger.trace { "Trying to load a companion ad after release() is called." }
        }

        override fun onPageFinished(webView: WebView, url: String) {
            when {
                // about:blank is the clear marker: it hides the view and reports gone. Any other
                // finished page shows the view, tracks impressions and creatives for the active
                // ad, and reports visible.
                ABOUT_BLANK == url -> {
                    hideWebView()
                    onCleared()
                }

                else -> {
                    showWebView()
                    onLoaded()
                }
            }
        }

        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            if (request?.isForMainFrame == false) return
            error?.let {
                if (request != null) {
                    defaultPlayerLogger.trace {
                        val url = request.url
                        val description = it.description.toString()

                        "Companion Ad View error: $url Description:$description"
                    }
                }

                hideWebView()
                onError(webViewToAdErrorMessage(it.errorCode))
                clearCompanionAdView()
            }
        }

        /**
         * ACTION_DOWN reports a click at once and returns false so the WebView still gets the
         * press. ACTION_UP passes through too. Every other action, such as a move, is consumed
         * here and never reaches the page.
         */
        override fun onTouch(view: View, event: MotionEvent): Boolean =
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    webViewClicked = true
                    onCompanionAdViewClicked()

                    false
                }

                MotionEvent.ACTION_UP -> false
                else -> true
            }

        /**
         * Returning null lets every request load normally. This hook only turns a pending click
         * into a reported one.
         */
        override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
            if (webViewClicked) {
                post {
                    if (webViewClicked) {
                        onCompanionAdViewClicked()
                    }
                }
            }

            return null
        }

        /**
         * Returning true keeps every key except DPAD_CENTER away from the page. DPAD_CENTER
         * reaches the page and sets the flag, so the next request or navigation it causes is
         * reported as a click.
         */
        override fun shouldOverrideKeyEvent(view: WebView, event: KeyEvent): Boolean {
            return if (event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                webViewClicked = true
                false
            } else {
                true
            }
        }

        /**
         * A navigation that follows a flagged click is cancelled and reported through
         * onCompanionAdClicked instead. Unflagged navigations load inside the WebView.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            return if (webViewClicked) {
                onCompanionAdViewClicked()
                true
            } else false
        }
    }

    public companion object {
        private const val ABOUT_BLANK = "about:blank"
        private const val INVALID_INDEX = -1

        private const val BASE_DATA_MIME_TYPE = "text/html; charset=utf-8"
        private const val BASE_URL = "http://localhost/"
        private const val BASE_URL_PROTOCOL = "http"
        private const val DATA_ENCODING = "UTF-8"
        private const val DATA_MIME_TYPE = "text/html"

        private const val HTML_HTMLT_TAG = "<html>"
        private const val HTML_SCRIPT_TAG = "<script>"
    }
}

/*
 * A React Native view manager that turns an ad cue point, passed in as a prop, into a companion
 * banner ad shown inside a BannerView. It reports clicks, visibility and errors back to JavaScript
 * as device events, and each event carries the current player ID. Width, height and player ID
 * props are only stored in fields. They are read when the adCuepointEvent prop arrives and starts
 * a load, so a size set after that affects only the next load. A load builds a CompanionAdView,
 * passes the cue point metadata to a CompanionAdEventProcessor and, on success, swaps the new ad
 * view into the banner.
 */
package com.ixletor.playback

import android.util.Log
import android.view.Gravity
import android.widget.FrameLayout
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.ixletor.playback.view.BannerView
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.player.triton.ad.CompanionAdEventProcessor
import com.ixletor.vstb7.player.triton.view.CompanionAdView
import com.ixletor.vstb7.util.getApplicationContext
import viewprops.ViewProp

class QpNxgBannerViewManager : SimpleViewManager<BannerView>() {
    /**
     * Assigned in createViewInstance; the listener reads it, so no callback may fire before the
     * first view is created.
     */
    lateinit var reactContext: ReactContext
    /**
     * Stays -1 until the playerID prop arrives, and is sent as-is in every event.
     */
    private var mPlayerID: Int = -1

    /**
     * 300 by 250 is the size used when the width and height props are never set.
     */
    private var bannerWidth = 300
    private var bannerHeight = 250
    private var adCuePoint: ReadableMap? = null
    private var bannerView: BannerView? = null

    /**
     * One listener is shared by every CompanionAdView this manager creates. loadBannerView also
     * calls it directly when the processor fails.
     */
    private val companionAdListener: CompanionAdView.CompanionAdListener = object : CompanionAdView.CompanionAdListener {
        override fun onCompanionAdClicked(companionAdView: CompanionAdView, clickThroughURL: String?) {
            val params = Arguments.createMap()
            params.putString("bannerViewDidClick", clickThroughURL)
            sendEvent(reactContext, "bannerViewDidClick", params)
        }



        // Hiding an ad emits no event.
        override fun onCompanionAdGone(companionAdView: CompanionAdView) {}

        override fun onCompanionAdError(companionAdView: CompanionAdView, error: Error) {
            val params: WritableMap = toPlayerErrorJS(error)
            sendEvent(reactContext, "bannerViewFailed", params)
        }

        override fun onCompanionAdVisible(companionAdView: CompanionAdView) {
            val params = Arguments.createMap()
            params.putBoolean("bannerViewDidPresentAd", true)
            sendEvent(reactContext, "bannerViewDidPresentAd", params)
        }

        private fun sendEvent(
            reactContext: ReactContext?,
            eventName: String,
            params: WritableMap
        ) {
            if (reactContext == null) {
                return
            }
            Log.d("QpNxgPlayer", "sendEvent: >>$eventName<<")
            // Adds the player ID into the caller's map, so every event map is changed before it is
            // emitted.
            params.putInt("playerID", mPlayerID)
            reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit(eventName, params)
        }
    }

    public override fun createViewInstance(reactContext: ThemedReactContext): BannerView {
        Log.i("QpNxgBannerView", "created view")
        this.reactContext = reactContext
        return BannerView(reactContext)
    }

    private fun attachToView(bannerView: BannerView?, companionAdView: CompanionAdView?) {
        val layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
            Gravity.CENTER
        )
        layoutParams.gravity = Gravity.CENTER

        companionAdView?.let { view ->
            bannerView?.let { banner ->
                for (i in banner.childCount - 1 downTo 0) {
                    if (banner.getChildAt(i) is CompanionAdView) {
                        banner.removeViewAt(i)
                    }
                }
            }
            // Inserts at index 0 so the ad sits beneath any other children. Nothing is added when
            // bannerView is null.
            bannerView?.addView(view, 0, layoutParams)
        }
    }

    private fun loadBannerView() {
        // Extract and validate metadata
        val metadata = adCuePoint?.let { toAdCuepoints(it) }
        val vastInline = metadata?.vastInline
        val hasVastInline = vastInline != null && vastInline.isNotEmpty()

        val vastRemote = metadata?.vastRemote
        val hasVastRemote = vastRemote != null && vastRemote.isNotEmpty()

        val isValidVastRemote = metadata?.vastRemote?.let { !it.isBlank() } ?: false

        val isValidVastInline = metadata?.vastInline?.let { !it.isBlank() } ?: false

        // Loading continues when vastInline or vastRemote is a non-empty string. For example,
        // inline null with remote " " still proceeds, because the length check alone passes.
        if (!(hasVastInline || hasVastRemote || isValidVastRemote || isValidVastInline)) {
            return
        }

        // The ad view is built on the application context, not the themed context of the banner.
        val companionAdView = CompanionAdView(getApplicationContext())
        companionAdView.setCompanionAdViewSize(this.bannerWidth, this.bannerHeight)
        companionAdView.setCompanionAdListener(this.companionAdListener)

        // Show the companion ads once processed and attach them to the banner view
        val processor = CompanionAdEventProcessor()
        // Captured before the asynchronous callback, so a later cue point that replaces bannerView
        // does not redirect this result.
        val targetView = this.bannerView
        processor.processCompanionAdEvent(metadata) { companionAds, error ->
            companionAds?.let { ads ->
                companionAdView.showCompanionAdView(ads)
                attachToView(targetView, companionAdView)
            }
            // An error is reported only when no ads came back; if both are present, the ads are
            // shown and the error is dropped.
            if (companionAds == null && error != null) {
                companionAdListener.onCompanionAdError(companionAdView, error)
            }
        }
    }

    public override fun getName(): String {
        return COMPONENT_NAME
    }

    @ViewProp(name = "adCuepointEvent")
    fun setAdCuePointEvent(view: BannerView, adCuePoints: ReadableMap) {
        this.adCuePoint = adCuePoints
        // Every new cue point replaces the stored target view and starts a fresh load.
        this.bannerView = view
        loadBannerView()
    }

    @ViewProp(name = "height")
    fun setHeight(view: BannerView, height: Int) {
        this.bannerHeight = height
    }

    @ViewProp(name = "playerID")
    fun setPlayerId(view: BannerView, playerID: Int) {
        Log.i("QpNxgBannerView", "setPlayerID: $playerID")
        this.mPlayerID = playerID
    }

    @ViewProp(name = "width")
    fun setWidth(view: BannerView, width: Int) {
        this.bannerWidth = width
    }

    companion object {
        /**
         * Returned by getName, so it is the component name JavaScript uses.
         */
        private const val COMPONENT_NAME: String = "QpNxgBannerView"
    }
}

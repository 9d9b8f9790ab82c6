package com.ixletor.playback.view

import android.content.Context
import android.widget.FrameLayout

/**
 * The view of QpNxgBannerView: it holds the companion ad view that the view manager adds once a
 * cue point's companion ads are shown. React Native lays out only the views it knows, so a child
 * added later is measured and laid out here.
 */
class BannerView(context: Context) : FrameLayout(context) {

    override fun requestLayout() {
        super.requestLayout()
        post {
            measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
            )
            layout(left, top, right, bottom)
        }
    }
}

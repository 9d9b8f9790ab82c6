package com.ixletor.vstb7.player.ad

import android.view.View

import androidx.annotation.IntDef

/**
 * Defines the Ad overlay and its UI scope
 * How the Ad overlay handled when switching to different UI scope during Ad playback.
 */
data class AdOverlayUIScope(
        val view: View,
        @UIScope val uiScope: Int) {
    /**
     * SOURCE retention makes this a lint check only. At runtime any Int is accepted.
     */
    @Retention(AnnotationRetention.SOURCE)
    @IntDef(PLAYBACK_CONTROLS_UI_SCOPE, CLOSE_AD_UI_SCOPE, OTHER_UI_SCOPE, NOT_VISIBLE_UI_SCOPE)
    annotation class UIScope

    /**
     * These values are exactly the ones listed in UIScope. A new scope needs adding in both
     * places.
     */
    companion object {
        /**
         * Playback controls UI scope
         */
        const val PLAYBACK_CONTROLS_UI_SCOPE = 0
        /**
         * Close ads UI scope
         */
        const val CLOSE_AD_UI_SCOPE = 1
        /**
         * Other UI scope
         */
        const val OTHER_UI_SCOPE = 2
        /**
         * Not Visible UI scope
         */
        const val NOT_VISIBLE_UI_SCOPE = 3
    }
}

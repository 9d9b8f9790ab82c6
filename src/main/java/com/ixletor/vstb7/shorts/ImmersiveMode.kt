/*
 * Switches an Activity's window into an edge-to-edge layout with hidden bars, and back again.
 * SetupImmersiveMode lets content draw under the system bars and hides them, and
 * RevertImmersiveMode clears that same flag and shows the bars again. Both branch on API level:
 * from Android 11 (R) on they use the insets controller, and below it they use system UI
 * visibility flags.
 */
package com.ixletor.vstb7.shorts

import android.app.Activity
import android.os.Build
import android.view.View
import android.view.WindowManager
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

fun RevertImmersiveMode(activity: Activity) {
    activity.window.apply {
        clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        WindowCompat.setDecorFitsSystemWindows(this, true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val controller = WindowCompat.getInsetsController(this, decorView)
            controller.show(WindowInsetsCompat.Type.statusBars() or WindowInsetsCompat.Type.navigationBars())
            controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_DEFAULT
        } else @Suppress("deprecation", "DeprecatedCallableAddReplaceWith") run {
            // Assigning LAYOUT_STABLE alone replaces the whole flag set, which clears the hide,
            // fullscreen and immersive flags that Setup applies.
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        }
    }
}

internal fun SetupImmersiveMode(activity: Activity) {
    activity.window.apply {
        setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        WindowCompat.setDecorFitsSystemWindows(this, false)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val controller = WindowCompat.getInsetsController(this, decorView)
            controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            // Only the navigation bar is hidden here, so the status bar stays visible, whereas the
            // older branch also hides it with FULLSCREEN.
            controller.hide(WindowInsetsCompat.Type.navigationBars())
        } else @Suppress("deprecation", "DeprecatedCallableAddReplaceWith") run {
            decorView.apply {
                systemUiVisibility = (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
            }
        }
    }
}

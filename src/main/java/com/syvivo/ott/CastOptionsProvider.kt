/*
 * Builds the Cast framework configuration when the framework asks for it. The media notification
 * and the expanded controller both open ExpandedControlsActivity, and the options are tied to a
 * single receiver application ID.
 */
package com.syvivo.ott

import android.content.Context
import android.util.Log
import com.syvivo.ott.views.ExpandedControlsActivity
import com.google.android.gms.cast.framework.CastOptions
import com.google.android.gms.cast.framework.OptionsProvider
import com.google.android.gms.cast.framework.SessionProvider
import com.google.android.gms.cast.framework.media.CastMediaOptions
import com.google.android.gms.cast.framework.media.NotificationOptions

class CastOptionsProvider : OptionsProvider {
    private val TAG = "CastOptionsProvider"

    override fun getCastOptions(context: Context): CastOptions {
        // Order matters because the compact-view indices below point into this list: 1 and 3 pick
        // TOGGLE_PLAYBACK and STOP_CASTING, so REWIND and FORWARD appear only in the expanded
        // notification.
        val buttonActions: MutableList<String> = ArrayList()
        buttonActions.add("com.google.android.gms.cast.framework.action.REWIND")
        buttonActions.add("com.google.android.gms.cast.framework.action.TOGGLE_PLAYBACK")
        buttonActions.add("com.google.android.gms.cast.framework.action.FORWARD")
        buttonActions.add("com.google.android.gms.cast.framework.action.STOP_CASTING")

        // Second argument lists the actions shown in the compact notification view
        val notificationOptions = NotificationOptions.Builder()
            .setActions(buttonActions, intArrayOf(1, 3))
            .setTargetActivityClassName(ExpandedControlsActivity::class.java.name)
            .build()


        // The expanded controller activity is the same class the notification targets, so both
        // paths land on one screen.
        val mediaOptions = CastMediaOptions.Builder()
            .setNotificationOptions(notificationOptions)
            .setExpandedControllerActivityClassName(ExpandedControlsActivity::class.java.name)
            .build()

        val receiverApplicationId = "YOUR_CAST_RECEIVER_APP_ID"
        // The ID is logged at debug level and then passed unchanged to the builder.
        Log.d(TAG, "Receiver Application ID: $receiverApplicationId")

        return CastOptions.Builder()
            .setReceiverApplicationId(receiverApplicationId)
            .setCastMediaOptions(mediaOptions).build()
    }

    /**
     * Returning null adds no session providers beyond the framework's own.
     */
    override fun getAdditionalSessionProviders(context: Context): MutableList<SessionProvider?>? {
        return null
    }
}

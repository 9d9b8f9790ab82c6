/*
 * Lets JavaScript, through the CastControl module, open ExpandedControlsActivity with media
 * details. The incoming map is parsed by MediaMapper.factory.parseVideoInfo and attached as the
 * metaData extra.
 */
package com.syvivo.ott.reactbridge

import android.content.Intent
import com.syvivo.ott.views.ExpandedControlsActivity
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import dravoro.MediaMapper

/**
 * Bridge module that lets JS open the expanded cast controls
 */
class QPNxgChromeCastControlModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(
    reactContext
) {

  override fun getName(): String {
    return "CastControl"
  }

  @ReactMethod
  fun startCastControlActivity(metaDataInfoJs: ReadableMap) {
    val metaData = MediaMapper.factory.parseVideoInfo(metaDataInfoJs)
    val activity = reactApplicationContext
    val activityIntent = Intent(activity, ExpandedControlsActivity::class.java)
    // The intent starts from the application context rather than an activity, and Android allows
    // that only with FLAG_ACTIVITY_NEW_TASK.
    activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    activityIntent.putExtra("metaData", metaData)
    activity.startActivity(activityIntent)
  }
}

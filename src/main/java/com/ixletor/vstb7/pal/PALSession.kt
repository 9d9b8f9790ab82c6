package com.ixletor.vstb7.pal

import android.view.MotionEvent
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error

/**
 * Create one instance per piece of video content through PALFactory.createPALSession.
 */
public interface PALSession {

   /**
    * Suspends until PAL loads a nonce manager. Success carries the nonce. Failure carries an Error
    * with code SESSION_INIT_FAILURE. Until this succeeds, the touch, click and playback methods
    * below do nothing.
    */
   public suspend fun initialize(): Result<String, Error>

   /**
    * **IMPORTANT**: Invoke this method with [Activity.dispatchTouchEvent] to notify this session that the user has touched the
    * player view of the application. This is especially important in apps where users are able to pause, resume or skip ads.
    *
    * @param motionEvent the object that was passed along [Activity.dispatchTouchEvent]
    */
   public fun onVideoViewTouch(motionEvent: MotionEvent)

   /**
    * **IMPORTANT**: Invoke this method with [AdDisplayContainer.setAdContainer] to notify this session that the user has clicked the
    * ad view. This is especially important in apps where users are able to pause, resume or skip ads.
    */
   public fun sendClick()

   /**
    * Invoke this method after you have fully played the video content played in
    * the player view. Failure to do so can result in incorrect viewability and
    * other metrics.
    */
   public fun sendPlaybackEnd()

   /**
    * Invoke this method before starting playback of the video content.
    * This notifies PAL that the video content will be viewed, thereby allowing it to
    * register a video view for that content ID as long as ad request happened in
    * this session. If you don't explicitly call this method, PAL will only
    * register a view if you have a preroll ad break enabled.
    */
   public fun sendPlaybackStart()
}

/*
 * Forwards player and app events from JavaScript to analytics, either through the static
 * AnalyticsHub or through the video and ad analytics objects held by the QPNxgConvivaReporter
 * singleton. That singleton is the only shared state here: buildConvivaAnalytics stores the
 * objects, the record and metadata methods read them, and releaseConvivaState releases and clears
 * them. Video-level events therefore have an effect only between a build and a release. Playback
 * start, stream URL changes and similar calls also keep copies of isLive, viewerId and the stream
 * URL in the reporter.
 */
package com.ixletor

import app.analytics.AnalyticsHub
import app.analytics.ErrorSeverity
import app.analytics.LogLevel
import analytics.PlayerEvent
import android.util.Log
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap

/**
 * React Native bridge to the Conviva analytics. Each method resolves its promise with null on
 * success and rejects it on RuntimeException. When one of QPNxgConvivaReporter's analytics
 * objects is null, the ?. chain skips the call and the promise still resolves.
 */
class QPNxgConvivaModule(val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {
    /**
     * MODULE_NAME serves as both the log tag and the name returned by getName, so renaming it
     * changes the name JavaScript uses to find the module.
     */
    companion object {
        private const val MODULE_NAME = "QPNxgConvivaModule"
    }
  init {
    Log.i(MODULE_NAME, "QPNxgConvivaModule Module created")
  }
  /**
   * React Native registers the module under this name in NativeModules.
   */
  override fun getName(): String {
    return MODULE_NAME
  }

  @ReactMethod
  fun buildConvivaAnalytics(promise: Promise) {
    try {
      // Video analytics must exist before ad analytics, because the ad object is built from it.
      val videoAnalytics = AnalyticsHub.buildVideoAnalytics(reactContext.applicationContext)
      QPNxgConvivaReporter.getInstance().setVideoAnalytics(videoAnalytics)

      val adAnalytics = AnalyticsHub.buildAdAnalytics(reactContext.applicationContext, videoAnalytics)
      QPNxgConvivaReporter.getInstance().initAdVideoAnalytics(adAnalytics)
      promise.resolve(null)
    } catch (e: RuntimeException) {
      promise.reject(e)
    }
  }

  @ReactMethod
  fun initConviva(customerKey: String, gatewayURL: String, promise: Promise) {
      try {
          // Settings are built here and passed to init along with the customer key
          val info = HashMap<String, Any>()
          // The gateway URL comes from the caller, while the log level below is always DEBUG
          // whatever the caller passes.
          info["gatewayUrl"] = gatewayURL
          info["logLevel"] = LogLevel.DEBUG
          AnalyticsHub.initWithSettings(reactContext.applicationContext, customerKey, info)
          promise.resolve(null)
        } catch (e: RuntimeException) {
          promise.reject(e)
        }

  }


   @ReactMethod
   fun recordConvivaAppBackground(promise: Promise) {
       try {
           // App lifecycle reports go straight to the hub, so they do not depend on
           // buildConvivaAnalytics having run.
           AnalyticsHub.reportAppBackgrounded()
           promise.resolve(null)
       } catch (e: RuntimeException) {
           promise.reject(e)
       }
   }

   @ReactMethod
   fun recordConvivaAppForeground(promise: Promise) {
       try {
           AnalyticsHub.reportAppForegrounded()
           promise.resolve(null)
       } catch (e: RuntimeException) {
           promise.reject(e)
       }
   }


   @ReactMethod
   fun recordConvivaUserWaitEnded(promise: Promise) {
       try {
           // The event is sent by the string form of the PlayerEvent constant.
           QPNxgConvivaReporter.getInstance().getVideoAnalytics()?.reportEvent(PlayerEvent.USER_WAIT_ENDED.toString())
           promise.resolve(null)
       } catch (e: RuntimeException) {
           promise.reject(e)
       }
   }


   @ReactMethod
   fun recordConvivaUserWaitStarted(promise: Promise) {

      try {
          QPNxgConvivaReporter.getInstance().getVideoAnalytics()?.reportEvent(PlayerEvent.USER_WAIT_STARTED.toString())
          promise.resolve(null)
      } catch (e: RuntimeException) {
          promise.reject(e)
      }
   }


   @ReactMethod
   fun recordPlaybackError(message: String, promise: Promise) {
      try {
          // A failure goes through reportPlaybackFailure, whereas recordPlaybackWarning uses
          // reportError with WARNING severity.
          QPNxgConvivaReporter.getInstance().getVideoAnalytics()?.reportPlaybackFailure(message)
          promise.resolve(null)
      } catch (e: RuntimeException) {
          promise.reject(e)
      }
   }

   @ReactMethod
   fun recordPlaybackStart(options: ReadableMap, promise: Promise) {
       try {
           // Values are typed Any? because ReadableMap.getString may return null for a key that is
           // present with a null value.
           val contentInfo: MutableMap<String, Any?> = HashMap()
           // Each field falls back to a default when its key is absent, so an empty map yields
           // isLive false, viewerId "ANONYMOUS" and "NA" everywhere else. A key of the wrong type
           // makes the getter throw, which rejects the promise.
           val isLive =
               if (options.hasKey("isLive")) options.getBoolean("isLive") else false
           val viewerId =
               if (options.hasKey("viewerId")) options.getString("viewerId") else "ANONYMOUS"
           val mediaName =
               if (options.hasKey("mediaName")) options.getString("mediaName") else "NA"
           val playerName =
               if (options.hasKey("playerName")) options.getString("playerName") else "NA"
           // Both affiliate and brand read the "brand" key, so c3.cm.affiliate and c3.cm.brand
           // always carry the same value.
           val affiliate =
               if (options.hasKey("brand")) options.getString("brand") else "NA"
           val assetId = if (options.hasKey("assetId")) options.getString("assetId") else "NA"
           val assetProvider =
               if (options.hasKey("assetProvider")) options.getString("assetProvider") else "NA"
           val channel = if (options.hasKey("channel")) options.getString("channel") else "NA"
           val contentCategory =
               if (options.hasKey("contentCategory")) options.getString("contentCategory") else "NA"
           val contentType =
               if (options.hasKey("contentType")) options.getString("contentType") else "NA"
           val episodeNumber =
               if (options.hasKey("episodeNumber")) options.getString("episodeNumber") else "NA"
           val showTitle = if (options.hasKey("showTitle")) options.getString("showTitle") else "NA"
           val seasonNumber =
               if (options.hasKey("seasonNumber")) options.getString("seasonNumber") else "NA"
           val seriesName = if (options.hasKey("seriesName")) options.getString("seriesName") else "NA"
           val genre = if (options.hasKey("genre")) options.getString("genre") else "NA"
           val primaryGenre =
               if (options.hasKey("primaryGenre")) options.getString("primaryGenre") else "NA"
           val brand =
               if (options.hasKey("brand")) options.getString("brand") else "NA"
           val defaultResource =
               if (options.hasKey("cdnName")) options.getString("cdnName") else "NA"

           contentInfo["Conviva.assetName"] = mediaName
           contentInfo["Conviva.isLive"] = isLive
           contentInfo["Conviva.playerName"] = playerName
           contentInfo["Conviva.viewerId"] = viewerId
           contentInfo["c3.cm.affiliate"] = affiliate
           contentInfo["c3.cm.id"] = assetId
           // The name tag takes assetProvider, not the media name, and the genre tags below are
           // crossed: c3.cm.genre gets primaryGenre and c3.cm.genreList gets genre.
           contentInfo["c3.cm.name"] = assetProvider
           contentInfo["c3.cm.channel"] = channel
           contentInfo["c3.cm.contentType"] = contentType
           contentInfo["c3.cm.episodeNumber"] = episodeNumber
           contentInfo["c3.cm.showTitle"] = showTitle
           contentInfo["c3.cm.categoryType"] = contentCategory
           contentInfo["c3.cm.seasonNumber"] = seasonNumber
           contentInfo["c3.cm.seriesName"] = seriesName
           contentInfo["c3.cm.genre"] = primaryGenre
           contentInfo["c3.cm.genreList"] = genre
           contentInfo["c3.cm.brand"] = brand
           // The default resource comes from the caller's "cdnName" key.
           contentInfo["Conviva.defaultResource"] = defaultResource
           // The literal text "Null" is stored here, not a null value.
           contentInfo["c3.cm.utmTrackingUrl"] = "Null"

           // Metadata is only sent when video analytics exists, but setLive and setViewerId below
           // store their values in the reporter regardless.
           QPNxgConvivaReporter.getInstance().getVideoAnalytics()?.setContentMetadata(contentInfo)
           QPNxgConvivaReporter.getInstance().setLive(isLive)
           QPNxgConvivaReporter.getInstance().setViewerId(viewerId)
           promise.resolve(null)
       } catch (e: RuntimeException) {
           promise.reject(e)
       }
   }

   @ReactMethod
   fun recordPlaybackWarning(message: String, promise: Promise) {
       try {
           QPNxgConvivaReporter.getInstance().getVideoAnalytics()?.reportError(message, ErrorSeverity.WARNING)
           promise.resolve(null)
       } catch (e: RuntimeException) {
           promise.reject(e)
       }
   }

   @ReactMethod
   fun releaseConvivaState(promise: Promise) {
       try {
           // Teardown runs in this order: clean up and release video, release ad, release the hub,
           // then clear both references so later ?. calls skip. If any step throws, the remaining
           // steps are skipped and the references stay set.
           QPNxgConvivaReporter.getInstance().getVideoAnalytics()?.cleanUp()
           QPNxgConvivaReporter.getInstance().getVideoAnalytics()?.release()
           QPNxgConvivaReporter.getInstance().getAdAnalytics()?.release()
           AnalyticsHub.release()
           QPNxgConvivaReporter.getInstance().setVideoAnalytics(null)
           QPNxgConvivaReporter.getInstance().setAdAnalytics(null)
           promise.resolve(null)
       } catch (e: RuntimeException) {
           promise.reject(e)
       }
   }

   @ReactMethod
   fun setMediaUrl(mediaUrl: String, promise: Promise) {
    try {
        val contentInfo: MutableMap<String, Any> = HashMap()
        // updateMetadata merges this single key into the session, unlike the full
        // setContentMetadata call made in recordPlaybackStart.
        contentInfo["Conviva.streamUrl"] = mediaUrl
        QPNxgConvivaReporter.getInstance().getVideoAnalytics()?.updateMetadata(contentInfo)
        // The URL is stored in the reporter even when no video analytics exists.
        QPNxgConvivaReporter.getInstance().setStreamURL(mediaUrl)
        promise.resolve(null)
    } catch (e: RuntimeException) {
        promise.reject(e)
    }
   }

    @ReactMethod
    fun updateProgramTitle(programTitle: String,promise: Promise) {
        try {
            val contentInfo: MutableMap<String, Any> = HashMap()
            // The same title replaces both the show title and the asset name.
            contentInfo["c3.cm.showTitle"] = programTitle
            contentInfo["Conviva.assetName"] = programTitle
            QPNxgConvivaReporter.getInstance().getVideoAnalytics()?.updateMetadata(contentInfo)
            promise.resolve(null)
        } catch (e: RuntimeException) {
            promise.reject(e)
        }
    }
}

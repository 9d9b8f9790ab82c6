/*
 * Exposes Cast control to JavaScript as a React Native module, with each bridge method forwarding
 * to a CastManager and its cast player. initWithConfig must run first, because until it creates
 * the manager every call reaches it through safe calls and does nothing, though the promises still
 * resolve. authorizeUserData fetches a user token through the PlatformAuthorizer delegate, keeps
 * it in authToken and registers it with the manager. castMedia converts the JS maps into a
 * CastAuthConfig, and startCasting builds a CastAsset carrying the stored token plus Cast
 * MediaMetadata, then loads it. Most methods launch their work in a fresh main-dispatcher
 * coroutine and settle the promise from there.
 */
package com.ixletor.cast

import android.net.Uri
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.framework.CastState
import com.google.android.gms.common.images.WebImage
import com.ixletor.CastAuthConfig
import com.ixletor.ConversionUtils
import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.async.Callback
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.cast.CastManager
import com.ixletor.vstb7.cast.model.CastAsset
import com.ixletor.vstb7.cast.model.CastPlatformAsset
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.platform.PlatformAuthorizer
import com.ixletor.vstb7.platform.UserAuthorizationData
import com.ixletor.vstb7.platform.model.ConsumptionType
import com.ixletor.vstb7.player.model.PlaybackState
import com.ixletor.vstb7.player.model.TrackVariantInfo
import com.ixletor.playback.trackVariantInfoFrom
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * The player listener and the state listener are created once per module instance and reused
 * across every manager and player it touches.
 */
class QPNxgCastAuthorizerModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  /**
   * Null until initWithConfig; isConfigured reports only whether this has been set.
   */
  var castManager: CastManager? = null
  /**
   * attachListener adds and detachListener removes this same instance, so a removal always matches
   * an earlier add.
   */
  private var listener: CastPlayerListener = CastPlayerListener(reactContext)
  /**
   * Registered on each manager that initWithConfig creates.
   */
  private val castManagerStateListener: CastStateListener = CastStateListener(reactContext)
  /**
   * Replaced by the access token on each successful authorizeUserData and copied into every
   * CastAsset, so media cast before authorizing carries the initial empty string.
   */
  internal var authToken: String = ""

  // region - Logger
  private val logger = FoundationFactory.defaultPlatformFactory().loggerWith {
    tag("QPNxgCastAuthorizer")
    maxVerboseLevel(Logger.Level.WARN)
    prefixCallSiteInfo(true)
  }
  // endregion

  // region - Exposed functions

  private suspend fun acquireUserAuthorizationData(): Result<UserAuthorizationData, Error> {
    // Suspends until CompletionCallback receives a non-null value or error; the early returns in
    // acquireUserAuthorizationDataInner never complete it, so authorizeUserData rejects before
    // that case.
    return suspendCancellableCoroutine { continuation ->
      acquireUserAuthorizationDataInner(CompletionCallback(continuation))
    }
  }

  /**
   * Fallback used when no recognized metadata media type is given; it expects a lowercased catalog
   * type, so "tvepisode" gives MEDIA_TYPE_TV_SHOW and any unlisted value gives MEDIA_TYPE_GENERIC.
   */
  private fun getMetadataMediaTypeFromCatalogType(catalogType: String): Int {
    return when (catalogType) {
      "movie" -> MediaMetadata.MEDIA_TYPE_MOVIE
      "tvepisode" -> MediaMetadata.MEDIA_TYPE_TV_SHOW
      "webepisode" -> MediaMetadata.MEDIA_TYPE_TV_SHOW
      "episode" -> MediaMetadata.MEDIA_TYPE_TV_SHOW
      else -> MediaMetadata.MEDIA_TYPE_GENERIC
    }
  }

  /**
   * Does nothing when there is no manager or cast player. It runs inside castMedia's try, so
   * ConsumptionType.valueOf throwing IllegalArgumentException for a name that matches no constant
   * after uppercasing is caught and logged there.
   */
  private fun startCasting(config: CastAuthConfig) {
    logger.debug { "startCasting" }

    castManager?.castPlayer?.let { castPlayer ->
      val castPlatformAsset = CastPlatformAsset(
        mediaID = config.mediaId,
        consumptionType = config.consumptionType.uppercase()
          .let { ConsumptionType.valueOf(it) },
        catalogType = config.catalogType.lowercase(),
        mediaType = config.mediaType,
        drmScheme = config.drmType,
        playbackMode = config.playbackMode,
        eventId = config.eventId,
        startTime = config.startTime,
        endTime = config.endTime,
        initialPlaybackPositionMs = config.initialPlaybackPositionMs,
        urlParameters = config.urlParameters
      )
      // The token is whatever authorizeUserData last stored at the moment this runs.
      val castAsset = CastAsset(
        userAuthToken = authToken,
        platformAsset = castPlatformAsset,
        headers = config.headers,
        flAnalyticsData = config.flAnalyticsData,
        videoAnalyticsData = config.videoAnalyticsData,
        metadata = config.metadata,
        bookmarkData = config.bookmarkData,
      )

      // An explicit metadata media type name wins, so "MEDIA_TYPE_MOVIE" maps straight to its
      // constant; null or an unknown name falls back to the catalog type, so catalog "Episode" is
      // lowercased and becomes MEDIA_TYPE_TV_SHOW.
      val metadataMediaType =
        toCastMetadataMediaType(config.metadataMediaType)
          ?: getMetadataMediaTypeFromCatalogType(
            config.catalogType.lowercase()
          )

      val mediaMetadata = MediaMetadata(metadataMediaType).apply {
        putString(MediaMetadata.KEY_TITLE, config.title)
        // Optional season, episode, series title and subtitle are only written when present, and
        // the numbers are converted to Int before storing.
        config.seasonNumber?.let { putInt(MediaMetadata.KEY_SEASON_NUMBER, it.toInt()) }
        config.episodeNumber?.let { putInt(MediaMetadata.KEY_EPISODE_NUMBER, it.toInt()) }
        config.seriesTitle?.let { putString(MediaMetadata.KEY_SERIES_TITLE, it) }
        config.subtitle?.let { putString(MediaMetadata.KEY_SUBTITLE, it) }
        addImage(WebImage(Uri.parse(config.uri)))
      }

      // Loading runs in a separate coroutine, so startCasting returns before the load happens and
      // exceptions thrown by loadMedia don't reach castMedia's catch.
      CoroutineScope(Dispatchers.Main).launch {
        castPlayer.loadMedia(castAsset, mediaMetadata)
      }
    }
  }

  /**
   * Maps the Cast SDK constant names, passed as strings, to their integer values. Null or any
   * other name returns null so the caller can fall back to the catalog type.
   */
  private fun toCastMetadataMediaType(mediaType: String?): Int? {
    return when (mediaType) {
      "MEDIA_TYPE_USER" -> MediaMetadata.MEDIA_TYPE_USER
      "MEDIA_TYPE_MOVIE" -> MediaMetadata.MEDIA_TYPE_MOVIE
      "MEDIA_TYPE_TV_SHOW" -> MediaMetadata.MEDIA_TYPE_TV_SHOW
      "MEDIA_TYPE_MUSIC_TRACK" -> MediaMetadata.MEDIA_TYPE_MUSIC_TRACK
      "MEDIA_TYPE_PHOTO" -> MediaMetadata.MEDIA_TYPE_PHOTO
      "MEDIA_TYPE_AUDIOBOOK_CHAPTER" -> MediaMetadata.MEDIA_TYPE_AUDIOBOOK_CHAPTER
      "MEDIA_TYPE_GENERIC" -> MediaMetadata.MEDIA_TYPE_GENERIC
      else -> null
    }
  }

  @ReactMethod
  fun attachListener(promise: Promise) {
    logger.debug { "attachListener" }

    // The promise resolves even when no cast player exists and no listener gets added.
    CoroutineScope(Dispatchers.Main).launch {
      castManager?.castPlayer?.addListener(listener)

      promise.resolve(null)
    }
  }

  @ReactMethod
  fun authorizeUserData(request: ReadableMap, promise: Promise) {
    logger.debug { "authorizeUserData" }

    val platformClient = ConversionUtils.platformClientFrom(request.getMap("platformClient"))
    val castDeviceId = request.getString("castDeviceID")

    // A null or blank device id rejects the promise and returns here.
    if (castDeviceId.isNullOrBlank()) {
      logger.warn { "castDeviceID not found" }
      promise.reject("E_CAST_DEVICE_ID", "castDeviceID not found")
      return
    }

    // Without an authorizer or its delegate the token request would never complete.
    if (PlatformAuthorizer.instance?.userAuthorizationDelegate == null) {
      promise.reject("E_USER_AUTHORIZATION", "PlatformAuthorizer not configure yet")
      return
    }

    // The token fetch suspends this coroutine until the delegate reports back through
    // CompletionCallback.
    CoroutineScope(Dispatchers.Main).launch {
      val result = acquireUserAuthorizationData()
      when (result) {
        is Result.Success -> {
          logger.debug { "user access token received." }
          // The token is stored before registration, so it is kept for later castMedia calls even
          // when no manager exists to register it with.
          authToken = result.value.accessToken
          withContext(Dispatchers.Main) {
            castManager?.registerUserData(platformClient, castDeviceId, authToken)
          }
          promise.resolve(null)
        }

        is Result.Failure -> {
          logger.warn { "Failed to acquire user access token: ${result.value}" }
          // The error's string form goes into both the log and the rejection message.
          promise.reject("E_USER_AUTHORIZATION", "Failed to acquire user access token: ${result.value}")
        }
      }
    }
  }

  @ReactMethod
  fun castMedia(
    request: ReadableMap,
    mediaOptions: ReadableMap?,
    analyticsOptions: ReadableMap?,
    trackOptions: ReadableMap?,
    extraOptions: ReadableMap?
  ) {
    logger.debug { "castMedia::$request" }

    CoroutineScope(Dispatchers.Main).launch {
      try {
        // A player already in STARTED state is stopped first, so the new media replaces what is
        // playing.
        if (castManager?.castPlayer?.playbackState == PlaybackState.STARTED) {
          castManager?.castPlayer?.stop()
        }
        // Conversion and startCasting share the try, so any RuntimeException from either is only
        // logged; this method has no promise to report failure to JS.
        val castAuthConfig =
          ConversionUtils.castAuthConfigFrom(
            request,
            mediaOptions,
            analyticsOptions,
            trackOptions,
            extraOptions
          )
        startCasting(castAuthConfig)
      } catch (e: RuntimeException) {
        logger.warn { "castMedia failed: $e" }
      }
    }
  }

  @ReactMethod
  fun detachListener(promise: Promise) {
    logger.debug { "detachListener" }

    CoroutineScope(Dispatchers.Main).launch {
      castManager?.castPlayer?.removeListener(listener)

      promise.resolve(null)
    }
  }

  @ReactMethod
  fun dispose(promise: Promise) {
    logger.debug { "dispose" }

    CoroutineScope(Dispatchers.Main).launch {
      // Disposal runs later on the main thread, but the promise resolves at once. castManager
      // keeps its reference, so isConfigured still reports true afterward.
      castManager?.dispose()
    }

    promise.resolve(null)
  }

  @ReactMethod
  fun getCastPlaybackState(promise: Promise) {
    logger.debug { "getCastPlaybackState" }

    CoroutineScope(Dispatchers.Main).launch {
      try {
        // Resolves the PlaybackState enum name, or an empty string when the manager, player or
        // state is missing.
        promise.resolve(castManager?.castPlayer?.playbackState?.name ?: "")
      } catch (e: RuntimeException) {
        promise.reject(e)
      }
    }
  }

  @ReactMethod
  fun getCastState(promise: Promise) {
    logger.debug { "getCastState" }

    CoroutineScope(Dispatchers.Main).launch {
      try {
        // Maps the Cast SDK state constants to JS strings; a missing manager or context, or any
        // other state value, resolves null.
        promise.resolve(
          when (castManager?.castContext?.castState) {
            CastState.CONNECTED -> "connected"
            CastState.CONNECTING -> "connecting"
            CastState.NOT_CONNECTED -> "notConnected"
            CastState.NO_DEVICES_AVAILABLE -> "noDevicesAvailable"
            else -> null
          }
        )
      } catch (e: RuntimeException) {
        promise.reject(e)
      }
    }
  }

  /**
   * React Native exposes the module to JavaScript under this name.
   */
  override fun getName(): String {
    return "QPNxgCastAuthorizer"
  }

  @ReactMethod
  fun initWithConfig(promise: Promise) {
    logger.debug { "initWithConfig" }

    val context = reactContext.applicationContext
    // Replaces any earlier manager, whose state listener is unregistered, and the state listener
    // is registered before the field is assigned.
    castManager?.unregisterCastManagerStateListener()
    // The new manager is created from the application context.
    castManager = CastManager(context).also {
      it.registerCastManagerStateListener(castManagerStateListener)
    }
    promise.resolve(null)
  }

  @ReactMethod
  fun isConfigured(promise: Promise) {
    logger.debug { "isConfigured" }

    promise.resolve(castManager != null)
  }

  @ReactMethod
  fun pauseCast(promise: Promise) {
    logger.debug { "pauseCast" }

    CoroutineScope(Dispatchers.Main).launch {
      try {
        castManager?.castPlayer?.pause()
        promise.resolve(null)
      } catch (e: RuntimeException) {
        promise.reject(e)
      }
    }
  }

  @ReactMethod
  fun playCast(promise: Promise) {
    logger.debug { "playCast" }

    CoroutineScope(Dispatchers.Main).launch {
      try {
        castManager?.castPlayer?.play()
        promise.resolve(null)
      } catch (e: RuntimeException) {
        promise.reject(e)
      }
    }
  }

  @ReactMethod
  fun seek(position: Int, promise: Promise) {
    logger.debug { "seek" }

    CoroutineScope(Dispatchers.Main).launch {
      try {
        // The JS Int position is widened to Long for the player.
        castManager?.castPlayer?.seek(position.toLong())
        promise.resolve(null)
      } catch (e: RuntimeException) {
        promise.reject(e)
      }
    }
  }

  @ReactMethod
  fun setCastPreferredTrackVariant(
    trackVariantTypeJS: String,
    trackVariantInfoJS: ReadableMap,
    promise: Promise
  ) {
    logger.debug { "setCastPreferredTrackVariant" }

    CoroutineScope(Dispatchers.Main).launch {
      try {
        // valueOf needs the string to match a Type constant exactly; otherwise it throws
        // IllegalArgumentException and the catch rejects the promise.
        val variant = TrackVariantInfo.Type.valueOf(trackVariantTypeJS)
        castManager?.castPlayer?.setPreferredTrackVariant(
          variant,
          trackVariantInfoFrom(trackVariantInfoJS)
        )
        promise.resolve(null)
      } catch (e: RuntimeException) {
        promise.reject(e)
      }
    }
  }

  @ReactMethod
  fun showExpandedControls(disableLiveProgressbar: Boolean, promise: Promise) {
    // Resolves at once without doing anything; both parameters are ignored.
    logger.debug { "Not supported" }
    promise.resolve(null)
  }

  @ReactMethod
  fun stopCast(promise: Promise) {
    logger.debug { "stopCast" }

    CoroutineScope(Dispatchers.Main).launch {
      try {
        castManager?.castPlayer?.stop()
        promise.resolve(null)
      } catch (e: RuntimeException) {
        promise.reject(e)
      }
    }
  }

  // endregion

  // region - Helper functions

  @Suppress("ReturnCount")
  private fun acquireUserAuthorizationDataInner(
    callback: Callback<UserAuthorizationData, Error>
  ) {
    // authorizeUserData checks both of these before calling, so these returns only matter if the
    // authorizer or delegate changes in between.
    val platformAuthorizer = PlatformAuthorizer.instance ?: return
    val userAuthDelegate = platformAuthorizer.userAuthorizationDelegate ?: return
    // The delegate's result is passed on with only one side set, and a value takes precedence when
    // both are present.
    userAuthDelegate.fetchUserAuthorizationToken { userAuthData, error ->
      if (userAuthData == null && error == null) {
        // This throws inside the delegate's callback, so the callback is never completed and the
        // suspended caller is not resumed by this path.
        throw IllegalStateException("Either UserAuthorizationData instance or Error instance should be non-null")
      }

      if (userAuthData != null) {
        callback.complete(userAuthData, null)
      } else if (error != null) {
        callback.complete(null, error)
      }
    }
  }

  // endregion
}

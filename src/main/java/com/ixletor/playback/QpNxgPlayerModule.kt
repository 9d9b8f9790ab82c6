/*
 * Exposes a React Native module that creates media players for JavaScript, keys each one by an
 * integer id, and drives it. createPlayer reads a config map and picks a build path: a plainly
 * built player, a Triton audio stream, or the createBrightcovePlayer and createMediaTailorPlayer
 * paths, which run in coroutines. configureAdditionalCapabilities then wraps the player in ad,
 * SSAI, promo and composable layers and stores the outermost one in playerList. Every other
 * @ReactMethod looks the player up by id, mostly through withPlayerFor and its siblings, which
 * reject the promise on an unknown id or a RuntimeException. Listeners, heartbeat managers and
 * configs live in parallel maps keyed by the same id.
 */
package com.ixletor.playback

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.util.Log
import android.util.TypedValue
import android.view.ViewGroup

import androidx.collection.ArrayMap

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.ixletor.ConversionUtils
import com.ixletor.readableToMap
import com.ixletor.QPNxgContentAuthorizerModule
import com.ixletor.QPNxgConvivaReporter
import com.ixletor.playback.activity.PlayerActivity
import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.QPDataBus
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.heartbeat.HeartbeatManager
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.platform.model.LicenseRefreshAsset
import com.ixletor.vstb7.platform.player.PlatformPlayer
import com.ixletor.vstb7.player.AudioLanguageInfo
import com.ixletor.vstb7.player.ComposablePlayer
import com.ixletor.vstb7.player.MediaPlaylistItem
import com.ixletor.vstb7.player.composablePlayerWith
import com.ixletor.vstb7.player.detachRendererView
import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.ad.AdComposedPlayer
import com.ixletor.vstb7.player.ad.IMAAdUIVisibilityPreference
import com.ixletor.vstb7.player.ad.mediatailor.configuration.AvailSuppression
import com.ixletor.vstb7.player.ad.mediatailor.configuration.OverlayAvailsMode
import com.ixletor.vstb7.player.ad.mediatailor.configuration.SessionConfiguration
import com.ixletor.vstb7.player.ad.mediatailor.configuration.SessionReportingMode
import com.ixletor.vstb7.player.drm.DRMDelegate
import com.ixletor.vstb7.player.ima.IMAAdsPlayerFactory
import com.ixletor.vstb7.player.ima.IMADaiAdsPlayerBuilder
import com.ixletor.vstb7.player.ima.IMAPlayer
import com.ixletor.vstb7.player.ima.model.csai.CSAIAdsRequest
import com.ixletor.vstb7.player.ima.model.ssai.SSAIAdsRequest
import com.ixletor.vstb7.player.ima.model.ssai.live.LiveSSAIAdsRequest
import com.ixletor.vstb7.player.ima.model.ssai.vod.VodSSAIAdsRequest
import com.ixletor.vstb7.player.internal.promo.PromoPlayer
import com.ixletor.vstb7.player.model.DRMScheme
import com.ixletor.vstb7.player.model.MediaType
import com.ixletor.vstb7.player.model.PlaybackState
import com.ixletor.vstb7.player.model.PlayerContext
import com.ixletor.vstb7.player.model.ResizeMode
import com.ixletor.vstb7.player.model.TrackVariantInfo
import com.ixletor.vstb7.player.promo.PromoPlayerBuilder
import com.ixletor.vstb7.player.text.CaptionStyle
import com.ixletor.vstb7.player.triton.TritonPlayer
import com.ixletor.vstb7.player.triton.TritonPlayerFactory
import com.ixletor.vstb7.player.triton.model.TritonAudioPlaybackSessionConfig
import com.ixletor.vstb7.player.triton.model.TritonAudioStreamConnectionConfig

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import kotlin.jvm.internal.Ref

/**
 * Tag for buildVodAdsPlayer's log lines; it has the same text as getName's result and the literal
 * tags used throughout this file.
 */
const val MODULE_NAME = "QpNxgPlayer"

/**
 * Log tag of the player and auxiliary listeners.
 */
const val NXG_TAG = "QpNxgPlayer"

/**
 * Each instance registers itself as the companion's instance when created, so static lookups such
 * as playerFor and getReactContext act on the most recently created module.
 */
class QpNxgPlayerModule(internal val reactContext: ReactApplicationContext)
  : ReactContextBaseJavaModule(reactContext) {

  /**
   * The name under which JavaScript finds this native module.
   */
  override fun getName(): String {
    return "QpNxgPlayer"
  }


  init {
    Log.i("QpNxgPlayer", "Player Module created")
    // Overwrites any earlier module reference, so players held by an older module can no longer be
    // reached through playerFor.
    instance = this
  }


  private
  /**
   * Ids are the keys of this map. ArrayMap keeps keys sorted by hash, and an Int's hash is its
   * value, so keyAt(size - 1) is the largest id and createPlayer hands out that plus one, or one
   * past the largest id still being created if that is larger. For example, ids {0, 1, 3} give 4.
   * An empty map gives 0 again when no player is being created.
   */
  val playerList = ArrayMap<Int, Player>(4)


  /**
   * Ids reserved by createPlayer whose player is still being built. It is read and written only
   * under playerList's lock: an id is added when reserved and removed in
   * configureAdditionalCapabilities when the player is stored.
   */
  private
  val pendingPlayerKeys = mutableSetOf<Int>()


  /**
   * Event listeners added by attachListener, kept so that detachListener can remove the very same
   * objects from the player.
   */
  private
  val playerListenerList = ArrayMap<Int, Player.Listener>(4)


  /**
   * Auxiliary listeners from attachListener, paired by id with playerListenerList and removed
   * together with them in detachListener.
   */
  private
  val playerAuxListenerList = ArrayMap<Int, Player.AuxiliaryListener>(4)


  /**
   * Ad listeners per id, filled by the Triton, client-side ad and SSAI paths. The map is internal,
   * so code elsewhere in the same module can also read or fill it.
   */
  internal
  val adPlayerListenerList = ArrayMap<Int, AdPlayerListener>(4)


  /**
   * Heartbeat managers per id. The map is handed to composedPlayerFor, read by setMultiStreamMode
   * and updateHeartbeatToken, and its entry is dropped by dispose.
   */
  private
  val heartBeatManagerList = ArrayMap<Int, HeartbeatManager>(4)


  @ReactMethod
  fun addItemToQueue(playerID: Int, item: ReadableMap, promise: Promise) {
    // Playlist changes run on the UI thread. A RuntimeException thrown while converting the item
    // map rejects the promise, because the conversion happens inside the withPlayerFor block.
    UiThreadUtil.runOnUiThread {
      withPlayerFor(playerID, promise) { player ->
        player.addMediaPlaylistItem(toMediaPlaylistItem(item))
      }
    }
  }

  @ReactMethod
  fun addMultipleItemsToQueue(playerID: Int, items: ReadableArray, promise: Promise) {
    UiThreadUtil.runOnUiThread {
      withPlayerFor(playerID, promise) { player ->
        val playlist = mediaPlaylistItemArrayFrom(items)

        player.addMediaPlaylistItems(playlist)
      }
    }
  }

  /**
   * Runs on the calling thread. It builds one event listener and one auxiliary listener for this
   * id, stores each by id, then adds it to the player; a later call for the same id replaces the
   * map entries.
   */
  @ReactMethod
  fun attachListener(playerID: Int, promise: Promise) {
    withPlayerFor(playerID, promise) { player ->
      PlayerListener(reactContext, playerID).also {
        playerListenerList[playerID] = it
        player.addListener(it)
      }

      PlayerAuxiliaryListener(reactContext, playerID).also {
        playerAuxListenerList[playerID] = it
        player.addAuxiliaryListener(it)
      }
    }
  }

  /**
   * Holds the listener of the latest stop call that had to wait for IDLE;
   * QpNxgPlayerModuleStopListener reads it back to remove itself.
   */
  internal
  var playerIdleStateNotifier: Player.Listener? = null


  @ReactMethod
  fun createPlayer(playerConfig: ReadableMap, promise: Promise) {
    // The flag is optional. When true, every stored player is stopped and its view detached before
    // the new one is made; those players remain in playerList.
    if (
      playerConfig.hasKey("shouldCleanupPreviousPlayers") &&
        playerConfig.getBoolean("shouldCleanupPreviousPlayers")
    ) {
      disposePreviousPlayers()
    }

    // A missing key counts as false, as it does for the other optional booleans read in this
    // method.
    val isTritonAudioStream =
      if (playerConfig.hasKey("isTritonAudioStream")) playerConfig.getBoolean("isTritonAudioStream") else false

    // A null or blank URL counts as absent. These two URLs, together with the Triton flag, decide
    // the build path below.
    val mediaTailorSessionURLPresent =
      !playerConfig.getString("mediaTailorSessionURL").isNullOrBlank()

    val vmapURLPresent =
      !playerConfig.getString("vmapURL").isNullOrBlank()


    // This logger is used only by the DRM delegate built below, not by this method's own Log
    // calls.
    val logger = FoundationFactory.defaultPlatformFactory().loggerWith {
      tag("RN-FL-NXG-PLAYER")
      maxVerboseLevel(Logger.Level.WARN)
      prefixCallSiteInfo(true)
    }

    try {
      val playerBuilder = playerBuilderFrom(playerConfig)
      // Only the plain path builds a player at this point. The VMAP, MediaTailor and Triton paths
      // leave it null and create their player further down.
      var player: Player? = if (vmapURLPresent || mediaTailorSessionURLPresent || isTritonAudioStream) null else playerBuilder.build(reactContext.applicationContext)
      val playbackProperties = playerConfig.getMap("playbackProperties")

      val contentID = playerConfig.getString("contentID")
      val drmLicenseURL = playerConfig.getString("drmLicenseURL")
      val drmLicenseRefreshToken = playerConfig.getString("drmLicenseRefreshToken")

      val repeatPlaybackOnStreamEnd = if (playerConfig.hasKey("repeatPlaybackOnStreamEnd")) playerConfig.getBoolean("repeatPlaybackOnStreamEnd") else false

      // The retry count is passed on as null when the config does not set it.
      val drmLicenseRetryCount =
        if (playerConfig.hasKey("preferredDrmLicenseRetryCount")) playerConfig.getInt("preferredDrmLicenseRetryCount") else null

      // A refresh asset needs all three of content id, license URL and refresh token. If any one
      // is null, the asset is null and the plain default delegate is used.
      val licenseRefreshAsset =
        if (contentID != null && drmLicenseURL != null && drmLicenseRefreshToken != null) {
          LicenseRefreshAsset(
            contentID,
            licenseUrl = drmLicenseURL,
            licenseRefreshToken = drmLicenseRefreshToken,
            drmLicenseRetryCount = drmLicenseRetryCount
          )
        } else {
          null
        }
      // Logged only when the asset could not be made, to show which of the fields was missing.
      if (licenseRefreshAsset == null) {
        Log.d("QpNxgPlayer", "contentId:$contentID")
        Log.d("QpNxgPlayer", "licenseUrl:$drmLicenseURL")
        // The refresh token itself is never written to the log, only whether it was present.
        Log.d("QpNxgPlayer", "licenseRefreshToken:${if (drmLicenseRefreshToken != null) "<redacted>" else null}")
        Log.d("QpNxgPlayer", "drmLicenseRetryCount:$drmLicenseRetryCount")
      }
      val drmDelegate = licenseRefreshAsset?.let {
        PlatformPlayer.defaultDRMDelegate(logger, QPNxgContentAuthorizerModule.contentAuthorizer, it)
      } ?: PlatformPlayer.defaultDRMDelegate(logger)
      // Only a plain-path player gets the delegate here; when player is still null, the safe call
      // skips the assignment.
      player?.drmDelegate = drmDelegate

      // The new key follows the last key in the player list and the keys still being created
      val nextAvailableKey = synchronized(playerList) {
        // The reserved id is one past both the largest stored id and the largest pending id. For
        // example, stored keys {0, 2} with pending {3} give max(3, 4) = 4, which is then marked
        // pending; an empty map with nothing pending gives max(0, 0) = 0.
        maxOf(if (playerList.isEmpty()) 0 else playerList.keyAt(playerList.size - 1) + 1, (pendingPlayerKeys.maxOrNull() ?: -1) + 1)
          .also { pendingPlayerKeys.add(it) }
      }


      // A missing deliveryType becomes a single space. That never equals DOWNLOAD, so
      // configureAdditionalCapabilities still applies its composition step.
      val deliveryType = if (playerConfig.hasKey("deliveryType")) playerConfig.getString("deliveryType") else " "

      // Builds the Triton player and registers its ad listener under the reserved id. Control then
      // reaches the plain branch below, unless a VMAP or MediaTailor URL is also set.
      if (isTritonAudioStream) {

        val props = playbackProperties?.let { playbackPropertiesFrom(it) }

        // mediaURL is required: requireNotNull throws IllegalArgumentException, and the outer
        // catch turns that into a rejection.
        val sourceURI = requireNotNull(playerConfig.getString("mediaURL"))

        // A blank sideband URL is treated as absent, the same as a missing one.
        val sidebandMetadataURL = playerConfig.getString("sbmUrl").takeIf { it.isNullOrBlank().not() }

        // The defaults are 3 retries and a 1000 ms delay factor. The factor arrives as a JS
        // number, so it is read as Double and truncated to Long.
        val sidebandMetadataConnectionRetries =
          if (playerConfig.hasKey("sidebandMetadataConnectionRetries")) playerConfig.getInt("sidebandMetadataConnectionRetries") else 3

        val sidebandMetadataConnectionRetryDelayFactorMs =
          if (playerConfig.hasKey("sidebandMetadataConnectionRetryDelayFactorMs")) playerConfig.getDouble("sidebandMetadataConnectionRetryDelayFactorMs").toLong() else 1000L

        val streamConnectionConfig = TritonAudioStreamConnectionConfig(
          sourceURI,
          sidebandMetadataURL,
          sidebandMetadataConnectionRetries,
          sidebandMetadataConnectionRetryDelayFactorMs
        )

        val mediaType =
          playerConfig.getString("mediaType")?.let { toPlayerMediaType(it) } ?: MediaType.OTHER

        val downloadID = playerConfig.getString("downloadID") ?: ""

        val mediaMetadata = playerConfig.getMap("mediaMetadata")?.let { toMediaMetadata(it) }

        // Any adTagUrl string, even a blank one, makes a client-side ad request for the Triton
        // session. configureAdditionalCapabilities skips its own ad-tag step for Triton, so the
        // tag is applied only here.
        val adsRequest = playerConfig.getString("adTagUrl")?.let { adTagUrl ->
          CSAIAdsRequest(
            adTagUrl,
            toAdOverlayUIScopes(playerConfig, reactContext)
          )
        }

        val customMetadata = playerConfig.getString("customMetadata")


        val playbackConfiguration = TritonAudioPlaybackSessionConfig(
          props!!,
          mediaType,
          mediaMetadata,
          adsRequest,
          downloadID,
          repeatPlaybackOnStreamEnd,
          customMetadata = customMetadata
        )


        // Notification settings come from configurePlayerNotificationProperties and are used only
        // by the Triton player built here.
        val playerNotificationProperties =
          configurePlayerNotificationProperties(playerConfig)

        player = TritonPlayerFactory.createTritonAudioPlayer(
          streamConnectionConfig,
          playbackConfiguration,
          playerNotificationProperties
        )

        (player as TritonPlayer).registerAdListener(
          AdPlayerListener(reactContext, nextAvailableKey).apply {
            adPlayerListenerList[nextAvailableKey] = this
          }
        )

      }
      // These two paths launch a creator on the main dispatcher and hand it the promise and the
      // reserved id. createPlayer returns without waiting for the creator to finish.
      if (vmapURLPresent) {
          createBrightcovePlayer(
            playerConfig,
            nextAvailableKey,
            deliveryType,
            playbackProperties,
            repeatPlaybackOnStreamEnd,
            promise
          )
      } else if (mediaTailorSessionURLPresent) {
          createMediaTailorPlayer(
            playerConfig,
            nextAvailableKey,
            deliveryType,
            playbackProperties,
            repeatPlaybackOnStreamEnd,
            promise
          )
    } else {
        // The plain and Triton paths finish in a coroutine because configureAdditionalCapabilities
        // suspends. The id is resolved only after the player has been stored.
        CoroutineScope(Dispatchers.Main).launch {
          try {
            // player is non-null here: it was either built at the start or set by the Triton
            // branch.
            configureAdditionalCapabilities(
              player!!,
              playerConfig,
              nextAvailableKey,
              deliveryType,
              isTritonAudioStream
            )
            promise.resolve(nextAvailableKey)
          } catch (throwable: RuntimeException) {
            promise.reject(throwable)
          }
        }
      }
    } catch (throwable: RuntimeException) {
      promise.reject(throwable)
    }
  }


  /**
   * Wraps the player layer by layer in a fixed order: client-side ads, SSAI, promos, a composable
   * wrapper, then RPC bookmarking and Conviva, and finally publishes it. Each step takes the
   * previous step's result, so the outermost object is what playerList stores. Methods such as
   * skipAd and getCuePoints look one level inward through composedPlayer. The id stays pending
   * until the store step, which runs under playerList's lock so that id reservation sees the
   * change.
   */
  internal suspend fun configureAdditionalCapabilities(
    initialPlayer: Player,
    playerConfig: ReadableMap,
    playerID: Int,
    deliveryType: String?,
    isTritonAudioStream: Boolean = false,
  ) {
    var player = initialPlayer

    // Triton streams already used their ad tag when the player was created, so they skip this
    // step; a blank tag skips it as well.
    if (playerConfig.hasKey("adTagUrl") && (!isTritonAudioStream)) {
      val adTagUrl = playerConfig.getString("adTagUrl")

      if (!adTagUrl.isNullOrBlank()) {
        val csaiRequest = CSAIAdsRequest(
          adTagUrl,
          toAdOverlayUIScopes(playerConfig, reactContext)
        )
        // The listener is registered with the ad-composed player and also stored by id, so
        // detachListener can unregister it.
        player = IMAAdsPlayerFactory.imaAdComposedPlayerWith(player, csaiRequest).apply {
          val adListener = AdPlayerListener(reactContext, playerID)
          adPlayerListenerList[playerID] = adListener
          registerAdListener(adListener)
        }
      }
    }
    // Returns the same player when adType is absent or no SSAI request can be built from the
    // config.
    player = configureSSAI(player, playerConfig, playerID)

    if (hasPromosEnabled(playerConfig)) {
      // The promo wrapper gets its own AdPlayerListener instance, which is not stored in
      // adPlayerListenerList.
      player = PromoPlayerBuilder(getPromos(playerConfig))
        .build(player)
      (player as PromoPlayer).adEventListener = AdPlayerListener(reactContext, playerID)
    }
    // Download deliveries skip this wrapping step; the RPC step below acts only when the result is
    // a ComposablePlayer.
    if (!"DOWNLOAD".equals(deliveryType, ignoreCase = true)) {
      // Presence of the isTritonAudioStream key, whatever its value, picks the plain composable
      // wrapper. Otherwise composedPlayerFor also receives heartBeatManagerList.
      player = if (playerConfig.hasKey("isTritonAudioStream")) {
        composablePlayerWith(player)
      } else {
        composedPlayerFor(playerConfig, player, playerID, heartBeatManagerList)
      }
    }
    if (playerConfig.hasKey("isRpcMode") && playerConfig.getBoolean("isRpcMode")) {
      if (player is ComposablePlayer) {
        bookmarkForRpc(
          playerConfig,
          reactContext,
          player,
          playerID
        )
      }
    }


    // configureConviva records a reporter only when a non-blank customer key is set in
    // convivaOptions.
    if (playerConfig.hasKey("isConvivaEnabled") && playerConfig.getBoolean("isConvivaEnabled")) {
      configureConviva(playerID, playerConfig, player)
    }

    synchronized(playerList) {
      // Storing the player and clearing its pending mark happen under the same lock, so the id is
      // never missing from both sets at once.
      playerList[playerID] = player
      pendingPlayerKeys.remove(playerID)
    }

    // The config is kept in the companion map and also published on QPDataBus under keys suffixed
    // with the id, alongside the player itself.
    playerConfigList[playerID] = playerConfig

    QPDataBus.add("PlayerConfig-$playerID", playerConfig)


    QPDataBus.add("Player-$playerID", player)

  }


  /**
   * Decides server-side ad insertion from adType and the request that createAdRequest builds. Live
   * requests go to handleViaDirectIMA unless imaFallbackMode is true, which selects the IMA
   * extension wrapper; VOD requests always take the direct path. Whenever a request exists, a new
   * ad listener is stored by id, replacing any client-side ad listener stored earlier. It is
   * registered only when the result is an IMAPlayer.
   */
  private suspend fun configureSSAI(
    player: Player,
    playerConfig: ReadableMap,
    playerID: Int,
  ): Player {

    if (!playerConfig.hasKey("adType")) return player

    val mediaUrl = playerConfig.getString("mediaURL")
    val formatString = playerConfig.getString("mediaType")
    // A missing mediaType defaults to DASH for the ad request.
    val format = formatString?.let { toPlayerMediaType(it) } ?: MediaType.DASH

    val request = createAdRequest(playerConfig, mediaUrl, format) ?: return player

    val adListener = AdPlayerListener(reactContext, playerID)

    // imaFallbackMode set to true selects the extension path; a missing key selects the direct
    // path.
    val useDirectImaPlayer = if (playerConfig.hasKey("imaFallbackMode")) !playerConfig.getBoolean("imaFallbackMode") else true

    var updatedPlayer = when (request) {
      is LiveSSAIAdsRequest -> {
        if (useDirectImaPlayer) {
          handleViaDirectIMA(player ,request, playerConfig)
        } else {
          handleViaIMAExtension(player, playerConfig, request)
        }
      }

      is VodSSAIAdsRequest -> handleViaDirectIMA(player ,request, playerConfig)
      else -> player
    }

    (updatedPlayer as? IMAPlayer)?.registerAdListener(adListener)

    adPlayerListenerList[playerID] = adListener

    return updatedPlayer
  }

  /**
   * Returns null when neither an asset key nor both a content source id and a video id are given,
   * which makes configureSSAI keep the player as it is. When an asset key and both VOD ids are all
   * set, the asset key wins. loadMediaTimeout defaults to 10000 when absent.
   */
  private fun createAdRequest(playerConfig: ReadableMap, mediaUrl: String?, format: MediaType): SSAIAdsRequest? {
    val assetKey = playerConfig.getString("assetKey")
    val contentSourceID = playerConfig.getString("contentSourceID")
    val videoID = playerConfig.getString("videoID")
    val languageTag = playerConfig.getString("languageTag")
    val adOverlayUIScopes = toAdOverlayUIScopes(playerConfig, reactContext)
    // Ad tag parameters are optional and are passed as null when the map is missing.
    val adTagParameters = playerConfig.getMap("adTagParameters")?.let { convertReadableMapToMap(it) }
    val loadMediaTimeout =
      if (playerConfig.hasKey("loadMediaTimeout")) playerConfig.getInt("loadMediaTimeout") else 10000

    // An asset key means a live stream; a content source and video id mean VOD
    return if (assetKey != null) {
      LiveSSAIAdsRequest(
        adTagParameters = adTagParameters,
        contentUrl = mediaUrl,
        adOverlayUIScopes = adOverlayUIScopes,
        loadMediaTimeoutMs = loadMediaTimeout,
        format = format,
        languageTag = languageTag,
        assetKey = assetKey
      )
    } else if (contentSourceID != null && videoID != null) {
      VodSSAIAdsRequest(
        adTagParameters = adTagParameters,
        contentUrl = mediaUrl,
        adOverlayUIScopes = adOverlayUIScopes,
        loadMediaTimeoutMs = loadMediaTimeout,
        format = format,
        languageTag = languageTag,
        contentSourceId = contentSourceID,
        videoId = videoID
      )
    } else {
      null
    }
  }


  /**
   * Builds a `SessionConfiguration` object from a JavaScript `ReadableMap` configuration, enabling the control of advertising parameters
   * for the MediaTailor session, including ad signaling, overlays, and suppression settings.
   *
   * @param mediaTailorSessionConfigJS The JavaScript `ReadableMap` containing session configuration details, such as ad parameters and ad signaling.
   * @return `SessionConfiguration` A configured session object for MediaTailor playback with the specified advertising and playback settings.
   */
  internal fun convertToMediaTailorSessionConfiguration(mediaTailorSessionConfigJS: ReadableMap?): SessionConfiguration {
    // Extract ad parameters if present
    val adsParams = mediaTailorSessionConfigJS?.getMap("adsParams")?.let { convertReadableMapToMap(it) }

    // Extract player parameters if present
    val playerParams = mediaTailorSessionConfigJS?.getMap("playerParams")?.let { convertReadableMapToMap(it) }

    // Extract origin parameters if present
    val originParams = mediaTailorSessionConfigJS?.getMap("originParams")?.let { readableToMap(it) }

    // Extract manifest parameters if present
    val manifestParams = mediaTailorSessionConfigJS?.getMap("manifestParams")?.let { convertReadableMapToMap(it) }

    // Determine overlay avails mode if present
    val overlayAvails: OverlayAvailsMode? = mediaTailorSessionConfigJS?.getString("overlayAvails")?.let {
      // An unrecognised overlayAvails string gives null, so the builder call below is skipped and
      // overlayAvails stays unset.
      toOverlayAvails(it) ?: return@let null
    }

    // Create avail suppression settings if present
    val availSuppression: AvailSuppression? = mediaTailorSessionConfigJS?.getMap("availSuppression")?.let { map ->
      val duration = map.getString("value")
      val modeString = map.getString("mode")
      modeString?.let {
        toAvailSuppressionMode(it)?.let { mode -> AvailSuppression(mode, duration) }
      }
    }

    // Determine ad signaling setting; default to false if not present
    val adSignaling = mediaTailorSessionConfigJS?.takeIf { it.hasKey("adSignaling") }?.getBoolean("adSignaling") ?: false

    // Define the reporting mode for session controls
    val sessionReportingMode: SessionReportingMode = SessionReportingMode.SERVER

    // Build and return a session configuration with provided parameters
    val sessionControlBuilder = SessionConfiguration.Builder()
    adsParams?.let { sessionControlBuilder.adsParams(it) }
    playerParams?.let { sessionControlBuilder.playerParams(it) }
    originParams?.let { sessionControlBuilder.originParams(it) }
    manifestParams?.let { sessionControlBuilder.manifestParams(it) }
    overlayAvails?.let { sessionControlBuilder.overlayAvails(it) }
    availSuppression?.let { sessionControlBuilder.availSuppression(it) }
    sessionControlBuilder.adSignaling(adSignaling)
    // The reporting mode is SERVER whatever the input says.
    sessionControlBuilder.reportingMode(sessionReportingMode)

    return sessionControlBuilder.build()
  }

  /**
   * Follows the same rules as the DRM setup in createPlayer: content id, license URL and refresh
   * token together give a refresh-capable delegate, otherwise the default one. Unlike
   * createPlayer, it passes no logger.
   */
  internal fun getDRMDelegate(playerConfig: ReadableMap): DRMDelegate {
    val contentID = playerConfig.getString("contentID")
    val drmLicenseURL = playerConfig.getString("drmLicenseURL")
    val drmLicenseRefreshToken = playerConfig.getString("drmLicenseRefreshToken")
    val drmLicenseRetryCount =
      if (playerConfig.hasKey("preferredDrmLicenseRetryCount")) playerConfig.getInt("preferredDrmLicenseRetryCount") else null

    val licenseRefreshAsset =
      if (contentID != null && drmLicenseURL != null && drmLicenseRefreshToken != null) {
        LicenseRefreshAsset(
          contentID,
          licenseUrl = drmLicenseURL,
          licenseRefreshToken = drmLicenseRefreshToken,
          drmLicenseRetryCount = drmLicenseRetryCount
        )
      } else {
        null
      }
    if (licenseRefreshAsset == null) {
      Log.d("QpNxgPlayer", "contentId:$contentID")
      Log.d("QpNxgPlayer", "licenseUrl:$drmLicenseURL")
      Log.d("QpNxgPlayer", "licenseRefreshToken:${if (drmLicenseRefreshToken != null) "<redacted>" else null}")
      Log.d("QpNxgPlayer", "drmLicenseRetryCount:$drmLicenseRetryCount")
    }

    return licenseRefreshAsset?.let {
      PlatformPlayer.defaultDRMDelegate(
        contentAuthorizer = QPNxgContentAuthorizerModule.contentAuthorizer,
        licenseRefreshAsset = it
      )
    } ?: PlatformPlayer.defaultDRMDelegate()
  }


  /**
   * Keeps at most one track per language, namely the first one in variants order that matches, and
   * returns the tracks in the order of languages. For example, variants [en-A, en-B, fr] with
   * languages [fr, en] give [fr, en-A]. A language with no matching track adds nothing, and a
   * track that matches two languages appears twice.
   */
  private fun <L> filterTracksByLanguage(variants: Array<TrackVariantInfo>, languages: List<L>, comparator: (TrackVariantInfo, L) -> Boolean): List<TrackVariantInfo>  {
    // Create a new list to store the filtered tracks
    val filteredVariants = mutableListOf<TrackVariantInfo>()
    languages.forEach { language ->
      // Find the first track that matches the current language in the 'languages' list
      val foundTrack = variants.find { track ->
        comparator(track, language)
      }
      // Add the found track to the filtered list
      foundTrack?.let { filteredVariants.add(it) }
    }
    // Return the filtered list of tracks
    return filteredVariants
  }


  /**
   * Builds an IMA DAI player for a live or VOD request from the config's media, DRM and ad UI
   * settings. It then runs the build through BuildVodAdsPlayer on the main dispatcher, where a
   * failed build returns the input player.
   */
  private suspend fun handleViaDirectIMA(
    player: Player,
    request: SSAIAdsRequest,
    playerConfig: ReadableMap
  ): Player {


    val iMAAdUIVisibilityPreference = getAdUIVisibilityPreference(playerConfig)

    val mediaURL = playerConfig.getString("mediaURL")
    // mediaType is required and must name a MediaType constant; otherwise valueOf below throws
    // IllegalArgumentException.
    val mediaType = requireNotNull(playerConfig.getString("mediaType"))
    val drmLicenseURL = playerConfig.getString("drmLicenseURL")
    val drmType = playerConfig.getString("drmType")
    // The timeout is read as a JS number (Double) and truncated to Long; when absent, the
    // builder's timeout is left unset.
    val streamLoadTimeoutMs = if (playerConfig.hasKey("imaDAIStreamURLLoadTimeoutMs"))
      playerConfig.getDouble("imaDAIStreamURLLoadTimeoutMs").toLong() else null

    val playbackProperties = playerConfig.getMap("playbackProperties")

    val adPlaybackPolicy =  createAdPlaybackPolicy(playerConfig, 400, 102, 302, 501, 203)

    // The start time is used only for VOD requests. Missing playback properties or a missing key
    // give a start at 0 ms.
    val initialStartTimeMillis = if (playbackProperties != null && playbackProperties.hasKey("initialStartTimeMillis")) {
      playbackProperties.getDouble("initialStartTimeMillis").toLong()
    } else {
      0L
    }

    val playerBuilder = IMADaiAdsPlayerBuilder().apply {
      mediaURL?.let { this.mediaURL(it) }
      this.mediaType(MediaType.valueOf(mediaType))
      this.drmLicenseURL(drmLicenseURL ?: "") // Use Elvis Operator for null check
      // drmType must name a DRMScheme constant; absent means NONE.
      drmScheme(if (drmType != null) DRMScheme.valueOf(drmType) else DRMScheme.NONE)
      adUIElementVisibilityPreference(iMAAdUIVisibilityPreference)
      streamLoadTimeoutMs?.let { setStreamURLLoadTimeoutMs(it) }
      // The ad playback policy only applies to VOD streams
      if (request is VodSSAIAdsRequest) {
        this.adPlaybackPolicy(adPlaybackPolicy)
      }
      // updatePlayerBuilderFrom is applied after all the fields set above.
      updatePlayerBuilderFrom(this, playerConfig)
    }

    // withContext suspends configureSSAI until the built player, or the fallback player, comes
    // back from the main dispatcher.
    val buildPlayer = withContext(
      Dispatchers.Main,
      BuildVodAdsPlayer(playerBuilder, this@QpNxgPlayerModule, request, player, initialStartTimeMillis)
    )

    return buildPlayer
  }

  /**
   * Unknown or missing values give AD_ATTRIBUTION_AND_COUNTDOWN.
   */
  private fun getAdUIVisibilityPreference(playerConfig: ReadableMap): IMAAdUIVisibilityPreference {
    if (playerConfig.hasKey("imaAdUiOption")) {
      when (playerConfig.getString("imaAdUiOption")) {
        "AD_ATTRIBUTION_AND_COUNTDOWN" -> return IMAAdUIVisibilityPreference.AD_ATTRIBUTION_AND_COUNTDOWN
        "AD_ATTRIBUTION" -> return IMAAdUIVisibilityPreference.AD_ATTRIBUTION
        "NONE" -> return IMAAdUIVisibilityPreference.NONE
      }
    }
    return IMAAdUIVisibilityPreference.AD_ATTRIBUTION_AND_COUNTDOWN
  }

  /**
   * Wraps the existing player instead of building a new one; configureSSAI uses it for live
   * requests when imaFallbackMode is true.
   */
  private fun handleViaIMAExtension(player: Player, playerConfig: ReadableMap, adRequest: SSAIAdsRequest): Player {
    val adUIVisibilityPreference = getAdUIVisibilityPreference(playerConfig)
    return IMAAdsPlayerFactory.imaAdComposedPlayerWith(player, adRequest, adUIVisibilityPreference)
  }


  /**
   * Drops the player and its heartbeat manager by id. Stopping, view detaching and listener
   * removal are separate calls, and the stored config is kept. An unknown id only logs a warning
   * and still resolves.
   */
  @ReactMethod
  fun dispose(playerID: Int, promise: Promise) {
    try {
      if (playerList[playerID] == null) {
        Log.w("QpNxgPlayer", "Player already disposed !")
      }

      synchronized(playerList) { playerList.remove(playerID) }
      heartBeatManagerList.remove(playerID)
      promise.resolve(null)
    } catch (throwable: RuntimeException) {
      promise.reject(throwable)
    }
  }

  /**
   * Looks one wrapper deep: only a ComposablePlayer whose composedPlayer is an AdComposedPlayer
   * yields a session id. Anything else, including an unknown id, resolves null.
   */
  @ReactMethod
  fun getAdSessionId(playerID: Int, promise: Promise) {
    var adSessionID: String? = null
    val player = playerFor(playerID)

    when (player) {
      is ComposablePlayer -> {
        if (player.composedPlayer is AdComposedPlayer) {
          val adComposedPlayer = player.composedPlayer as AdComposedPlayer
          adSessionID = adComposedPlayer.adSessionId
        }
      }

    }

    promise.resolve(adSessionID)
  }

  @ReactMethod
  fun getAllItems(playerID: Int, promise: Promise) {
    UiThreadUtil.runOnUiThread {
      // An unknown id rejects here directly rather than through withPlayerFor, with the same
      // message; each item is converted with toMediaPlaylistItemInfoJS.
      val player = playerList[playerID] ?: return@runOnUiThread promise.reject(IllegalArgumentException("Required value was null."))
      val mediaItems = player.getAllMediaPlaylistItems()
      if (mediaItems != null) {
        val mediaItemJs = Arguments.createArray()
        mediaItems.forEach { mediaItem ->
          mediaItemJs.pushMap(toMediaPlaylistItemInfoJS(mediaItem))
        }
        promise.resolve(mediaItemJs)
      }
      promise.resolve(null)
    }
  }


  /**
   * trackVariantTypeJS must be a TrackVariantInfo.Type constant name; unlike the track-variant
   * methods, CLOSED CAPTION is not mapped to TEXT here.
   */
  @ReactMethod
  fun getAvailableMimeTypes(playerID: Int, trackVariantTypeJS: String, promise: Promise) {
    UiThreadUtil.runOnUiThread {
      withPlayerFor(playerID, promise) { player ->
        val mimeTypes = player.availableMimeType(TrackVariantInfo.Type.valueOf(trackVariantTypeJS))
        val tracks = Arguments.createArray()
        mimeTypes.forEach { track ->
          tracks.pushString(track)
        }
        promise.resolve(tracks)
      }
    }
  }


  /**
   * Audio and text lists are cut down to one track per advertised language through
   * filterTracksByLanguage. Audio tracks must match both language code and roles, while text
   * tracks match on the code alone; video and other types come back unfiltered.
   */
  @ReactMethod
  fun getAvailableTrackVariants(playerID: Int, trackVariantTypeJS: String, promise: Promise) {
    UiThreadUtil.runOnUiThread {
      arrayResultWithPlayerFor(playerID, promise) { player ->
        val inferredTrackVariantType = trackVariantTypeJS.ifCCConvertToTextTrack()
        val trackVariantType = TrackVariantInfo.Type.valueOf(inferredTrackVariantType)
        val availableTracks = player.availableTrackVariants(trackVariantType)
        var discardedDuplicates: Array<TrackVariantInfo> = availableTracks

        // Find and exclude duplicate tracks based on language
        when (trackVariantType) {
          TrackVariantInfo.Type.AUDIO -> {
            discardedDuplicates = filterTracksByLanguage(
              availableTracks,
              player.availableAudioLanguages,
              comparator = { track, language ->
                track.languageCode == language.languageCode && track.roles == language.roles
              }
            ).toTypedArray()
          }
          TrackVariantInfo.Type.TEXT -> {
            discardedDuplicates = filterTracksByLanguage(
              availableTracks,
              player.availableSubtitleLanguages,
              comparator = { track, language ->
                track.languageCode == language
              }
            ).toTypedArray()
          }
          else -> { /* No action needed for other track types */ }
        }


        val tracks = Arguments.createArray()
        discardedDuplicates.forEach { track ->
          tracks.pushMap(toTrackVariantInfoJS(track))
        }
        tracks
      }
    }

  }


  /**
   * Unlike most lookups, this one throws IllegalArgumentException from requireNotNull for an
   * unknown id, or ClassCastException when the player is not composable; both reject. A composable
   * player without an ad layer resolves an empty array.
   */
  @ReactMethod
  fun getCuePoints(playerID: Int, promise: Promise) {
    val result = WritableNativeArray()
    try {
      val player = requireNotNull(playerList[playerID])
      player as ComposablePlayer
      val adPlayer: Player? = player.composedPlayer
      if (adPlayer is AdComposedPlayer) {
        val cuePointList = adPlayer.cuePoints
        for (cuePoint in cuePointList) {
          result.pushMap(toCuePointJS(cuePoint))
        }
      }
    } catch (throwable: RuntimeException) {
      promise.reject(throwable)
      return
    }
    promise.resolve(result)
  }

  @ReactMethod
  fun getCurrentEpochTimeMs(playerID: Int, promise: Promise) {
    // Numeric readings such as this one are sent to JavaScript as strings.
    stringResultWithPlayerFor(playerID, promise) { player -> player.currentEpochTimeMs.toString() }
  }

  @ReactMethod
  fun getCurrentOffsetFromLiveEdgeMs(playerID: Int, promise: Promise) {
    stringResultWithPlayerFor(playerID, promise) { player -> player.currentOffsetFromLiveEdgeMs.toString() }
  }

  @ReactMethod
  fun getCurrentTimeInWindowMs(playerID: Int, promise: Promise) {
    stringResultWithPlayerFor(playerID, promise) { player -> player.currentTimeInWindowMs.toString() }
  }

  @ReactMethod
  fun getCurrentWindowDurationMs(playerID: Int, promise: Promise) {
    stringResultWithPlayerFor(playerID, promise) { player -> player.currentWindowDurationMs.toString() }
  }

  @ReactMethod
  fun getCurrentlyPlayingItem(playerID: Int, promise: Promise) {
    UiThreadUtil.runOnUiThread {
      val player = playerList[playerID] ?: return@runOnUiThread promise.reject(IllegalArgumentException("Required value was null."))

      val currentItem = player.getCurrentMediaPlaylistItem()
      if (currentItem != null) {
        promise.resolve(toMediaPlaylistItemInfoJS(currentItem))
      }
      promise.resolve(null)
    }
  }

  @ReactMethod
  @Throws(InterruptedException::class)
  fun getPlaybackRate(playerID: Int, promise: Promise) {
    UiThreadUtil.runOnUiThread {
      withPlayerFor(playerID, promise) {
        player -> promise.resolve(player.playbackRateFactor)
      }
    }
  }

  /**
   * Only text, audio and video tracks are converted; any other active type resolves null.
   */
  @ReactMethod
  fun getSelectedTrack(playerID: Int, trackVariantTypeJS: String, promise: Promise) {
    UiThreadUtil.runOnUiThread {
      withPlayerFor(playerID, promise) { player ->
        val activeTrackVariant =
          player.activeTrackVariant(TrackVariantInfo.Type.valueOf(trackVariantTypeJS.ifCCConvertToTextTrack()))
        val selectedTrack: WritableMap?
        when (activeTrackVariant.type) {
          TrackVariantInfo.Type.TEXT, TrackVariantInfo.Type.AUDIO,
          TrackVariantInfo.Type.VIDEO ->
            selectedTrack = toTrackVariantInfoJS(activeTrackVariant)
          else -> selectedTrack = null
        }

        promise.resolve(selectedTrack)
      }
    }
  }

  /**
   * Runs on the calling thread. A player that is not a ComposablePlayer makes the cast throw
   * ClassCastException, which rejects the promise.
   */
  @ReactMethod
  fun getStreamId(playerID: Int, promise: Promise) {
    withPlayerFor(playerID, promise) { player ->
      player as ComposablePlayer
      val adPlayer: Player? = player.composedPlayer
      if (adPlayer is IMAPlayer) {
        val streamId = adPlayer.streamId
        if (streamId != null) {
          promise.resolve(streamId)
        } else {
          Log.w("QpNxgPlayer", "streamId is null or not available for playerID: $playerID.")
          promise.resolve(null)
        }
      } else {
        Log.w("QpNxgPlayer", "Player is not IMA DAI Composed for playerID: $playerID.")
        promise.resolve(null)
      }
    }
  }

  @ReactMethod
  fun getStreamInformation(playerID: Int, promise: Promise) {
    UiThreadUtil.runOnUiThread {
      val player = playerList[playerID] ?: return@runOnUiThread promise.reject(IllegalArgumentException("Required value was null."))
      val playbackState = player.playbackState
      val isLive = player.isLive
      val streamInfo = player.streamInformation
      // Resolves null while the player is loading or idle, or has no stream information, so
      // callers only get details once playback is past loading.
      when {
        streamInfo == null
          || playbackState == PlaybackState.LOADING
          || playbackState == PlaybackState.IDLE -> promise.resolve(null)
        else -> promise.resolve(toStreamInfoInfoJS(streamInfo, isLive))
      }
    }
  }

  @ReactMethod
  fun getThumbnailPreview(playerID: Int, currentPosition: Double, promise: Promise) {
    // Fetches on the main dispatcher, then reads lastPreview. That slot is shared by all player
    // ids, and convertBitmapToBase64 turns its value into the string that is resolved.
    CoroutineScope(Dispatchers.Main).launch {
      thumbnailFetcher(playerID, currentPosition.toLong())
      val bitmap: Bitmap? = lastPreview
      val encodedBitmap: String? = convertBitmapToBase64(bitmap)

      promise.resolve(encodedBitmap)
    }
  }

  /**
   * Written by fetchThumbnail's callback and read by getThumbnailPreview; one slot serves every
   * player.
   */
  internal var lastPreview: Bitmap? = null

  /**
   * An unknown id only logs a warning, leaving lastPreview as it was.
   */
  private suspend fun thumbnailFetcher(
    playerID: Int,
    currentPosition: Long
  ) {
    val player = playerList[playerID]

    if (player != null) {
      withContext(Dispatchers.Main) {
        fetchThumbnail(player, currentPosition, this@QpNxgPlayerModule)
      }
    } else {
      Log.w("QpNxgPlayer", "player is null")
    }
  }

  @ReactMethod
  fun getThumbnailUrl(playerID: Int, currentPosition: Double, promise: Promise) {
    withPlayerFor(playerID, promise) { player ->
      val thumbnailURL = player.getThumbnailUrl(currentPosition.toLong())
      promise.resolve(thumbnailURL)
    }
  }

  @ReactMethod
  fun hasNextItem(playerID: Int, promise: Promise) {
    UiThreadUtil.runOnUiThread {
      val player = playerList[playerID] ?: return@runOnUiThread promise.reject(IllegalArgumentException("Required value was null."))
      promise.resolve(player.hasNextMediaPlaylistItem())
    }
  }

  @ReactMethod
  fun hasPreviousItem(playerID: Int, promise: Promise) {
    UiThreadUtil.runOnUiThread {
      val player = playerList[playerID] ?: return@runOnUiThread promise.reject(IllegalArgumentException("Required value was null."))
      promise.resolve(player.hasPreviousMediaPlaylistItem())
    }
  }

  @ReactMethod
  fun isAdPlaying(playerID: Int, promise: Promise) {
    stringResultWithPlayerFor(playerID, promise) { player -> player.isPlayingAd.toString() }
  }

  @ReactMethod
  fun load(playerID: Int, promise: Promise) {
    withPlayerFor(playerID, promise) { player ->
      player.load()
    }
  }

  /**
   * Converts each element with toMediaPlaylistItem in index order; an empty array gives an empty
   * list.
   */
  fun mediaPlaylistItemArrayFrom(array: ReadableArray): List<MediaPlaylistItem> =
    (0 until array.size()).map { index ->
      toMediaPlaylistItem(array.getMap(index))
    }.toList()

  @ReactMethod
  fun muteAudio(playerID: Int, muteOption: Boolean, promise: Promise) {
    UiThreadUtil.runOnUiThread {
      withPlayerFor(playerID, promise) { player ->
        if (muteOption) {
          player.audioVolume = 0.0f
        } else {
          player.audioVolume = 1.0f
        }
      }
    }
  }

  @ReactMethod
  fun pause(playerID: Int, promise: Promise) {
    withPlayerFor(playerID, promise) { player -> player.pause() }
  }

  @ReactMethod
  fun play(playerID: Int, promise: Promise) {
    withPlayerFor(playerID, promise) { player -> player.play() }
  }

  @ReactMethod
  fun playInline(playerID: Int, promise: Promise) {
    withPlayerFor(playerID, promise) { player -> player.play() }
  }

  @ReactMethod
  fun playNext(playerID: Int, promise: Promise) {
    UiThreadUtil.runOnUiThread {
      withPlayerFor(playerID, promise) { player -> player.seekToNextMediaPlaylistItem() }
    }
  }

  @ReactMethod
  fun playPrevious(playerID: Int, promise: Promise) {
    UiThreadUtil.runOnUiThread {
      withPlayerFor(playerID, promise) { player -> player.seekToPreviousMediaPlaylistItem() }
    }
  }

  @ReactMethod
  fun playWithNativeControls(playerID: Int, promise: Promise) {
    withPlayerFor(playerID, promise) { player ->

      val intent = Intent(reactApplicationContext, PlayerActivity::class.java)
      // PlayerActivity reads this extra, with -1 as its default.
      intent.putExtra("playerID", playerID)
      val activity = reactApplicationContext.currentActivity
      // With no current activity nothing starts, but withPlayerFor still resolves the promise.
      activity?.startActivity(intent)
    }
  }

  @ReactMethod
  fun removeFromQueueWithIndex(playerID: Int, index: Int, promise: Promise) {
    UiThreadUtil.runOnUiThread {
      withPlayerFor(playerID, promise) { player ->
        player.removeMediaPlaylistItem(index.toInt())
      }
    }
  }

  @ReactMethod
  fun removeMultipleItems(playerID: Int, startIndex: Int, endIndex: Int, promise: Promise) {
    UiThreadUtil.runOnUiThread {
      withPlayerFor(playerID, promise) { player ->
        player.removeMediaPlaylistItems(startIndex, endIndex)
      }
    }
  }

  @ReactMethod
  fun replaceAdTag(playerID: Int, parameter: ReadableMap, promise: Promise) {
    withPlayerFor(playerID, promise) { player ->
      player as ComposablePlayer
      val adPlayer: Player? = player.composedPlayer
      if (adPlayer is IMAPlayer) {
        val map = convertReadableMapToMap(parameter)
        // Only IMA-composed players accept new ad tag parameters; a null result from the map
        // conversion changes nothing.
        if (map != null) { adPlayer.replaceAdTagParameters(map) }
      }
    }
  }

  @ReactMethod
  fun seek(playerID: Int, seekPosition: Int, promise: Promise) {
    UiThreadUtil.runOnUiThread {
      withPlayerFor(playerID, promise) { player -> player.seek(seekPosition.toLong()) }
    }
  }

  @ReactMethod
  fun seekBack(playerID: Int, promise: Promise) {
    UiThreadUtil.runOnUiThread {
      withPlayerFor(playerID, promise) { player -> player.seekBack() }
    }
  }

  @ReactMethod
  fun seekForward(playerID: Int, promise: Promise) {
    UiThreadUtil.runOnUiThread {
      withPlayerFor(playerID, promise) { player -> player.seekForward() }
    }
  }

  @ReactMethod
  fun seekToLiveEdge(playerID: Int, promise: Promise) {
    UiThreadUtil.runOnUiThread {
      withPlayerFor(playerID, promise) { player -> player.seekToLiveEdge() }
    }
  }

  @ReactMethod
  fun seekToPosition(playerID: Int, seekPosition: Int, promise: Promise) {
    UiThreadUtil.runOnUiThread {
      // The position is divided by 1000 with integer division before seeking; for example, 5500
      // gives 5.
      withPlayerFor(playerID, promise) { player ->  player.seek((seekPosition / 1000).toLong()) }
    }
  }

  @ReactMethod
  fun send(playerID: Int, streamTimelineEvent: String, suggestedAction: String, streamTimelineMetadata: ReadableMap?, promise: Promise) {
    // Event and action names are mapped with toStreamTimelineEvent and toAction; metadata is
    // optional and passed as null when absent.
    withPlayerFor(playerID, promise) { player ->
      player.send (
        toStreamTimelineEvent(streamTimelineEvent),
        toAction(suggestedAction),
        streamTimelineMetadata?.let { toStreamTimelineMetadata(it) })
    }
  }

  @ReactMethod
  fun setMultiStreamMode(playerID: Int, mode: Boolean, promise: Promise) {
    // Looks only at heartBeatManagerList, so it rejects with INVALID_PLAYER_ID when the id has no
    // manager there, whether or not a player exists.
    val heartBeatManager = heartBeatManagerList[playerID]
    if (heartBeatManager != null) {
      try {
        heartBeatManager.multiStreamMode = mode
        promise.resolve(null)
      } catch (e: Exception) {
        promise.reject("ERROR_SETTING_MULTI_STREAM_MODE", "Failed to set multiStreamMode for playerId $playerID", e)
      }
    } else {
      promise.reject("INVALID_PLAYER_ID", "HeartbeatManager not found for playerId $playerID")
    }
  }

  @ReactMethod
  fun setPlaybackRate(playerID: Int, playbackRate: Float, promise: Promise) {
    UiThreadUtil.runOnUiThread {
      withPlayerFor(playerID, promise) { player -> player.playbackRateFactor = playbackRate }
    }
  }

  @ReactMethod
  fun setPlaybackSpeed(playerID: Int, playbackSpeed: String, promise: Promise) {
    UiThreadUtil.runOnUiThread {
      // toFloat throws NumberFormatException on non-numeric text, and that exception rejects the
      // promise.
      withPlayerFor(playerID, promise) { player ->  player.playbackRateFactor = playbackSpeed.toFloat() }
    }
  }

  @ReactMethod
  fun setPreferredMimeType(playerID: Int, trackVariantTypeJS: String, mimeTypeArrayJS: ReadableArray, promise: Promise) {
    // The type name is parsed at once, but the preference is applied later on the UI thread, after
    // withPlayerFor has already resolved; an array without strings changes nothing.
    withPlayerFor(playerID, promise) { player ->
      val trackVariantType = TrackVariantInfo.Type.valueOf(trackVariantTypeJS)
      UiThreadUtil.runOnUiThread(object : Runnable {
        override fun run() {
          val mimeTypeArray = readableArrayToStringArray(mimeTypeArrayJS)
          if (mimeTypeArray.isEmpty() == false) {
            player.setPreferredMimeTypes(trackVariantType, mimeTypeArray)
          }
        }
      })
    }
  }

  /**
   * A null variant map resets the preference for that type to TrackVariantInfo.UNKNOWN. Otherwise
   * text sets the subtitle language, audio sets the language together with its roles, and video
   * sets the variant itself. As with setPreferredMimeType, the change lands on the UI thread after
   * the promise resolves.
   */
  @ReactMethod
  fun setPreferredTrackVariant(playerID: Int, trackVariantTypeJS: String, trackVariantInfoJS: ReadableMap?, promise: Promise) {
    withPlayerFor(playerID, promise) { player ->
      val trackVariantType = TrackVariantInfo.Type.valueOf(trackVariantTypeJS.ifCCConvertToTextTrack())

      UiThreadUtil.runOnUiThread(object : Runnable {
        override  fun run() {
          var trackVariant: TrackVariantInfo = TrackVariantInfo.UNKNOWN

          if (trackVariantInfoJS != null) {
            trackVariant = trackVariantInfoFrom(trackVariantInfoJS)
            when (trackVariantType) {
              TrackVariantInfo.Type.TEXT ->  player.setPreferredSubtitleLanguage(trackVariant.languageCode)
              TrackVariantInfo.Type.AUDIO -> {
                player.setPreferredAudioLanguage(
                  AudioLanguageInfo(
                    languageCode = trackVariant.languageCode,
                    roles = trackVariant.roles
                  )
                )
              }
              TrackVariantInfo.Type.VIDEO -> {
                player.setPreferredTrackVariant(trackVariantType, trackVariant)
              }
              else -> { /* No action needed for other track types */ }
            }
          } else {
            player.setPreferredTrackVariant(trackVariantType, trackVariant)
          }

        }
      })

    }
  }


  @ReactMethod
  fun setQualitySelection(playerID: Int, maxBitrate: Int, minBitrate: Int, promise: Promise) {
    UiThreadUtil.runOnUiThread {
      // Maximum then minimum, passed to the player in that order.
      withPlayerFor(playerID, promise) { player -> player.setPreferredBitrateThresholds(maxBitrate, minBitrate) }
    }
  }

  @ReactMethod
  fun setSubtitlePosition(playerID: Int, subtitlePosition: Int, promise: Promise) {
    withPlayerFor(playerID, promise) { player ->
      player.subtitleBottomMarginPosition = 100 - subtitlePosition
    }
  }

  @ReactMethod
  fun setSubtitleTextStyle(playerID: Int, subtitleStyleInfoJS: ReadableMap, promise: Promise) {
    withPlayerFor(playerID, promise) { player: Player ->
      val captionSettings = ConversionUtils.subtitleStyleParamsFrom(subtitleStyleInfoJS)
      // The font size is set in scaled pixels (SP). Color.parseColor throws
      // IllegalArgumentException on an unknown colour string, which rejects the promise.
      player.captionSettingsSelector.setFixedTextSize(TypedValue.COMPLEX_UNIT_SP, captionSettings.fontSize.toFloat())
      player.captionSettingsSelector.setStyle(CaptionStyle(
        Color.parseColor(captionSettings.foregroundColor),
        Color.parseColor(captionSettings.backgroundColor)
      ))
    }
  }

  @ReactMethod
  fun setVideoAspect(playerID: Int, sizeAspect: String, promise: Promise) {
    withPlayerFor(playerID, promise) { player -> player.resizeMode = transformVideoAspect(sizeAspect) }
  }

  @ReactMethod
  fun skipAd(playerID: Int, promise: Promise) {
    withPlayerFor(playerID, promise) { player ->
      player as ComposablePlayer
      val adPlayer: Player? = player.composedPlayer
      if (adPlayer is AdComposedPlayer) {
        adPlayer.skipAd()
      }
    }
  }

  @ReactMethod
  fun stop(playerID: Int, promise: Promise) {
    UiThreadUtil.runOnUiThread {
      try {
        val player = requireNotNull(playerList[playerID])
        val playerView = player.playerView
        // The view is detached from its parent before stopping, so the renderer leaves the layout
        // even when the promise has to wait for IDLE.
        playerView?.parent?.let { player.detachRendererView(it as ViewGroup) }
        // An idle player resolves at once. Otherwise QpNxgPlayerModuleStopListener resolves the promise
        // when the player reaches IDLE.
        if (player.playbackState == PlaybackState.IDLE) {
          promise.resolve(null)
        } else {
          // The promise is resolved once the player reaches the idle state
          playerIdleStateNotifier = QpNxgPlayerModuleStopListener(player, this@QpNxgPlayerModule, promise)
          // Added before stop() is called, so an IDLE change raised during stop is not missed.
          player.addListener(playerIdleStateNotifier!!)
          player.stop()
        }
      } catch (throwable: RuntimeException) {
        promise.reject(throwable)
      }
    }
  }

  /**
   * Any value other than the two listed names gives FILL.
   */
  private fun transformVideoAspect(videoAspect: String): ResizeMode {
    return when(videoAspect) {
      "resizeAspect" -> ResizeMode.FIT
      "resizeAspectFill" -> ResizeMode.ZOOM
      else -> ResizeMode.FILL
    }
  }

  /**
   * Like setMultiStreamMode, it relies only on heartBeatManagerList, so an id without a manager
   * rejects with PLAYER_NOT_FOUND even when a player exists.
   */
  @ReactMethod
  fun updateHeartbeatToken(playerID: Int, token: String, promise: Promise) {
    // Retrieve the HeartbeatManager instance for the given playerId
    val heartBeatManager = heartBeatManagerList[playerID]

    if (heartBeatManager != null) {
      try {
        heartBeatManager.updateHeartbeatToken(token)

        // Resolve the promise after successful update
        promise.resolve(null)
      } catch (e: Exception) {
        promise.reject("ERROR_UPDATING_TOKEN", "Failed to update heartbeat token for playerId $playerID", e)
      }
    } else {
      promise.reject("PLAYER_NOT_FOUND", "Player not found for playerID: $playerID")
    }
  }

  @ReactMethod
  fun updateMediaMetadata(playerID: Int, mediaMetadataJs: ReadableMap, promise: Promise) {

    withPlayerFor(playerID, promise) { player ->
      val mediaMetadata = toMediaMetadata(mediaMetadataJs)
      player.updateMediaMetadata(mediaMetadata)
    }

  }


  /**
   * Stops every stored player and detaches its view, each in its own UI-thread task. The players
   * stay in playerList and keep their ids, so new ids still follow the largest stored one.
   */
  private fun disposePreviousPlayers() {
    if (playerList.size == 0) {
      return
    }

    for ((_, player) in playerList) {
      // Each posted task captures its own player from the loop.
      UiThreadUtil.runOnUiThread {
        val playerView = player.playerView
        playerView?.parent?.let { player.detachRendererView(it as ViewGroup) }
        player.stop()
      }
    }
  }

  /**
   * Reads the fields the VMAP path needs, then launches BrightcovePlayerCreator on the main
   * dispatcher with the reserved id and the promise. A missing mediaURL or mediaType throws before
   * the launch, and createPlayer rejects.
   */
  private fun createBrightcovePlayer(
    playerConfig: ReadableMap,
    nextAvailableKey: Int,
    deliveryType: String?,
    playbackPropertyJS: ReadableMap?,
    repeatPlaybackOnStreamEnd: Boolean,
    promise: Promise
  ) {
    val mediaURL = requireNotNull(playerConfig.getString("mediaURL"))
    val mediaType = requireNotNull(playerConfig.getString("mediaType"))
    val vMapURL = playerConfig.getString("vmapURL")
    val drmLicenseURL = playerConfig.getString("drmLicenseURL")
    val drmType = playerConfig.getString("drmType")
    val preferredSubtitleLanguage = playerConfig.getString("preferredSubtitleLanguage")
    val preferredAudioLanguage = playerConfig.getString("preferredAudioLanguage")

      // Initialize the result holder
    val resultRef = Ref.ObjectRef<Result<AdComposedPlayer, com.ixletor.vstb7.error.Error>>()

    // Use coroutine to create the player asynchronously
    CoroutineScope(Dispatchers.Main).launch(block = BrightcovePlayerCreator(
      resultRef = resultRef, nextAvailableKey = nextAvailableKey,
      playbackPropertyJS = playbackPropertyJS,
      ref = this@QpNxgPlayerModule, drmLicenseURL = drmLicenseURL,
      playerConfig = playerConfig,
      deliveryType = deliveryType, promise = promise, mediaURL = mediaURL,
      mediaType = mediaType,
      repeatPlaybackOnStreamEnd = repeatPlaybackOnStreamEnd,
      vMapURL = vMapURL,
      drmType = drmType,
      preferredSubtitleLanguage = preferredSubtitleLanguage,
      preferredAudioLanguage = preferredAudioLanguage
    ))
  }

  /**
   * Same shape as createBrightcovePlayer, but passes mediaTailorSessionURL to
   * MediaTailorPlayerCreator instead of a VMAP URL.
   */
  private fun createMediaTailorPlayer(
    playerConfig: ReadableMap,
    nextAvailableKey: Int,
    deliveryType: String?,
    playbackPropertyJS: ReadableMap?,
    repeatPlaybackOnStreamEnd: Boolean,
    promise: Promise
  ) {
    val mediaURL = requireNotNull(playerConfig.getString("mediaURL"))
    val mediaTailorSessionURL = playerConfig.getString("mediaTailorSessionURL")
    val mediaType = requireNotNull(playerConfig.getString("mediaType"))
    val drmLicenseURL = playerConfig.getString("drmLicenseURL")
    val drmType = playerConfig.getString("drmType")
    val preferredSubtitleLanguage = playerConfig.getString("preferredSubtitleLanguage")
    val preferredAudioLanguage = playerConfig.getString("preferredAudioLanguage")


    // Initialize the result holder
    val resultRef = Ref.ObjectRef<Result<AdComposedPlayer, com.ixletor.vstb7.error.Error>>()

    // Use coroutine to create the player asynchronously
    CoroutineScope(Dispatchers.Main).launch(block = MediaTailorPlayerCreator(
      resultRef = resultRef,
      nextAvailableKey = nextAvailableKey,
      playbackPropertyJS = playbackPropertyJS,
      ref = this@QpNxgPlayerModule, drmLicenseURL = drmLicenseURL,
      playerConfig = playerConfig,
      deliveryType = deliveryType,
      promise = promise, mediaURL = mediaURL,
      mediaType = mediaType,
      repeatPlaybackOnStreamEnd = repeatPlaybackOnStreamEnd,
      drmType = drmType,
      preferredSubtitleLanguage = preferredSubtitleLanguage,
      preferredAudioLanguage = preferredAudioLanguage,
      mediaTailorSessionURL = mediaTailorSessionURL
    ))
  }

  /**
   * Unregisters the stored listeners and drops them by id. The ad listener leaves the map even
   * when the player is not composable, but is unregistered only from an AdComposedPlayer found one
   * level inside.
   */
  @ReactMethod
  fun detachListener(playerID: Int, promise: Promise) {
    withPlayerFor(playerID, promise) { player ->
      playerListenerList[playerID]?.let { player.removeListener(it) }
      playerListenerList.remove(playerID)

      playerAuxListenerList[playerID]?.let { player.removeAuxiliaryListener(it) }
      playerAuxListenerList.remove(playerID)

      val adListener = adPlayerListenerList[playerID]
      adPlayerListenerList.remove(playerID)
      val adPlayer = (player as? ComposablePlayer)?.composedPlayer
      if (adListener != null && adPlayer is AdComposedPlayer) {
        adPlayer.unregisterAdListener(adListener)
      }
    }
  }

  @ReactMethod
  fun detachView(playerID: Int, promise: Promise) {
    UiThreadUtil.runOnUiThread {
      withPlayerFor(playerID, promise) { player ->
        val playerView = player.playerView
        // Detaches only when the view has a parent, and that parent is cast to ViewGroup.
        playerView?.parent?.let { player.detachRendererView(it as ViewGroup) }
      }
    }
  }


  @ReactMethod
  fun discardAdBreak(playerID: Int, promise: Promise) {
    withPlayerFor(playerID, promise) { player ->
      player as ComposablePlayer
      val adPlayer: Player? = player.composedPlayer
      if (adPlayer is AdComposedPlayer) {
        adPlayer.discardAdBreak()
      }
    }
  }


  /**
   * An unknown id throws IllegalArgumentException, which the catch turns into a rejection, as it
   * does any RuntimeException from the block; the promise is resolved with null after the block
   * returns.
   */
  private fun withPlayerFor(playerId: Int, promise: Promise, block: (Player) -> Unit) {
    return try {
      val player = playerList[playerId] ?: throw IllegalArgumentException("Required value was null.")
      block(player)
      promise.resolve(null)
    } catch (throwable: RuntimeException) {
      promise.reject(throwable)
    }
  }

  /**
   * Uses the same lookup and rejection as withPlayerFor, but resolves with the array the block
   * returns.
   */
  private fun arrayResultWithPlayerFor(
    playerId: Int,
    promise: Promise,
    block: (Player) -> WritableArray
  ) {
    try {
      val player = playerList[playerId] ?: throw IllegalArgumentException("Required value was null.")
      promise.resolve(block(player))
    } catch (throwable: RuntimeException) {
      promise.reject(throwable)
    }
  }

  private fun mapResultWithPlayerFor(
    playerId: Int, promise: Promise,
    block: (p: Player) -> WritableMap
  ) {
    try {
      val player = playerList[playerId] ?: throw IllegalArgumentException("Required value was null.")
      promise.resolve(block(player))
    } catch (throwable: RuntimeException) {
      promise.reject(throwable)
    }
  }

  /**
   * Uses the same lookup and rejection as withPlayerFor, but resolves with the block's string,
   * which may be null.
   */
  private fun stringResultWithPlayerFor(
    playerId: Int,
    promise: Promise,
    block: (Player) -> String?
  ) {
    try {
      val player = playerList[playerId] ?: throw IllegalArgumentException("Required value was null.")
      promise.resolve(block(player))
    } catch (throwable: RuntimeException) {
      promise.reject(throwable)
    }
  }

  private fun sendEvent(reactContext: ReactContext, eventName: String, params: WritableMap?) {
    Log.v("QpNxgPlayer", "sendEvent: $eventName")
    reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit(eventName, params)
  }

  /**
   * Shared by every module instance: the current module reference, the per-id configs stored by
   * configureAdditionalCapabilities, and the Conviva reporters.
   */
  companion object {
    /**
     * Set in init; each new module replaces the previous one.
     */
    @JvmStatic
    internal var instance: QpNxgPlayerModule? = null

    /**
     * Null until a module has been created.
     */
    internal fun getReactContext(): ReactApplicationContext? {
      val pluginRef = instance
      val context = pluginRef?.reactContext
      return context
    }


    /**
     * Returns null when no module exists or the id is unknown, and prints and swallows a
     * RuntimeException from the lookup. PlayerActivity uses it to reach players without holding a
     * module reference.
     */
    @JvmStatic
    fun playerFor(
      playerId: Int
    ): Player? {
      val pluginRef = instance
      return pluginRef?.let {
        try {
          it.playerList[playerId]
        } catch (throwable: RuntimeException) {
          throwable.printStackTrace()
          null
        }
      }
    }


    /**
     * Only an AdComposedPlayer one level inside a ComposablePlayer provides a context; every other
     * case gives null.
     */
    fun getPlayerContext(playerId: Int): PlayerContext? {
      var playerContext: PlayerContext? = null
      val player = playerFor(playerId = playerId)

      when (player) {
        is ComposablePlayer -> {
          if (player.composedPlayer is AdComposedPlayer) {
            val adComposedPlayer = player.composedPlayer as AdComposedPlayer
            playerContext = adComposedPlayer.playerContext
          }
        }

      }

      return playerContext
    }


    /**
     * Written in configureAdditionalCapabilities; dispose does not remove entries from it.
     */
    private val playerConfigList = ArrayMap<Int, ReadableMap>(4)
    internal val convivaReporterList = ArrayMap<Int, QPNxgConvivaReporter>(4)


    /**
     * Returns the live map rather than a copy, so callers see later additions.
     */
    fun getPlayerConfigList(): ArrayMap<Int, ReadableMap> {
      return playerConfigList
    }


    fun getConvivaReporterList(): ArrayMap<Int, QPNxgConvivaReporter> {
      return convivaReporterList
    }

    /**
     * Only a non-blank convivaCustomerKey inside convivaOptions records a reporter for the id,
     * namely the shared QPNxgConvivaReporter.getInstance().
     */
    fun configureConviva(playerID: Int, playerConfig: ReadableMap, player: Player) {
      val options = if (playerConfig.hasKey("convivaOptions")) playerConfig.getMap("convivaOptions") else null
      val key = if (options != null && options.hasKey("convivaCustomerKey")) options.getString("convivaCustomerKey") else null

      if (key.isNullOrBlank() == false) {
        getConvivaReporterList()[playerID] = QPNxgConvivaReporter.getInstance()
      }
    }
  }


  /**
   * Keeps only string entries, in order, dropping nulls and empty strings; for example,
   * ["video/avc", 3, ""] gives ["video/avc"].
   */
  private fun readableArrayToStringArray(readableArray: ReadableArray): Array<String> {
    val stringArray = arrayOfNulls<String>(readableArray.size())
    for (i in 0 until readableArray.size()) {
      if (readableArray.getType(i) == ReadableType.String) {
        stringArray[i] = readableArray.getString(i)
      }
    }

    // The map only satisfies the non-null element type, since filter has already removed the
    // nulls.
    return stringArray.filter { !it.isNullOrEmpty() }.map { it ?: "" }.toTypedArray()
  }

  /**
   * Maps the name CLOSED CAPTION to TEXT so that it parses as a TrackVariantInfo.Type; every other
   * name passes through unchanged.
   */
  private fun String.ifCCConvertToTextTrack(): String {
    if (this == "CLOSED CAPTION") {
      return "TEXT"
    }
    return this
  }

}

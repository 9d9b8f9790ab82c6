/*
 * Converts values in both directions between the React Native bridge and the native player,
 * bookmark, auth and platform models. Inbound, the *From methods read keyed fields from a
 * ReadableMap and build configs, assets, cast settings and bookmark records. A required field that
 * is null fails through requireNotNull, !! or enum valueOf. Outbound, the to*JS methods write
 * model objects into WritableMap and WritableArray under the string constants declared at the top
 * of the object, so those spellings are the contract with the JavaScript code. One Moshi instance
 * handles JSON text, and top-level wrappers at the end expose several members as package
 * functions.
 */
package com.ixletor

import android.os.Build
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import com.ixletor.playback.toDrmType
import com.ixletor.playback.toMediaType
import com.ixletor.util.ArrayUtil
import com.ixletor.util.MapUtil
import com.ixletor.vstb7.HttpClientConfiguration
import com.ixletor.vstb7.bookmarks.internal.model.SortByType
import com.ixletor.vstb7.bookmarks.internal.model.SortOrderType
import com.ixletor.vstb7.bookmarks.model.BookmarksPutRecord
import com.ixletor.vstb7.bookmarks.model.BookmarksRecord
import com.ixletor.vstb7.bookmarks.model.EpisodeBookmarkRecord
import com.ixletor.vstb7.bookmarks.model.Mode
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.performance.DecoderInfo
import com.ixletor.vstb7.platform.DisplayResolution
import com.ixletor.vstb7.platform.PlatformAuthConfig
import com.ixletor.vstb7.platform.PlatformClient
import com.ixletor.vstb7.platform.model.AdContentPosition
import com.ixletor.vstb7.platform.model.AdMetadata
import com.ixletor.vstb7.platform.model.ConsumptionType
import com.ixletor.vstb7.platform.model.ContentAuthorizationToken
import com.ixletor.vstb7.platform.model.Delivery
import com.ixletor.vstb7.platform.model.DrmType
import com.ixletor.vstb7.platform.model.MediaType
import com.ixletor.vstb7.platform.model.PartnerAuthorizationData
import com.ixletor.vstb7.platform.model.PartnerPlatformAsset
import com.ixletor.vstb7.platform.model.PlatformAsset
import com.ixletor.vstb7.platform.model.PlaybackMode
import com.ixletor.vstb7.platform.model.Quality
import com.ixletor.vstb7.platform.oauth2.model.AuthorizationData
import com.ixletor.vstb7.player.promo.Promo
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.lang.reflect.Type

/**
 * Built once with the reflective Kotlin adapter factory, so Kotlin classes can be parsed without
 * generated adapters. Shared by toNativeObject and toJsonString.
 */
private val moshi = Moshi.Builder()
  .add(KotlinJsonAdapterFactory())
  .build()

/**
 * Holds no mutable state. Every method builds a fresh map, array or model on each call, and
 * nothing is cached between calls.
 */
internal object ConversionUtils {

  // Read lazily by the id and type getters of the object that platformClientFrom returns, not when
  // that object is created.
  private const val PLATFORM_CLIENT_PROP_KEY_CLIENT_ID = "id"
  private const val PLATFORM_CLIENT_PROP_KEY_CLIENT_TYPE = "type"

  // Keys of contentAuthConfigFrom. The two endpoint URLs are required; the SSO and license-refresh
  // URLs may be null.
  private const val CONTENT_AUTH_PROP_KEY_PLATFORM_CLIENT = "platformClient"
  private const val CONTENT_AUTH_PROP_KEY_CLIENT_REG_ENDPOINT = "clientRegistrationEndpointURL"
  private const val CONTENT_AUTH_PROP_KEY_CONTENT_AUTH_ENDPOINT = "contentAuthEndpointURL"
  private const val CONTENT_AUTH_PROP_KEY_LICENSE_REFRESH_ENDPOINT = "licenseRefreshEndPointURL"
  private const val CONTENT_AUTH_PROP_KEY_SYNDICATION_SSO_ENDPOINT = "syndicationSSOEndPointURL"

  // Both are read by qualitySelectionParamsFrom, and neither is optional.
  private const val PLAYER_QUALITY_SELECTION_TYPE = "qualitySelectionType"
  private const val PLAYER_QUALITY_SELECTION_BIT_RATE = "qualitySelectionBitRate"

  // Read by subtitleStyleParamsFrom. The colours are kept as raw strings, and the font size is
  // read as an int.
  private const val PLAYER_SUBTITLE_FONT_SIZE = "subtitleFontSize"
  private const val PLAYER_SUBTITLE_BACKGROUND_COLOR = "subtitleBackgroundColor"
  private const val PLAYER_SUBTITLE_FOREGROUND_COLOR = "subtitleForegroundColor"

  // The single key of the map that toUserAuthCallbackParams builds.
  private const val USER_AUTH_DELEGATE_CALLBACK_ID = "userAuthCallbackID"

  // Output keys of toContentAuthTokenJS. The JavaScript reader must match these spellings exactly,
  // including the mixed casing of contentID and streamId.
  private const val CONTENT_AUTH_TOKEN_KEY_CONTENT_ID = "contentID"
  private const val CONTENT_AUTH_STREAM_ID = "streamId"
  private const val CONTENT_AUTH_TOKEN_KEY_DRM_TYPE = "drmType"
  private const val CONTENT_AUTH_TOKEN_KEY_CONTENT_URL = "contentURL"
  private const val CONTENT_AUTH_TOKEN_KEY_MEDIA_TYPE = "mediaType"
  private const val CONTENT_AUTH_TOKEN_KEY_LICENSE_URL = "licenseURL"
  private const val CONTENT_AUTH_TOKEN_KEY_HEARTBEAT_FLAG = "heartbeatFlag"
  private const val CONTENT_AUTH_TOKEN_KEY_HEARTBEAT_FREQ = "heartbeatFreq"
  private const val CONTENT_AUTH_TOKEN_KEY_HEARTBEAT_TOKEN = "heartbeatToken"
  private const val CONTENT_AUTH_TOKEN_KEY_ASSET_KEY = "assetKey"
  private const val CONTENT_AUTH_TOKEN_KEY_AD_TYPE = "adType"
  private const val CONTENT_AUTH_TOKEN_KEY_RENTAL_EXPIRY_TIME = "rentalExpiryTime"
  private const val CONTENT_AUTH_TOKEN_KEY_PLAYBACK_EXPIRY_TIME = "playbackExpiryDuration"
  private const val CONTENT_AUTH_TOKEN_KEY_CSAI_AD_CUE_POINT_VMAP = "csaiAdCuePointVmap"
  private const val CONTENT_AUTH_TOKEN_KEY_CSAI_AD_CUE_POINT_VAST = "csaiAdCuePointVast"
  // Field names of each element in the csaiAdCuePointVast array that toCsaiAdCuePointVastJS
  // builds.
  private const val CSAI_AD_CUE_POINT_VAST_START = "start"
  private const val CSAI_AD_CUE_POINT_VAST_TYPE = "type"
  private const val CSAI_AD_CUE_POINT_VAST_END = "end"
  private const val CSAI_AD_CUE_POINT_VAST_PROVIDER = "provider"
  private const val CSAI_AD_CUE_POINT_VAST_URL = "url"
  private const val CONTENT_AUTH_TOKEN_KEY_LIVEPLAYBACKMODE = "livePlaybackMode"
  private const val CONTENT_AUTH_TOKEN_KEY_CONTENT_SOURCE_ID = "contentSourceId"
  private const val CONTENT_AUTH_TOKEN_KEY_PROGRAM_ID = "pgmId"
  private const val CONTENT_AUTH_TOKEN_KEY_PROGRAM_START_TIME = "pgmStartTime"
  private const val CONTENT_AUTH_TOKEN_KEY_PROGRAM_END_TIME = "pgmEndTime"
  private const val CONTENT_AUTH_TOKEN_KEY_IS_PROGRAM_BLACKOUT = "isPgmBlackout"
  private const val CONTENT_AUTH_TOKEN_KEY_LIVE_START_TIME = "liveStartTime"
  private const val CONTENT_AUTH_TOKEN_KEY_LIVE_END_TIME = "liveEndTime"
  private const val CONTENT_AUTH_TOKEN_KEY_SSAI_AD_PROVIDER = "ssaiAdProvider"
  private const val CONTENT_AUTH_TOKEN_KEY_CSAI_AD_PROVIDER = "csaiAdProvider"
  private const val CONTENT_AUTH_TOKEN_KEY_LIVE_360_START_TIME = "live360StartTime"
  private const val CONTENT_AUTH_TOKEN_KEY_LIVE_360_END_TIME = "live360EndTime"
  private const val CONTENT_AUTH_TOKEN_KEY_LIVE_360_CONTENT_ID = "live360ContentId"
  private const val CONTENT_AUTH_TOKEN_KEY_CUSTOM = "custom"

  // Written only when the token's ssaiEnabled is non-null, so JavaScript sees either a boolean or
  // no key at all.
  private const val CONTENT_AUTH_TOKEN_KEY_SSAI_ENABLED = "isSSAIEnabled"
  private const val CONTENT_AUTH_TOKEN_REFRESH_TOKEN = "licenseRefreshToken"


  private const val CONTENT_AUTH_TOKEN_KEY_LIVE_360_ENABLED = "live360Enabled"

  // Keys of platformAuthConfigFrom. The headers map is optional, and the other four strings are
  // required.
  private const val PLATFORM_AUTH_PROP_KEY_HEADERS = "headers"
  private const val PLATFORM_AUTH_PROP_KEY_ENDPOINT = "endpointURL"
  private const val PLATFORM_AUTH_PROP_KEY_CLIENT_ID = "clientID"
  private const val PLATFORM_AUTH_PROP_KEY_CLIENT_SECRET = "clientSecret"
  private const val PLATFORM_AUTH_PROP_KEY_XCLIENTID = "xClientID"

  // Output keys of toPlatformAuthTokenJS.
  private const val PLATFORM_AUTH_TOKEN_KEY_ACCESS_TOKEN = "accessToken"
  private const val PLATFORM_AUTH_TOKEN_KEY_TOKEN_TYPE = "tokenType"
  private const val PLATFORM_AUTH_TOKEN_KEY_TOKEN_EXPIRES_IN_SECONDS = "tokenExpiresInSeconds"
  private const val PLATFORM_AUTH_TOKEN_KEY_TOKEN_SCOPE = "scope"

  // Output keys of toPartnerAuthorizationDataJS.
  private const val PARTNER_AUTH_TOKEN_CONTENT_ID = "contentId"
  private const val PARTNER_AUTH_TOKEN_DEEPLINK_URL = "deeplinkUrl"
  private const val PARTNER_AUTH_TOKEN_DEEP_LINK_TOKEN = "deeplinkToken"

  // These use the same strings as the PLATFORM_ASSET keys, so one JavaScript asset object can feed
  // either partnerPlatformAssetFrom or platformAssetFrom.
  private const val PARTNER_PLATFORM_ASSET_MEDIA_ID = "mediaID"
  private const val PARTNER_PLATFORM_ASSET_CONSUMPTION_TYPE = "consumptionType"
  private const val PARTNER_PLATFORM_ASSET_CATALOG_TYPE = "catalogType"

  // Keys of platformAssetFrom. playbackMode, the live times, disableSSAI, primaryContentId,
  // urlParameters and custom may be left out; the rest are required.
  private const val PLATFORM_ASSET_MEDIA_ID = "mediaID"
  private const val PLATFORM_ASSET_MEDIA_TYPE = "mediaType"
  private const val PLATFORM_ASSET_CONSUMPTION_TYPE = "consumptionType"
  private const val PLATFORM_ASSET_CATALOG_TYPE = "catalogType"
  private const val PLATFORM_ASSET_PLAYBACK_MODE = "playbackMode"
  private const val PLATFORM_ASSET_DRM_TYPE = "drmType"
  private const val PLATFORM_ASSET_QUALITY = "quality"
  private const val PLATFORM_ASSET_DELIVERY_TYPE = "deliveryType"
  private const val PLATFORM_ASSET_LIVE_START_TIME = "liveStartTime"
  private const val PLATFORM_ASSET_LIVE_END_TIME = "liveEndTime"
  private const val PLATFORM_ASSET_DISABLE_SSAI = "disableSSAI"
  private const val PLATFORM_ASSET_PRIMARY_CONTENT_ID = "primaryContentId"
  private const val URL_PARAMETERS = "urlParameters"
  private const val PLATFORM_ASSET_CUSTOM = "custom"

  // The non-private keys can be referenced outside this object. BOOKMARK_RECORD_ITEM_ID and
  // BOOKMARK_RECORD_CONTENT_ID are both itemId, so the field toBookmarkRecordJS writes is the same
  // one that castAuthConfigFrom and nextEpisodeDetailsFromMap read.
  const val BOOKMARK_CONTENT_TYPE = "contentType"
  private const val BOOKMARK_RECORD_ITEM_ID = "itemId"
  const val BOOKMARK_RECORD_MODE = "mode"
  const val BOOKMARK_RECORD_SEASON_ID = "seasonId"
  const val BOOKMARK_RECORD_EPISODE_ID = "episodeId"
  const val BOOKMARK_RECORD_MUSIC_ID = "musicId"
  const val BOOKMARK_RECORD_CONTENT_ID = "itemId"
  const val BOOKMARK_RECORD_OFFSET = "offset"
  private const val BOOKMARK_RECORD_TIMESTAMP = "updatedTimestamp"
  const val BOOKMARK_RECORD_SEASON_NUMBER = "seasonNumber"
  const val BOOKMARK_RECORD_EPISODE_NUMBER = "episodeNumber"

  // All four are required by bookmarkServiceParamsFrom.
  private const val BOOKMARK_PARAM_PAGE_NUMBER = "pageNumber"
  private const val BOOKMARK_PARAM_PAGE_SIZE = "pageSize"
  private const val BOOKMARK_PARAM_SORT_BY = "sortBy"
  private const val BOOKMARK_PARAM_SORT_ORDER = "sortOrder"

  private const val BOOKMARK_SERVICE_ENDPOINT = "bookmarkServiceEndpoint"

  // Keys of httpClientConfigFrom. Each one except userAgent is checked with hasKey and becomes
  // null when it is absent.
  private const val CONNECTION_TIMEOUT = "connectionTimeout"
  private const val READ_TIMEOUT = "readTimeout"
  private const val USER_AGENT = "userAgent"
  private const val RETRY_ON_NETWORK_FAILURE = "retryOnNetworkFailure"
  private const val MAX_NETWORK_FAILURE_RETRY_COUNT = "maxNetworkFailureRetryCount"
  private const val BASE_NETWORK_FAILURE_RETRY_DELAY_MS = "baseNetworkFailureRetryDelayMs"

  // toErrorJS writes these keys and errorObjectFrom reads them, so the error layout is the same in
  // both directions.
  private const val ERROR_PROP_KEY_CODE = "errorCode"
  private const val ERROR_PROP_KEY_MESSAGE = "errorDescription"
  private const val ERROR_PROP_KEY_CONTEXT = "contextDescription"
  private const val ERROR_PROP_KEY_INTERNAL_ERROR = "internalError"

  // Keys read by castAuthConfigFrom. The media id, title, consumption and catalog types, image
  // URI, media type and DRM type are required there; the rest are optional.
  const val CAST_TITLE = "title"
  const val CAST_MEDIA_ID = "mediaID"
  const val CAST_IMAGE_URI = "imageURI"
  const val CAST_MEDIA_TYPE = "mediaType"
  const val CAST_DRM_TYPE = "drmType"
  const val CAST_CATALOG_TYPE = "catalogType"
  const val CAST_CONSUMPTION_TYPE = "consumptionType"
  const val CAST_PLAYBACK_MODE = "playbackMode"
  const val CAST_BOOKMARK_MODE = "mode"
  const val CAST_URL_PARAMETERS = "urlParameters"
  const val CAST_BOOKMARK_CONTENT_ID = "contentId"
  const val CAST_INITIAL_TIME = "initialPlaybackPositionMs"
  const val CAST_START_TIME = "startTime"
  const val CAST_END_TIME = "endTime"
  const val CAST_EVENT_ID = "eventId"
  const val CAST_BOOKMARK_DATA = "customBookmarkData"

  // The device-security map always carries both keys, because toDeviceSecurityJS replaces a null
  // reason with an empty string.
  private const val IS_DEVICE_SECURE = "isSecure"
  private const val DEVICE_SECURITY_FAILURE_REASON = "failureReason"

  const val CAST_SEASON_NUMBER = "seasonNumber"
  const val CAST_EPISODE_NUMBER = "episodeNumber"
  const val CAST_SERIES_TITLE = "seriesTitle"
  const val CAST_SUBTITLE = "subtitle"
  const val CAST_METADATA_MEDIA_TYPE = "metadataMediaType"

  // PROMO_TYPE shares the text catalogType, so JavaScript receives a promo's type under that name.
  const val PROMO_TYPE = "catalogType"
  const val PROMO_DURATION = "duration"
  const val PROMO_CONTENT_ID = "contentId"
  const val PROMO_START = "start"
  const val PROMO_END_TIME_OFFSET = "end"
  const val PROMO_SKIPPABLE = "skippable"
  const val PROMO_SKIP_OFFSET = "skipOffset"

  // Keys of the per-decoder map that toDeviceDecoderInfoJs builds.
  const val HEIGHT = "height"
  const val WIDTH = "width"
  const val DECODER_NAME = "decoderName"
  const val DECODER_COUNT = "decoderCount"
  const val MAX_DECODER_INSTANCES = 0
  const val SECURE_CODEC_NAME = "secure"

  // Names the nested map inside the custom bookmark data that nextEpisodeDetailsFromMap reads.
  const val NEXT_EPISODE_DETAILS = "nextEpisodeDetails"

  const val PLAYER_ARG_IS_RPC_MODE = "isRpcMode"
  const val PLAYER_EVENT_PUT_BOOKMARK = "putBookmark"
  const val PLAYER_EVENT_DELETE_BOOKMARK = "deleteBookmark"

  // Each optional field is read only when its key is present and is null otherwise. JavaScript
  // numbers arrive as doubles, so timeouts and the retry delay are truncated by toLong; for
  // example, 1500.9 becomes 1500. userAgent is read without a hasKey check, and the final
  // positional argument is always null.
  @JvmStatic
  fun httpClientConfigFrom(javascriptObjectMap: ReadableMap): HttpClientConfiguration {
    return HttpClientConfiguration(
      connectionTimeout = if (javascriptObjectMap.hasKey(CONNECTION_TIMEOUT)) javascriptObjectMap.getDouble(CONNECTION_TIMEOUT).toLong() else null,
      readTimeout = if (javascriptObjectMap.hasKey(READ_TIMEOUT)) javascriptObjectMap.getDouble(READ_TIMEOUT).toLong() else null,
      userAgent = javascriptObjectMap.getString(USER_AGENT),
      retryOnNetworkFailure = if (javascriptObjectMap.hasKey(RETRY_ON_NETWORK_FAILURE)) javascriptObjectMap.getBoolean(RETRY_ON_NETWORK_FAILURE) else null,
      maxNetworkFailureRetryCount = if (javascriptObjectMap.hasKey(MAX_NETWORK_FAILURE_RETRY_COUNT)) javascriptObjectMap.getInt(MAX_NETWORK_FAILURE_RETRY_COUNT) else null,
      baseNetworkFailureRetryDelayMs = if (javascriptObjectMap.hasKey(BASE_NETWORK_FAILURE_RETRY_DELAY_MS)) javascriptObjectMap.getDouble(BASE_NETWORK_FAILURE_RETRY_DELAY_MS).toLong() else null,
      null,
    )
  }

  // The endpoint is mandatory: a null value makes requireNotNull throw IllegalArgumentException.
  fun bookmarksServiceConfigFrom(javascriptObjectMap: ReadableMap): BookmarkServiceConfig {
    return BookmarkServiceConfig(
      bookmarkServiceEndpoint = requireNotNull(javascriptObjectMap.getString(BOOKMARK_SERVICE_ENDPOINT))
    )
  }

  // Splits on commas without trimming, so "avc, hevc" yields "avc" and " hevc". The isNotBlank
  // guard makes blank input give an empty array; without it, split would return one element, the
  // blank input itself.
  fun toSupportedCodecsJS(supportedCodecs: String): WritableArray {
    val supportedCodecsJS = Arguments.createArray()
    if (supportedCodecs.isNotBlank()) {
      supportedCodecs.split(",").forEach {
        supportedCodecsJS.pushString(it)
      }
    }

    return supportedCodecsJS
  }

  // All four fields are required. sortBy and sortOrder stay raw strings here; toSortByType and
  // toSortOrderType map them to enums.
  fun bookmarkServiceParamsFrom(javascriptObjectMap: ReadableMap): BookmarkServiceParams {
    return BookmarkServiceParams(
      pageNumber = javascriptObjectMap.getInt(BOOKMARK_PARAM_PAGE_NUMBER),
      pageSize = javascriptObjectMap.getInt(BOOKMARK_PARAM_PAGE_SIZE),
      sortBy = requireNotNull(javascriptObjectMap.getString(BOOKMARK_PARAM_SORT_BY)),
      sortOrder = requireNotNull(javascriptObjectMap.getString(BOOKMARK_PARAM_SORT_ORDER)),
    )
  }

  // Copies the four token fields. The expiry is written as an int number of seconds.
  @JvmStatic
  fun toPlatformAuthTokenJS(token: AuthorizationData): WritableMap {
    // with returns its block's result, so the trailing this is what returns the filled map. The
    // same pattern is used in the other with-based builders below.
    return with(WritableNativeMap()) {
      putString(PLATFORM_AUTH_TOKEN_KEY_ACCESS_TOKEN, token.accessToken)
      putInt(PLATFORM_AUTH_TOKEN_KEY_TOKEN_EXPIRES_IN_SECONDS, token.tokenExpiresInSeconds)
      putString(PLATFORM_AUTH_TOKEN_KEY_TOKEN_SCOPE, token.scope)
      putString(PLATFORM_AUTH_TOKEN_KEY_TOKEN_TYPE, token.tokenType)

      this
    }
  }

  // Copies the three partner fields, and each is written even when its value is null.
  fun toPartnerAuthorizationDataJS(token: PartnerAuthorizationData): WritableMap {
    return with(WritableNativeMap()) {
      putString(PARTNER_AUTH_TOKEN_CONTENT_ID, token.contentID)
      putString(PARTNER_AUTH_TOKEN_DEEPLINK_URL, token.deeplinkURL)
      putString(PARTNER_AUTH_TOKEN_DEEP_LINK_TOKEN, token.deeplinkToken)

      this
    }
  }

  // Wraps the caller-chosen key in a single-entry map so JavaScript can match its callback to this
  // request.
  @JvmStatic
  fun toUserAuthCallbackParams(nextAvailableKey: Int): WritableMap {
    return with(Arguments.createMap()) {
      putInt(USER_AUTH_DELEGATE_CALLBACK_ID, nextAvailableKey)
      this
    }
  }

  @JvmStatic
  fun platformAuthConfigFrom(javascriptObjectMap: ReadableMap): PlatformAuthConfig {
    // Headers are optional. When absent, an empty HashMap is passed to the builder rather than
    // null.
    val headers = if (javascriptObjectMap.hasKey(PLATFORM_AUTH_PROP_KEY_HEADERS)) javascriptObjectMap.getMap(PLATFORM_AUTH_PROP_KEY_HEADERS) else null
    val headersMap = HashMap<String, String>()
    headers?.let {
      val keys = it.keySetIterator()
      while (keys.hasNextKey()) {
        val key = keys.nextKey()
        // The string template keeps every key. A null value is stored as the text null instead of
        // being dropped.
        headersMap[key] = "${it.getString(key)}"
      }
    }

    // Each of the four strings is forced with !!, so a null client id, secret, endpoint or
    // xClientID throws NullPointerException before build runs.
    return PlatformAuthConfig.Builder()
      .id(javascriptObjectMap.getString(PLATFORM_AUTH_PROP_KEY_CLIENT_ID)!!)
      .secret(javascriptObjectMap.getString(PLATFORM_AUTH_PROP_KEY_CLIENT_SECRET)!!)
      .tokenEndPointURL(javascriptObjectMap.getString(PLATFORM_AUTH_PROP_KEY_ENDPOINT)!!)
      .xClientId(javascriptObjectMap.getString(PLATFORM_AUTH_PROP_KEY_XCLIENTID)!!)
      .headers(headersMap)
      .build()
  }

  // Returns null instead of throwing when any of the three strings is null. A consumptionType that
  // does not match an enum constant name exactly, case included, still throws from valueOf.
  fun partnerPlatformAssetFrom(javascriptObjectMap: ReadableMap): PartnerPlatformAsset? {
    val mediaID = javascriptObjectMap.getString(PARTNER_PLATFORM_ASSET_MEDIA_ID)
    val catalogType = javascriptObjectMap.getString(PARTNER_PLATFORM_ASSET_CATALOG_TYPE)
    val consumptionType = javascriptObjectMap.getString(PARTNER_PLATFORM_ASSET_CONSUMPTION_TYPE)

    return if (mediaID != null && catalogType != null && consumptionType != null) {
      PartnerPlatformAsset(mediaID, ConsumptionType.valueOf(consumptionType), catalogType)
    } else {
      null
    }
  }

  // Builds the cast request. It copies three string maps, reads optional scalars by hasKey, builds
  // custom bookmark data when present, and enforces the required fields through requireNotNull in
  // the constructor call.
  fun castAuthConfigFrom(javascriptObjectMap: ReadableMap, headers: ReadableMap?, metaData: ReadableMap?, flAnalyticsData: ReadableMap?, videoAnalyticsData: ReadableMap?): CastAuthConfig {
    // The headers, fl analytics and video analytics maps are copied the same way. A null source
    // gives an empty map, never null, and null values become the text null.
    val headersMap = HashMap<String, String>()
    headers?.let {
      val keys = it.keySetIterator()
      while (keys.hasNextKey()) {
        val key = keys.nextKey()
        headersMap[key] = "${it.getString(key)}"
      }
    }

    val flAnalyticsMap = HashMap<String, String>()
    flAnalyticsData?.let {
      val keys = it.keySetIterator()
      while (keys.hasNextKey()) {
        val key = keys.nextKey()
        flAnalyticsMap[key] = "${it.getString(key)}"
      }
    }

    val videoAnalyticsMap = HashMap<String, String>()
    videoAnalyticsData?.let {
      val keys = it.keySetIterator()
      while (keys.hasNextKey()) {
        val key = keys.nextKey()
        videoAnalyticsMap[key] = "${it.getString(key)}"
      }
    }

    // Defaults to -1 when the key is absent. A present value is truncated from a double to a long.
    val initialPlaybackPositionMs = if (javascriptObjectMap.hasKey(CAST_INITIAL_TIME)) javascriptObjectMap.getDouble(CAST_INITIAL_TIME).toLong() else -1

    val playbackMode = javascriptObjectMap.getString(CAST_PLAYBACK_MODE)

    // A var is needed because the record is assigned inside the let block. It stays null when
    // customBookmarkData is absent.
    var bookmarkData: EpisodeBookmarkRecord? = null
    val customBookmarksMap = if (javascriptObjectMap.hasKey(CAST_BOOKMARK_DATA)) javascriptObjectMap.getMap(CAST_BOOKMARK_DATA) else null
    customBookmarksMap?.let { map ->
      bookmarkData = EpisodeBookmarkRecord(
        contentId = if (map.hasKey(BOOKMARK_RECORD_ITEM_ID)) map.getString(BOOKMARK_RECORD_ITEM_ID) else null,
        seasonId = if (map.hasKey(BOOKMARK_RECORD_SEASON_ID)) map.getString(BOOKMARK_RECORD_SEASON_ID) else null,
        episodeId = if (map.hasKey(BOOKMARK_RECORD_EPISODE_ID)) map.getString(BOOKMARK_RECORD_EPISODE_ID) else null,
        seasonNumber = if (map.hasKey(BOOKMARK_RECORD_SEASON_NUMBER)) map.getInt(BOOKMARK_RECORD_SEASON_NUMBER) else null,
        episodeNumber = if (map.hasKey(BOOKMARK_RECORD_EPISODE_NUMBER)) map.getInt(BOOKMARK_RECORD_EPISODE_NUMBER) else null,
        mode = if (map.hasKey(BOOKMARK_RECORD_MODE)) {
          // modeFrom returns null for anything other than series or episode, in any case, so an
          // unknown mode leaves the field null without an error.
          map.getString(BOOKMARK_RECORD_MODE)?.let { modeFrom(it) }
        } else null,
        nextEpisodeDetails = if (map.hasKey(NEXT_EPISODE_DETAILS)) {
          // Passes the outer bookmark map, because nextEpisodeDetailsFromMap does its own lookup
          // of the nested nextEpisodeDetails map.
          nextEpisodeDetailsFromMap(map)
        } else null,
        contentType = if (map.hasKey(BOOKMARK_CONTENT_TYPE)) map.getString(BOOKMARK_CONTENT_TYPE) else null
      )
    }

    // Optional strings: each is null when its key is absent.
    val eventId = if (javascriptObjectMap.hasKey(CAST_EVENT_ID)) javascriptObjectMap.getString(CAST_EVENT_ID) else null
    val startTime = if (javascriptObjectMap.hasKey(CAST_START_TIME)) javascriptObjectMap.getString(CAST_START_TIME) else null
    val endTime = if (javascriptObjectMap.hasKey(CAST_END_TIME)) javascriptObjectMap.getString(CAST_END_TIME) else null

    // Unlike headers, the URL parameters stay null when absent rather than becoming an empty map.
    val urlParametersData = if (javascriptObjectMap.hasKey(CAST_URL_PARAMETERS)) javascriptObjectMap.getMap(CAST_URL_PARAMETERS) else null
    val urlData: HashMap<String, String>? = urlParametersData?.let {
      val parameters = HashMap<String, String>()
      val keys = it.keySetIterator()
      while (keys.hasNextKey()) {
        val key = keys.nextKey()
        parameters[key] = "${it.getString(key)}"
      }
      parameters
    }

    val seasonNumber = if (javascriptObjectMap.hasKey(CAST_SEASON_NUMBER)) javascriptObjectMap.getInt(CAST_SEASON_NUMBER) else null
    val episodeNumber = if (javascriptObjectMap.hasKey(CAST_EPISODE_NUMBER)) javascriptObjectMap.getInt(CAST_EPISODE_NUMBER) else null

    // requireNotNull applies to the converted mediaType and drmType as well as to the raw strings.
    // metadata goes through readableToMap, so an empty metadata map arrives as null.
    return CastAuthConfig(
      mediaId = requireNotNull(javascriptObjectMap.getString(CAST_MEDIA_ID)),
      title = requireNotNull(javascriptObjectMap.getString(CAST_TITLE)),
      consumptionType = requireNotNull(javascriptObjectMap.getString(CAST_CONSUMPTION_TYPE)),
      catalogType = requireNotNull(javascriptObjectMap.getString(CAST_CATALOG_TYPE)),
      uri = requireNotNull(javascriptObjectMap.getString(CAST_IMAGE_URI)),
      mediaType = requireNotNull(javascriptObjectMap.getString(CAST_MEDIA_TYPE)?.let { toMediaType(it) }),
      drmType = requireNotNull(javascriptObjectMap.getString(CAST_DRM_TYPE)?.let { toDrmType(it) }),
      headers = headersMap,
      playbackMode = playbackMode?.let { playbackModeFrom(it) },
      eventId = eventId,
      startTime = startTime,
      endTime = endTime,
      initialPlaybackPositionMs = initialPlaybackPositionMs,
      urlParameters = urlData,
      metadata = metaData?.readableToMap(),
      seasonNumber = seasonNumber,
      episodeNumber = episodeNumber,
      seriesTitle = javascriptObjectMap.getString(CAST_SERIES_TITLE),
      subtitle = javascriptObjectMap.getString(CAST_SUBTITLE),
      bookmarkData = bookmarkData,
      flAnalyticsData = flAnalyticsMap,
      videoAnalyticsData = videoAnalyticsMap,
      metadataMediaType = javascriptObjectMap.getString(CAST_METADATA_MEDIA_TYPE)
    )
  }

  // The first element of the pair is the secure flag, and the second is the optional failure
  // reason.
  fun toDeviceSecurityJS(deviceSecurity: Pair<Boolean, String?>): WritableMap {
    return with(WritableNativeMap()) {
      putBoolean(IS_DEVICE_SECURE, deviceSecurity.first)
      putString(DEVICE_SECURITY_FAILURE_REASON, deviceSecurity.second ?: "")
      this
    }
  }

  // Matching ignores case: "Series" gives SERIES. Any other text, including an empty string, gives
  // null.
  fun modeFrom(modeInString: String): Mode? {
    return with(modeInString.lowercase()) {
      when (this) {
        "series" -> {
          Mode.SERIES
        }

        "episode" -> {
          Mode.EPISODE
        }

        else -> null
      }
    }
  }

  // Matching ignores case: "LIVE360" gives LIVE360. Unrecognised text such as "live 360" gives
  // null, so callers get no playback mode instead of an exception.
  fun playbackModeFrom(modeInString: String): PlaybackMode? {
    return with(modeInString.lowercase()) {
      when (this) {
        "live" -> {
          PlaybackMode.LIVE
        }

        "live360" -> {
          PlaybackMode.LIVE360
        }

        "catchup" -> {
          PlaybackMode.CATCHUP
        }

        "restart" -> {
          PlaybackMode.RESTART
        }

        else -> null
      }
    }
  }

  // The required fields use !! plus enum valueOf, which is case-sensitive and throws on unknown
  // names. playbackMode uses playbackModeFrom, which ignores case and yields null.
  fun platformAssetFrom(javascriptObjectMap: ReadableMap): PlatformAsset {
    val mediaID = javascriptObjectMap.getString(PLATFORM_ASSET_MEDIA_ID)
    val mediaType = MediaType.valueOf(javascriptObjectMap.getString(PLATFORM_ASSET_MEDIA_TYPE)!!)
    val consumptionType = ConsumptionType.valueOf(javascriptObjectMap.getString(PLATFORM_ASSET_CONSUMPTION_TYPE)!!)
    val catalogType = javascriptObjectMap.getString(PLATFORM_ASSET_CATALOG_TYPE)!!
    val drmType = DrmType.valueOf(javascriptObjectMap.getString(PLATFORM_ASSET_DRM_TYPE)!!)
    val quality = Quality.valueOf(javascriptObjectMap.getString(PLATFORM_ASSET_QUALITY)!!)
    val delivery = Delivery.valueOf(javascriptObjectMap.getString(PLATFORM_ASSET_DELIVERY_TYPE)!!)
    val playbackMode = javascriptObjectMap.getString(PLATFORM_ASSET_PLAYBACK_MODE)?.let { playbackModeFrom(it) }

    // When a live-time key is present, its value must be a non-null string; a present null throws
    // NullPointerException.
    val liveStartTime = if (javascriptObjectMap.hasKey(PLATFORM_ASSET_LIVE_START_TIME)) javascriptObjectMap.getString(PLATFORM_ASSET_LIVE_START_TIME)!! else null
    val liveEndTime = if (javascriptObjectMap.hasKey(PLATFORM_ASSET_LIVE_END_TIME)) javascriptObjectMap.getString(PLATFORM_ASSET_LIVE_END_TIME)!! else null
    // disableSSAI defaults to false when absent.
    val disableSSAI = if (javascriptObjectMap.hasKey(PLATFORM_ASSET_DISABLE_SSAI)) javascriptObjectMap.getBoolean(PLATFORM_ASSET_DISABLE_SSAI) else false
    val primaryContentId = javascriptObjectMap.getString(PLATFORM_ASSET_PRIMARY_CONTENT_ID)
    // Read without hasKey checks. toUrlParameters and the safe call on custom both accept null.
    val urlParametersMap = javascriptObjectMap.getMap(URL_PARAMETERS)
    val custom = javascriptObjectMap.getMap(PLATFORM_ASSET_CUSTOM)

    // mediaID is only forced non-null here, after all other fields have been read and converted.
    return PlatformAsset(
      mediaID = mediaID!!,
      mediaType = mediaType,
      consumptionType = consumptionType,
      catalogType = catalogType,
      drmType = drmType,
      delivery = delivery,
      quality = quality,
      playbackMode = playbackMode,
      primaryContentId = primaryContentId,
      startTime = liveStartTime,
      endTime = liveEndTime,
      disableSsai = disableSSAI,
      urlParameters = toUrlParameters(urlParametersMap),
      custom = custom?.readableToMap()
    )
  }

  // A null map gives an empty map. An entry whose getString result is null is skipped, unlike
  // castAuthConfigFrom, which stores such values as the text null.
  fun toUrlParameters(readableMap: ReadableMap?): Map<String, String> {
    return mutableMapOf<String, String>().apply {
      val iterator = readableMap?.keySetIterator()
      while (iterator?.hasNextKey() == true) {
        val key = iterator.nextKey()
        readableMap?.getString(key)?.let {
          put(key, it)
        }
      }
    }
  }

  // The two endpoint URLs are required. A null platformClient map is passed through, and
  // platformClientFrom turns it into PlatformClient.Default.
  fun contentAuthConfigFrom(javascriptObjectMap: ReadableMap): ContentAuthConfig {
    return ContentAuthConfig(
      clientRegistrationEndpointURL = requireNotNull(javascriptObjectMap.getString(CONTENT_AUTH_PROP_KEY_CLIENT_REG_ENDPOINT)),
      contentAuthEndpointURL = requireNotNull(javascriptObjectMap.getString(CONTENT_AUTH_PROP_KEY_CONTENT_AUTH_ENDPOINT)),
      platformClient = platformClientFrom(javascriptObjectMap.getMap(CONTENT_AUTH_PROP_KEY_PLATFORM_CLIENT)),
      syndicationSSOEndPointURL = javascriptObjectMap.getString(CONTENT_AUTH_PROP_KEY_SYNDICATION_SSO_ENDPOINT),
      licenseRefreshEndpointURL = javascriptObjectMap.getString(CONTENT_AUTH_PROP_KEY_LICENSE_REFRESH_ENDPOINT)
    )
  }

  // The when has no else branch, so a new AdContentPosition constant will not compile until it is
  // given a string here.
  fun toADPosition(type: AdContentPosition): String {
    val position = when (type) {
      AdContentPosition.PREROLL -> "preroll"
      AdContentPosition.POSTROLL -> "postroll"
      AdContentPosition.MIDROLL -> "midroll"
    }
    return position
  }

  // Keys with non-nullable sources and the nullable string fields passed straight to putString are
  // written on every call. The other optional fields are added only when non-null, so JavaScript
  // must treat a missing key as not provided.
  fun toContentAuthTokenJS(token: ContentAuthorizationToken): WritableMap {
    return with(WritableNativeMap()) {
      putString(CONTENT_AUTH_TOKEN_KEY_CONTENT_ID, token.contentID)
      putString(CONTENT_AUTH_STREAM_ID, token.streamID)
      putString(CONTENT_AUTH_TOKEN_KEY_CONTENT_URL, token.contentURL)
      putString(CONTENT_AUTH_TOKEN_KEY_MEDIA_TYPE, token.mediaType.name)
      putString(CONTENT_AUTH_TOKEN_KEY_DRM_TYPE, token.drmType.name)
      putString(CONTENT_AUTH_TOKEN_KEY_LICENSE_URL, token.licenseURL)
      // heartbeatFlag is written only when set, so an absent key is distinct from false.
      token.heartbeatFlag?.let { putBoolean(CONTENT_AUTH_TOKEN_KEY_HEARTBEAT_FLAG, it) }
      putString(CONTENT_AUTH_TOKEN_KEY_HEARTBEAT_TOKEN, token.heartbeatToken)
      putString(CONTENT_AUTH_TOKEN_KEY_CSAI_AD_CUE_POINT_VMAP, token.csaiAdCuePointVmap)
      // The template writes the value's toString; a null livePlaybackMode becomes the text null
      // rather than a missing key.
      putString(CONTENT_AUTH_TOKEN_KEY_LIVEPLAYBACKMODE, "${token.livePlaybackMode}")

      token.ssaiEnabled?.let { putBoolean(CONTENT_AUTH_TOKEN_KEY_SSAI_ENABLED, it) }
      token.assetKey?.let { putString(CONTENT_AUTH_TOKEN_KEY_ASSET_KEY, it) }
      token.adType?.let { putString(CONTENT_AUTH_TOKEN_KEY_AD_TYPE, it.name) }
      // Both durations are converted to double for the bridge map. Long values above 2^53 lose
      // precision.
      token.rentalExpiryTimeMs?.let { putDouble(CONTENT_AUTH_TOKEN_KEY_RENTAL_EXPIRY_TIME, it.toDouble()) }
      token.playbackExpiryDuration?.let { putDouble(CONTENT_AUTH_TOKEN_KEY_PLAYBACK_EXPIRY_TIME, it.toDouble()) }
      token.licenseRefreshToken?.let { putString(CONTENT_AUTH_TOKEN_REFRESH_TOKEN, it) }
      // The nested keyframe map is added only when keyframeMetadata is non-null. Its fields are
      // then copied as name, frequency, width, height, rows and columns.
      token.keyframeMetadata?.let {
        putMap(
          "keyframe", WritableNativeMap().apply {
            putString("name", token.keyframeMetadata?.genericName)
            token.keyframeMetadata?.let { putInt("frequency", it.thumbnailFrequency) }
            token.keyframeMetadata?.let { putInt("width", it.thumbnailWidth) }
            token.keyframeMetadata?.let { putInt("height", it.thumbnailHeight) }
            token.keyframeMetadata?.let { putInt("rows", it.numberOfRows) }
            token.keyframeMetadata?.let { putInt("columns", it.numberOfColumns) }
          }
        )
      }

      // Promos are added only for a non-null, non-empty bumperSegment, so an empty list leaves the
      // key out.
      if (hasPromosEnabled(token)) {
        putArray("promos", toPromoJS(token.bumperSegment))
      }

      // Same rule for VAST cue points: the key is written only when the list has at least one
      // entry.
      if (hasCsaiAdCuePointVastEnabled(token)) {
        putArray("csaiAdCuePointVast", token.csaiAdCuePointVast?.let { toCsaiAdCuePointVastJS(it) })
      }

      token.live360Enabled?.let { putBoolean(CONTENT_AUTH_TOKEN_KEY_LIVE_360_ENABLED, it) }
      token.live360StartTime?.let { putString(CONTENT_AUTH_TOKEN_KEY_LIVE_360_START_TIME, it) }
      token.live360EndTime?.let { putString(CONTENT_AUTH_TOKEN_KEY_LIVE_360_END_TIME, it) }
      token.live360ContentId?.let { putString(CONTENT_AUTH_TOKEN_KEY_LIVE_360_CONTENT_ID, it) }
      token.custom?.let { putMap(CONTENT_AUTH_TOKEN_KEY_CUSTOM, MapUtil.toReadableMap(it)) }
      token.contentSourceId?.let { putString(CONTENT_AUTH_TOKEN_KEY_CONTENT_SOURCE_ID, it) }
      token.programId?.let { putString(CONTENT_AUTH_TOKEN_KEY_PROGRAM_ID, it) }
      token.programStartTime?.let { putString(CONTENT_AUTH_TOKEN_KEY_PROGRAM_START_TIME, it) }
      token.programEndTime?.let { putString(CONTENT_AUTH_TOKEN_KEY_PROGRAM_END_TIME, it) }
      // programBlackout is a plain boolean, so this key is always present.
      putBoolean(CONTENT_AUTH_TOKEN_KEY_IS_PROGRAM_BLACKOUT, token.programBlackout)
      token.liveStartTime?.let { putString(CONTENT_AUTH_TOKEN_KEY_LIVE_START_TIME, it) }
      token.liveEndTime?.let { putString(CONTENT_AUTH_TOKEN_KEY_LIVE_END_TIME, it) }
      token.ssaiAdProvider?.let { putString(CONTENT_AUTH_TOKEN_KEY_SSAI_AD_PROVIDER, it) }
      token.csaiAdProvider?.let { putString(CONTENT_AUTH_TOKEN_KEY_CSAI_AD_PROVIDER, it) }

      this
    }
  }

  // Produces one map per record, in list order. An empty list gives an empty array.
  fun toBookmarkRecordListJS(bookmarkRecords: List<BookmarksRecord>): WritableArray {
    val array = WritableNativeArray()
    bookmarkRecords.forEach {
      array.pushMap(toBookmarkRecordJS(it))
    }
    return array
  }

  // offset and timestamp are written as doubles. The id strings are always put, and seasonNumber,
  // episodeNumber and contentType are added only when non-null.
  fun toBookmarkRecordJS(bookmarkRecord: BookmarksRecord): WritableMap {
    return with(WritableNativeMap()) {
      putString(BOOKMARK_RECORD_ITEM_ID, bookmarkRecord.contentId)
      putDouble(BOOKMARK_RECORD_OFFSET, bookmarkRecord.offset.toDouble())
      putString(BOOKMARK_RECORD_EPISODE_ID, bookmarkRecord.episodeId)
      putString(BOOKMARK_RECORD_SEASON_ID, bookmarkRecord.seasonId)
      putDouble(BOOKMARK_RECORD_TIMESTAMP, bookmarkRecord.timestamp.toDouble())
      putString(BOOKMARK_RECORD_MUSIC_ID, bookmarkRecord.musicId)
      bookmarkRecord.seasonNumber?.let { putInt(BOOKMARK_RECORD_SEASON_NUMBER, it) }
      bookmarkRecord.episodeNumber?.let { putInt(BOOKMARK_RECORD_EPISODE_NUMBER, it) }
      bookmarkRecord.contentType?.let { putString(BOOKMARK_CONTENT_TYPE, it) }
      this
    }
  }

  // Each AdMetadata becomes one map, with its position turned into preroll, midroll or postroll by
  // toADPosition.
  fun toCsaiAdCuePointVastJS(csaiAdCuePointVast: List<AdMetadata>): WritableArray {
    val csaiAdCuePointVastJS = WritableNativeArray()
    csaiAdCuePointVast.forEach {
      val data = WritableNativeMap()
      data.putInt(CSAI_AD_CUE_POINT_VAST_START, it.start)
      data.putString(CSAI_AD_CUE_POINT_VAST_TYPE, toADPosition(it.type))
      data.putInt(CSAI_AD_CUE_POINT_VAST_END, it.end)
      data.putString(CSAI_AD_CUE_POINT_VAST_PROVIDER, it.provider)
      data.putString(CSAI_AD_CUE_POINT_VAST_URL, it.url)
      csaiAdCuePointVastJS.pushMap(data)
    }

    return csaiAdCuePointVastJS
  }

  // Both fields are required. The type string is passed through unchanged, and the bit rate is
  // read as an int.
  fun qualitySelectionParamsFrom(javascriptObjectMap: ReadableMap): QualitySelection {
    return QualitySelection(
      qualitySelectionType = requireNotNull(javascriptObjectMap.getString(PLAYER_QUALITY_SELECTION_TYPE)),
      qualityBitRate = javascriptObjectMap.getInt(PLAYER_QUALITY_SELECTION_BIT_RATE)
    )
  }

  // All three fields are required. The colours stay strings, so their format is checked
  // downstream, if at all.
  fun subtitleStyleParamsFrom(javascriptObjectMap: ReadableMap): SubtitleStyle {
    return SubtitleStyle(
      fontSize = javascriptObjectMap.getInt(PLAYER_SUBTITLE_FONT_SIZE),
      foregroundColor = requireNotNull(javascriptObjectMap.getString(PLAYER_SUBTITLE_FOREGROUND_COLOR)),
      backgroundColor = requireNotNull(javascriptObjectMap.getString(PLAYER_SUBTITLE_BACKGROUND_COLOR))
    )
  }

  // Recurses through the internal-error chain. A null error gives an empty map, so internalError
  // is always present and is empty at the end of the chain; for example, an error with one
  // internal error yields two filled levels and then an empty map.
  @JvmStatic
  fun toErrorJS(error: Error?): WritableMap {
    return error?.let {
      with(WritableNativeMap()) {
        putInt(ERROR_PROP_KEY_CODE, it.getErrorCode())
        putString(ERROR_PROP_KEY_MESSAGE, it.getErrorMessage())
        putString(ERROR_PROP_KEY_CONTEXT, it.getContextDescription())
        putMap(ERROR_PROP_KEY_INTERNAL_ERROR, toErrorJS(it.getInternalError()))
        this
      }
    } ?: WritableNativeMap()
  }

  // The inverse of toErrorJS. The message falls back to "Unknown Error", and recursion stops when
  // getMap returns null.
  @JvmStatic
  fun errorObjectFrom(javascriptObjectMap: ReadableMap?): Error? {
    return javascriptObjectMap?.let {
      Error(
        errorCode = it.getInt(ERROR_PROP_KEY_CODE),
        errorMessage = it.getString(ERROR_PROP_KEY_MESSAGE) ?: "Unknown Error",
        contextDescription = it.getString(ERROR_PROP_KEY_CONTEXT),
        internalError = errorObjectFrom(it.getMap(ERROR_PROP_KEY_INTERNAL_ERROR))
      )
    }
  }

  // Device fields are captured from android.os.Build when the object is created. id and type are
  // getters that read the map on each access, so a missing value throws only when accessed, not
  // here.
  fun platformClientFrom(javascriptObjectMap: ReadableMap?): PlatformClient {
    return if (javascriptObjectMap != null) {
      object : PlatformClient {
        override val deviceModelNumber: String? = null
        override val deviceYear: String? = null
        override val deviceManufacturer: String = Build.MANUFACTURER
        override val deviceModelName: String = Build.MODEL
        override val deviceOs: String = "Android"
        override val deviceOsVersion: String = Build.VERSION.RELEASE
        override val deviceDisplayResolution: DisplayResolution = PlatformClient.displayResolution
        override val deviceWidevineDRMSecurityLevel: String? = PlatformClient.widevineDRMSecurityLevel
        override val id: String
          get() = javascriptObjectMap.getString(PLATFORM_CLIENT_PROP_KEY_CLIENT_ID)!!
        override val type: String
          get() = javascriptObjectMap.getString(PLATFORM_CLIENT_PROP_KEY_CLIENT_TYPE)!!
      }
    } else {
      // A null map, as from contentAuthConfigFrom with no platformClient entry, yields
      // PlatformClient.Default.
      PlatformClient.Default
    }
  }

  // A null or empty list yields an empty array. All time offsets are milliseconds written as
  // doubles.
  fun toPromoJS(promos: List<Promo>?): WritableArray {
    return WritableNativeArray().apply {
      if (promos != null) {
        promos.forEach {
          val data = WritableNativeMap()
          data.putString(PROMO_CONTENT_ID, it.id)
          data.putDouble(PROMO_DURATION, it.durationMs.toDouble())
          data.putDouble(PROMO_START, it.startTimeOffsetMs.toDouble())
          data.putDouble(PROMO_END_TIME_OFFSET, it.endTimeOffsetMs.toDouble())
          data.putString(PROMO_TYPE, it.type)
          data.putBoolean(PROMO_SKIPPABLE, it.isSkippable)
          data.putDouble(PROMO_SKIP_OFFSET, it.skipOffsetMs.toDouble())
          pushMap(data)
        }
      }
    }
  }

  // True only when bumperSegment is non-null and has at least one element; null and empty both
  // give false.
  fun hasPromosEnabled(token: ContentAuthorizationToken): Boolean {
    return token.bumperSegment?.isEmpty() == false
  }

  // Same null-or-empty rule for the VAST cue-point list.
  fun hasCsaiAdCuePointVastEnabled(token: ContentAuthorizationToken): Boolean {
    return token.csaiAdCuePointVast?.isEmpty() == false
  }

  // Takes a reflect Type so that generic targets can be described. Moshi returns null for the JSON
  // literal null and throws on malformed input or a type mismatch.
  fun <T> toNativeObject(jsonString: String, type: Type): T? {
    return moshi.adapter<T>(type).fromJson(jsonString)
  }

  // Uses the raw Map adapter, so each value is serialised by its runtime type.
  fun toJsonString(request: Map<String, Any?>): String {
    return moshi.adapter(Map::class.java).toJson(request)
  }

  // String, Int, Double, Boolean, Long and Float (as Double), List, null and nested Map values are
  // copied; anything else is skipped without error. Nested maps are cast on the assumption that
  // their keys are strings.
  fun convertNativeMapToWritableMap(map: Map<String, Any?>): WritableMap {
    val writableMap = Arguments.createMap()

    for ((key, value) in map) {
      when (value) {
        is String -> writableMap.putString(key, value)
        is Int -> writableMap.putInt(key, value)
        is Double -> writableMap.putDouble(key, value)
        is Boolean -> writableMap.putBoolean(key, value)
        is Long, is Float -> writableMap.putDouble(key, (value as Number).toDouble())
        is List<*> -> writableMap.putArray(key, ArrayUtil.toWritableArray(value.toTypedArray()))
        // null is handled explicitly so that the key reaches JavaScript as null instead of being
        // dropped.
        null -> writableMap.putNull(key)
        is Map<*, *> -> writableMap.putMap(key, convertNativeMapToWritableMap(value as Map<String, Any>))
      }
    }

    return writableMap
  }

  // Each DecoderInfo becomes a nested map under its original key.
  fun convertNativeMapToWritableMapDecoderInstance(map: Map<String, DecoderInfo>): WritableMap {
    val writableMap = Arguments.createMap()

    for ((key, value) in map) {
      writableMap.putMap(key, ConversionUtils.toDeviceDecoderInfoJs(value))
    }
    return writableMap
  }

  // Writes the decoder name, instance count and display width and height.
  fun toDeviceDecoderInfoJs(decoderInfo: DecoderInfo): WritableMap {
    return with(Arguments.createMap()) {
      putString(DECODER_NAME, decoderInfo.name)
      putInt(DECODER_COUNT, decoderInfo.count)
      putInt(WIDTH, decoderInfo.displayDimensions.width)
      putInt(HEIGHT, decoderInfo.displayDimensions.height)
      this
    }
  }

  // Returns null when the map has no convertible entries
  fun ReadableMap.readableToMap(): Map<String, Any>? {
    // Only non-null converted values are stored, so map.isEmpty below covers both an empty source
    // and one whose entries all converted to null.
    val map = mutableMapOf<String, Any>()
    val iterator = keySetIterator()
    while (iterator.hasNextKey()) {
      val key = iterator.nextKey()
      val value: Any? = when (getType(key)) {
        ReadableType.Boolean -> getBoolean(key)
        // Every number is read as a double, so 3 arrives as 3.0.
        ReadableType.Number -> getDouble(key)
        ReadableType.String -> getString(key)
        // A nested map that converts to null, such as an empty one, is omitted from its parent.
        ReadableType.Map -> getMap(key)?.readableToMap()
        ReadableType.Array -> getArray(key)?.toArrayList()
        else -> null
      }
      value?.let { map[key] = it }
    }
    return if (map.isEmpty()) null else map
  }

  // A missing nested map or key falls back to defaults: contentId becomes an empty string, offset
  // 0, and the rest null. The offset is read as an int and widened to long. The mode is stored as
  // the enum name, so "Series" becomes "SERIES", and an unknown mode becomes null.
  fun nextEpisodeDetailsFromMap(bookmarkDataMap: ReadableMap): BookmarksPutRecord {
    val nextEpisodeBookmarkMap: ReadableMap? = bookmarkDataMap.getMap(NEXT_EPISODE_DETAILS)
    return BookmarksPutRecord(
      contentId = if (nextEpisodeBookmarkMap?.hasKey(BOOKMARK_RECORD_CONTENT_ID) == true) nextEpisodeBookmarkMap.getString(BOOKMARK_RECORD_CONTENT_ID) ?: "" else "",
      offset = if (nextEpisodeBookmarkMap?.hasKey(BOOKMARK_RECORD_OFFSET) == true) nextEpisodeBookmarkMap.getInt(BOOKMARK_RECORD_OFFSET).toLong() else 0L,
      seasonId = if (nextEpisodeBookmarkMap?.hasKey(BOOKMARK_RECORD_SEASON_ID) == true) nextEpisodeBookmarkMap.getString(BOOKMARK_RECORD_SEASON_ID) else null,
      episodeId = if (nextEpisodeBookmarkMap?.hasKey(BOOKMARK_RECORD_EPISODE_ID) == true) nextEpisodeBookmarkMap.getString(BOOKMARK_RECORD_EPISODE_ID) else null,
      mode = if (nextEpisodeBookmarkMap?.hasKey(BOOKMARK_RECORD_MODE) == true) nextEpisodeBookmarkMap.getString(BOOKMARK_RECORD_MODE)?.let { modeFrom(it) }?.name else null,
      seasonNumber = if (nextEpisodeBookmarkMap?.hasKey(BOOKMARK_RECORD_SEASON_NUMBER) == true) nextEpisodeBookmarkMap.getInt(BOOKMARK_RECORD_SEASON_NUMBER) else null,
      episodeNumber = if (nextEpisodeBookmarkMap?.hasKey(BOOKMARK_RECORD_EPISODE_NUMBER) == true) nextEpisodeBookmarkMap.getInt(BOOKMARK_RECORD_EPISODE_NUMBER) else null,
      contentType = if (nextEpisodeBookmarkMap?.hasKey(BOOKMARK_CONTENT_TYPE) == true) nextEpisodeBookmarkMap.getString(BOOKMARK_CONTENT_TYPE) else null
    )
  }

  // Both branches return TIMESTAMP, so every input, "ut" included, yields TIMESTAMP.
  fun toSortByType(sortBy: String): SortByType {
    return when (sortBy.lowercase()) {
      "ut" -> SortByType.TIMESTAMP
      else -> SortByType.TIMESTAMP
    }
  }

  // Matching ignores case. Anything other than asc or desc, including an empty string, gives DESC.
  fun toSortOrderType(sortOrder: String): SortOrderType {
    return when (sortOrder.lowercase()) {
      "asc" -> SortOrderType.ASC
      "desc" -> SortOrderType.DESC
      else -> SortOrderType.DESC
    }
  }

}

// Other files import these members as top-level functions (com.ixletor.toErrorJS, ...) and call them in these forms.
internal fun readableToMap(map: ReadableMap) = with(ConversionUtils) { map.readableToMap() }
/**
 * Serialises the receiver with the shared Moshi instance.
 */
internal fun Map<String, Any?>.toJsonString() = ConversionUtils.toJsonString(this)
/**
 * The caller states T; the type argument must describe the same target as the reflect Type.
 */
internal fun <T> toNativeObject(jsonString: String, type: Type): T? = ConversionUtils.toNativeObject(jsonString, type)
@JvmName("errorToErrorJS") internal fun Error?.toErrorJS() = ConversionUtils.toErrorJS(this)
internal fun toErrorJS(error: Error?) = ConversionUtils.toErrorJS(error)
/**
 * Delegates with the outer bookmark map; the nested nextEpisodeDetails lookup happens inside.
 */
internal fun nextEpisodeDetailsFromMap(bookmarkDataMap: ReadableMap) = ConversionUtils.nextEpisodeDetailsFromMap(bookmarkDataMap)
/**
 * The receiver is nullable, so calling this on null yields PlatformClient.Default.
 */
internal fun ReadableMap?.platformClientFrom() = ConversionUtils.platformClientFrom(this)

package com.ixletor.analytics

import android.os.Build
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.ixletor.vstb7.analytics.model.ABTesting
import com.ixletor.vstb7.analytics.model.AnalyticsReporter
import com.ixletor.vstb7.analytics.model.Application
import com.ixletor.vstb7.analytics.model.ApplicationContainer
import com.ixletor.vstb7.analytics.model.Content
import com.ixletor.vstb7.analytics.model.CustomEvent
import com.ixletor.vstb7.analytics.model.Device
import com.ixletor.vstb7.analytics.model.DownloadRequest
import com.ixletor.vstb7.analytics.model.MiscellaneousContent
import com.ixletor.vstb7.analytics.model.PlatformName
import com.ixletor.vstb7.analytics.model.PlatformType
import com.ixletor.vstb7.analytics.model.PlaybackRequest
import com.ixletor.vstb7.analytics.model.PlaybackSource
import com.ixletor.vstb7.analytics.model.PlaybackSourceType
import com.ixletor.vstb7.analytics.model.PlayerStreamType
import com.ixletor.vstb7.analytics.model.SportContent
import com.ixletor.vstb7.analytics.model.Subscription
import com.ixletor.vstb7.analytics.model.SubscriptionStatus
import com.ixletor.vstb7.analytics.model.TVShow
import com.ixletor.vstb7.analytics.model.User
import com.ixletor.vstb7.analytics.model.UserError
import com.ixletor.vstb7.analytics.model.UserJourney
import com.ixletor.vstb7.analytics.model.UserType
import com.ixletor.vstb7.analytics.provider.conviva.ConvivaConfiguration
import com.ixletor.vstb7.analytics.provider.conviva.model.ConvivaLogLevel
import com.ixletor.vstb7.analytics.provider.pritenix.PritenixConfiguration
import com.ixletor.vstb7.analytics.provider.newrelic.NewRelicConfiguration
import com.ixletor.vstb7.analytics.provider.newrelic.NewRelicEventReportingConfigs
import com.ixletor.vstb7.analytics.provider.newrelic.NewRelicFeatureFlag
import com.ixletor.vstb7.analytics.provider.npaw.NPAWConfiguration
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.http.defaultLogger
import com.ixletor.vstb7.performance.DeviceCapability
import com.ixletor.vstb7.platform.DisplayResolution
import com.ixletor.vstb7.platform.PlatformClient
import com.ixletor.vstb7.util.getApplicationContext

/**
 * Keys read from the provider configuration maps. They are internal, so other files in this module
 * can use the same names.
 */
internal const val PLATFORM_CLIENT = "platformClient"
internal const val CUSTOMER_KEY = "customer_key"
internal const val GATEWAY_URL = "gateway_url"
internal const val LOG_LEVEL = "log_level"
internal const val CONFIG_ID = "config_id"
internal const val CONFIG_URL = "config_url"
internal const val ALLOW_BACKGROUND_DATA_CAPTURE = "allowBackgroundDataCapture"
internal const val ANALYTICS_THROTTLE_SERVICE_URL = "analyticsThrottlerServiceUrl"
internal const val ANALYTICS_THROTTLE_SYNC_INTERVAL = "analyticsThrottlerSyncInterval"
internal const val NEWRELIC_TOKEN = "appToken"
internal const val ACCOUNT_CODE = "accountCode"

/**
 * These keys are public, unlike the private ones below, so code outside this module can name the
 * same top-level entries of the JS configuration object.
 */
const val NEWRELIC_CONFIG = "newrelicConfiguration"
const val CONVIVA_CONFIG = "convivaConfiguration"
const val PRITENIX_CONFIG = "pritenixConfiguration"
const val NPAW_CONFIG = "npawConfiguration"
const val USER = "user"

/**
 * User keys mix camelCase and snake_case; each string must match exactly what the JS side sends,
 * so do not normalise them.
 */
private const val USER_ID = "userId"
private const val USER_TYPE = "userType"
private const val USER_SUBSCRIPTION = "subscription"
private const val USER_SUBSCRIPTION_ID = "user_subscription_id"
private const val USER_SUBSCRIPTION_STATUS = "user_subscription_status"
private const val USER_SUBSCRIPTION_PLAN = "subscription_plan"
private const val USER_SUBSCRIPTION_PLAN_ID = "subscription_plan_id"
private const val USER_PROFILE_ID = "profileId"
private const val USER_PROFILE_TYPE = "profileType"

private const val APPLICATION_CONTAINER = "application_container"
private const val APPLICATION_CONTAINER_ID = "container_id"
private const val APPLICATION_CONTAINER_NAME = "container_name"

private const val TAB_ID = "tab_id"
private const val TAB_NAME = "tab_name"
private const val COLLECTION_ID = "collection_id"
private const val COLLECTION_NAME = "collection_name"
private const val USER_JOURNEY = "user_journey"
private const val PAGE_ID = "page_id"
private const val STOREFRONT_ID = "storefront_id"
private const val STOREFRONT_NAME = "storefront_name"
private const val CURRENT_SCREEN = "current_screen"
private const val SEARCH_ITEM_POSITION = "search_item_position"
private const val PREF_DOWNLOAD_ON_WIFI_ONLY = "pref_download_on_wifi_only"

private const val CONTENT = "content"

private const val CONTENT_ID = "content_id"
private const val CONTENT_NAME = "content_name"
/**
 * This key selects which Content subclass toContent builds, at the request level. The separate
 * TYPE key ("content_type") is read inside the content map into each object's type field.
 */
private const val CONTENT_TYPE = "media_type"
private const val CONTENT_CHANNEL = "channel"
private const val CONTENT_SERIES_ID = "series_id"
private const val CONTENT_SERIES_NAME = "series_name"
private const val CONTENT_SEASON_NUMBER = "season_number"
private const val CONTENT_EPISODE_NAME = "episodeName"
private const val CONTENT_EPISODE_NUMBER = "episode_number"
private const val CONTENT_PROVIDER_ID = "provider_id"
private const val CONTENT_GENRE = "genre"
private const val CONTENT_LICENSE_WINDOW_START_DATE = "license_window_start_date"
private const val CONTENT_BRAND = "brand"
private const val CONTENT_AFFILIATE = "affiliate"
private const val CONTENT_ASSET_PROVIDER_NAME = "assetProviderName"
private const val CONTENT_CDN_NAME = "cdnName"
private const val CONTENT_DATA = "data"
private const val PROGRAM_ID = "program_id"
private const val PROGRAM_NAME = "program_name"
private const val CHANNEL_ID = "channel_id"
private const val CHANNEL_NAME = "channel_name"

private const val SPORTS_NAME = "sport_name"
private const val LEAGUE_ID = "league_id"
private const val LEAGUE_NAME = "league_name"
private const val LEAGUE_EXTERNAL_ID = "league_external_id"
private const val LEAGUE_SHORT_NAME = "league_short_name"
private const val GAME_ID = "game_id"
private const val GAME_EXTERNAL_ID = "game_external_id"
private const val TEAM_1ID = "team1_id"
private const val TEAM_1NAME = "team1_name"
private const val TEAM_1EXTERNAL_ID = "team1_external_id"
private const val TEAM_1SHORT_NAME = "team1_short_name"
private const val TEAM_2ID = "team2_id"
private const val TEAM_2NAME = "team2_name"
private const val TEAM_2EXTERNAL_ID = "team2_external_id"
private const val TEAM_2SHORT_NAME = "team2_short_name"
private const val SPORTS_VENUE_NAME = "venue_name"
private const val SPORTS_VENUE_CITY = "venue_city"
private const val SPORTS_VENUE_COUNTRY = "venue_country"

private const val STREAM_TYPE = "streamType"

internal const val APPLICATION = "application"
private const val APP_NAME = "app_name"
private const val APP_VERSION = "app_version"
private const val APP_BUILD_VERSION = "app_build"
private const val APP_PRODUCT = "product"

/**
 * Read inside the content map and stored as the content's type. It is distinct from CONTENT_TYPE,
 * which names the request-level "media_type" key.
 */
private const val TYPE = "content_type"

private const val EXTERNAL_CONTENT_ID = "external_content_id"

private const val ENRICHMENT_CONTENT_ID = "enrichment_content_id"

private const val PLATFORM_NAME = "platformName"
private const val PLATFORM_TYPE = "platformType"
private const val DEVICE_ID = "deviceId"

internal const val DEVICE = "device"

@Suppress("SpellCheckingInspection")
private const val CUSTOM_DEVICE_CAPABILITY = "deviceCapability"

private const val CUSTOM_DEVICE_MANUFACTURER = "customDeviceManufacturer"
private const val CUSTOM_DEVICE_NAME = "customDeviceName"

private const val PLAYBACK_SOURCE = "playback_source"

const val CUSTOM_PARAMETERS = "customParameters"

/**
 * Key names for the NewRelic feature flags. Each one is read once in buildNewRelicFeatureFlags, in
 * the positional order of that constructor call.
 */
internal const val NATIVE_REPORTING="nativeReporting"
        internal const val CRASH_REPORTING="crashReporting"
        internal const val HTTP_RESPONSE_BODY_CAPTURE="httpResponseBodyCapture"
        internal const val NETWORK_REQUESTS_REPORTING="networkRequestsEvents"
        internal const val NETWORK_ERROR_REQUESTS_REPORTING="networkErrorRequestsReporting"
        internal const val HANDLED_EXCEPTION_REPORTING="handledExceptionReporting"
        internal const val DISTRIBUTED_TRACING_REPORTING="distributedTracing"
        internal const val INTERACTION_TRACING="interactionTracing"
        internal const val OFFLINE_STORAGE="offlineStorage"
        internal const val APP_START_UP_METRICS_REPORTING="appStartMetrics"
        internal const val DEFAULT_INTERACTIONS_REPORTING="defaultInteractions"
        internal const val EVENT_PERSISTENCE="eventPersistence"
        internal const val BACKGROUND_REPORTING="backgroundReporting"
        internal const val LOG_REPORTING="logReporting"
        internal const val FED_RAMP_REPORTING="fedRampEnabled"
internal const val ANALYTICS_EVENT_REPORTING="analyticsEventReporting"

internal const val PROGRESS_REPORTING_INTERVAL_MS="progressReportingIntervalMs"


/**
 * Used only when an event-reporting map exists but lacks progressReportingIntervalMs: 60000 ms,
 * that is one report per minute.
 */
private const val DEFAULT_NEWRELIC_REPORTING_INTERVAL = 60000L

internal const val AB_TESTING = "ab_testing"
private const val AB_TESTING_EXPERIMENT_ID = "experiment_id"
private const val AB_TESTING_VARIANT_ID = "variant_id"

/**
 * Shared by toUserError and toError, so both error shapes come from the same JS keys.
 */
private const val ERROR_PROP_KEY_CODE = "app_error_code"
private const val ERROR_PROP_KEY_MESSAGE = "app_error_message"
private const val ERROR_PROP_KEY_CONTEXT_DESC = "app_error_description"
private const val ERROR_PROP_KEY_INTERNAL_ERROR = "internal_error"

private const val EVENT = "event"
private const val ATTRIBUTES = "attributes"
/**
 * Keys read lazily by the PlatformClient that platformClientFrom builds.
 */
private const val PLATFORM_CLIENT_PROP_KEY_CLIENT_TYPE = "type"
private const val PLATFORM_CLIENT_PROP_KEY_CLIENT_ID = "id"

const val PRIMARY_EVENT_TYPE="primaryEventType"

/**
 * Builds the Conviva configuration. A null map, or a null customer_key, makes the !! throw a
 * NullPointerException instead of returning a partial object.
 */
internal fun buildConvivaConfiguration(
    convivaConfigurationMap: ReadableMap?,
    context: ReactApplicationContext) : ConvivaConfiguration {
    // After the !! on the first argument succeeds, the compiler smart-casts
    // convivaConfigurationMap to non-null, which is why the later calls need no ?. operator.
    // allowBackgroundDataCapture is false unless the key is present.
    val convivaConfiguration = ConvivaConfiguration(
        convivaConfigurationMap?.getString(CUSTOMER_KEY)!!,
        if ((convivaConfigurationMap.hasKey(ALLOW_BACKGROUND_DATA_CAPTURE)))
            convivaConfigurationMap.getBoolean(ALLOW_BACKGROUND_DATA_CAPTURE)!! else false,
        context)
    val gatewayUrl = convivaConfigurationMap.getString(GATEWAY_URL)
    // setLogLevel matches case-sensitively, so "debug" or a missing key both give
    // ConvivaLogLevel.NONE.
    val logLevel = setLogLevel(convivaConfigurationMap.getString(LOG_LEVEL))
    convivaConfiguration.gatewayURL = gatewayUrl
    convivaConfiguration.setLogLevel = logLevel

    return convivaConfiguration
}

/**
 * Returns null, after logging an error, unless both appToken and primaryEventType are present and
 * not blank. The feature flags and reporting configs are still built first, even when the result
 * is then discarded.
 */
internal fun buildNewRelicConfiguration(
    newrelicConfigurationMap: ReadableMap?,
    context: ReactApplicationContext
): NewRelicConfiguration? {
    // takeIf turns a blank token into null. For example, "   " fails isNotBlank(), so the null
    // branch below is taken.
    val reportingToken = newrelicConfigurationMap?.getString(NEWRELIC_TOKEN)
        ?.takeIf { it.isNotBlank() }
    val primaryEvent = newrelicConfigurationMap?.getString(PRIMARY_EVENT_TYPE)
        ?.takeIf { it.isNotBlank() }

    val featureFlags = buildNewRelicFeatureFlags(newrelicConfigurationMap?.getMap("newRelicFeatureFlags"))
    val eventReportingConfigs = buildNewRelicEventReportingConfigs(newrelicConfigurationMap?.getMap("newRelicEventReportingConfigs"))

    return if (reportingToken != null && primaryEvent != null) {
        NewRelicConfiguration(
            token = reportingToken,
            primaryEventType = primaryEvent,
            newRelicFeatureFlag = featureFlags,
            newRelicEventReportingConfigs = eventReportingConfigs,
            appContext = context
        )
    } else {
        defaultLogger.error { "NewRelic Configuration is invalid. Please check the configuration parameters." }
        null
    }
}

/**
 * JS numbers cross the bridge as doubles, so the interval is read with getDouble and truncated by
 * toLong(). For example, 30000.9 becomes 30000. A null map falls back to the no-argument
 * NewRelicEventReportingConfigs constructor.
 */
private fun buildNewRelicEventReportingConfigs(eventReportingConfigsMap: ReadableMap?): NewRelicEventReportingConfigs =
    if(eventReportingConfigsMap != null){
        val reportingInterval = if (eventReportingConfigsMap.hasKey(PROGRESS_REPORTING_INTERVAL_MS)) eventReportingConfigsMap.getDouble(PROGRESS_REPORTING_INTERVAL_MS).toLong() else DEFAULT_NEWRELIC_REPORTING_INTERVAL
           NewRelicEventReportingConfigs(progressReportingIntervalMs = reportingInterval)
    }else NewRelicEventReportingConfigs()

/**
 * Maps each optional JS flag to a Boolean, so an absent key takes its default. With a map present,
 * only analyticsEventReporting, appStartMetrics and offlineStorage default to true; the other
 * thirteen default to false. A null map uses the no-argument constructor's own defaults.
 */
fun buildNewRelicFeatureFlags(featureFlagsMap: ReadableMap?): NewRelicFeatureFlag =
    if (featureFlagsMap != null) {
        // The arguments are positional and all Boolean, so swapping two lines still compiles but
        // silently assigns a flag to the wrong parameter. The order must follow the
        // NewRelicFeatureFlag constructor.
        NewRelicFeatureFlag(
            if (featureFlagsMap.hasKey(ANALYTICS_EVENT_REPORTING)) featureFlagsMap.getBoolean(ANALYTICS_EVENT_REPORTING) else true,
            if (featureFlagsMap.hasKey(APP_START_UP_METRICS_REPORTING)) featureFlagsMap.getBoolean(APP_START_UP_METRICS_REPORTING) else true,
            if (featureFlagsMap.hasKey(BACKGROUND_REPORTING)) featureFlagsMap.getBoolean(BACKGROUND_REPORTING) else false,
            if (featureFlagsMap.hasKey(CRASH_REPORTING)) featureFlagsMap.getBoolean(CRASH_REPORTING) else false,
            if (featureFlagsMap.hasKey(HANDLED_EXCEPTION_REPORTING)) featureFlagsMap.getBoolean(HANDLED_EXCEPTION_REPORTING) else false,
            if (featureFlagsMap.hasKey(NATIVE_REPORTING)) featureFlagsMap.getBoolean(NATIVE_REPORTING) else false,
            if (featureFlagsMap.hasKey(DISTRIBUTED_TRACING_REPORTING)) featureFlagsMap.getBoolean(DISTRIBUTED_TRACING_REPORTING) else false,
            if (featureFlagsMap.hasKey(EVENT_PERSISTENCE)) featureFlagsMap.getBoolean(EVENT_PERSISTENCE) else false,
            if (featureFlagsMap.hasKey(FED_RAMP_REPORTING)) featureFlagsMap.getBoolean(FED_RAMP_REPORTING) else false,
            if (featureFlagsMap.hasKey(INTERACTION_TRACING)) featureFlagsMap.getBoolean(INTERACTION_TRACING) else false,
            if (featureFlagsMap.hasKey(DEFAULT_INTERACTIONS_REPORTING)) featureFlagsMap.getBoolean(DEFAULT_INTERACTIONS_REPORTING) else false,
            if (featureFlagsMap.hasKey(LOG_REPORTING)) featureFlagsMap.getBoolean(LOG_REPORTING) else false,
            if (featureFlagsMap.hasKey(NETWORK_REQUESTS_REPORTING)) featureFlagsMap.getBoolean(NETWORK_REQUESTS_REPORTING) else false,
            if (featureFlagsMap.hasKey(NETWORK_ERROR_REQUESTS_REPORTING)) featureFlagsMap.getBoolean(NETWORK_ERROR_REQUESTS_REPORTING) else false,
            if (featureFlagsMap.hasKey(HTTP_RESPONSE_BODY_CAPTURE)) featureFlagsMap.getBoolean(HTTP_RESPONSE_BODY_CAPTURE) else false,
            if (featureFlagsMap.hasKey(OFFLINE_STORAGE)) featureFlagsMap.getBoolean(OFFLINE_STORAGE) else true
        )
    } else {
        NewRelicFeatureFlag()
    }


/**
 * Both config_id and config_url are required. A null map or a null value for either key throws a
 * NullPointerException at the !! rather than returning null.
 */
internal fun buildPritenixConfiguration(
    pritenixConfigurationMap: ReadableMap?,
    context: ReactApplicationContext): PritenixConfiguration {
    val configId = pritenixConfigurationMap?.getString(CONFIG_ID)
    val configUrl = pritenixConfigurationMap?.getString(CONFIG_URL)
    return PritenixConfiguration(
        configId!!,
        configUrl!!,
        context
    )
}

/**
 * A missing or blank accountCode logs an error and yields null. Otherwise the configuration takes
 * its context from getApplicationContext() and is tagged with the NPAW provider.
 */
internal fun buildNPAWConfiguration(
    npawConfigurationMap: ReadableMap?,
    context: ReactApplicationContext): NPAWConfiguration?{
    val accountCode = npawConfigurationMap?.getString(ACCOUNT_CODE)
        ?.takeIf { it.isNotBlank() }
    return accountCode?.let {
        NPAWConfiguration(
            accountCode = it,
            appContext = getApplicationContext(),
            provider = AnalyticsReporter.Provider.NPAW)
    } ?: run {
        defaultLogger.error{ "NPAW Configuration is invalid. Please check the configuration parameters."}
        null
    }
}

/**
 * The user type is matched after lowercasing, so "Subscribed" gives SUBSCRIBED. A null or
 * unrecognised type falls to ANONYMOUS.
 */
internal fun toUser(u: ReadableMap): User {
    val user = when (u.getString(USER_TYPE)?.lowercase() ?: "") {
        "registered" -> User(UserType.REGISTERED)
        "subscribed" -> User(UserType.SUBSCRIBED)
        "free trail" -> User(UserType.FREE_TRAIL)
        else -> User(UserType.ANONYMOUS)
    }
    // id and profileID default to "", while profileType, baseSubscription and accountID stay null
    // when absent.
    user.id = u.getString(USER_ID) ?: ""
    user.subscription = toSubscription(u.getMap(USER_SUBSCRIPTION))
    user.profileID = u.getString(USER_PROFILE_ID) ?: ""
    user.profileType = u.getString(USER_PROFILE_TYPE)
    user.baseSubscription = u.getString("baseSubscription")
    user.accountID = u.getString("accountId")
    // The && short-circuits, so getBoolean is called only when the key exists; a missing
    // silentLogin means false.
    user.silentLogin = u.hasKey("silentLogin") && u.getBoolean("silentLogin")
    return user
}

/**
 * Returns null unless application_container exists and holds a map. When it does, a missing id or
 * name becomes "" instead of failing.
 */
internal fun toApplicationContainer(jsObject: ReadableMap): ApplicationContainer? {
    return if (jsObject.hasKey(APPLICATION_CONTAINER) && jsObject.getMap(APPLICATION_CONTAINER) != null) {
        val appContainer = jsObject.getMap(APPLICATION_CONTAINER)
        ApplicationContainer(
            appContainer?.getString(APPLICATION_CONTAINER_ID) ?: "",
            appContainer?.getString(APPLICATION_CONTAINER_NAME) ?: ""
        )
    } else null
}

/**
 * A missing code becomes "" and a missing message becomes "Unknown Error"; the description stays
 * nullable.
 */
internal fun toUserError(jsObject: ReadableMap): UserError {
    return UserError(
        jsObject.getString(ERROR_PROP_KEY_CODE) ?: "",
        jsObject.getString(ERROR_PROP_KEY_MESSAGE) ?: "Unknown Error",
        jsObject.getString(ERROR_PROP_KEY_CONTEXT_DESC))
}

/**
 * Copies every entry as a string. Because the value goes through a string template, a null value
 * is stored as the text "null", not as "". A null map yields an empty map.
 */
internal fun getCustomParameter(customParametersMap: ReadableMap?): Map<String, String> {
    val customParameters = HashMap<String, String>()
    customParametersMap?.let {
        val iterator = it.keySetIterator()
        while (iterator.hasNextKey()) {
            val key = iterator.nextKey()
            customParameters[key] = "${it.getString(key)}"
        }
    }
    return customParameters
}

/**
 * Exact, case-sensitive match. Any other text, including lowercase names or null, gives NONE.
 */
internal fun setLogLevel(logLevel: String?): ConvivaLogLevel {
    return when (logLevel) {
        "DEBUG" -> ConvivaLogLevel.DEBUG
        "INFO" -> ConvivaLogLevel.INFO
        "WARNING" -> ConvivaLogLevel.WARNING
        "ERROR" -> ConvivaLogLevel.ERROR
        "NONE" -> ConvivaLogLevel.NONE
        else -> ConvivaLogLevel.NONE
    }
}

/**
 * Builds an Error recursively: each nested internal_error map becomes the inner error. A chain of
 * three maps gives three linked Errors, and the chain ends where internal_error is absent. A
 * missing code becomes -1 through getSafeInt.
 */
internal fun toError(errorMap: ReadableMap): Error {
    return Error(
        errorMap.getSafeInt(ERROR_PROP_KEY_CODE, -1),
        errorMap.getString(ERROR_PROP_KEY_MESSAGE) ?: "Unknown Error",
        errorMap.getString(ERROR_PROP_KEY_CONTEXT_DESC),
        errorMap.getMap(ERROR_PROP_KEY_INTERNAL_ERROR)?.let { toError(it) }
    )
}

/**
 * Picks the Content subclass from contentType after lowercasing, so "TVShow" gives TVShow,
 * "SportContent" gives SportContent, and anything else, including "", gives MiscellaneousContent.
 */
internal fun toContent(jsObject: ReadableMap, contentType: String): Content {
    // With no content map, this returns at once with an empty VOD MiscellaneousContent, so the
    // data copy at the end is skipped.
    val content = (if (jsObject.hasKey(CONTENT)) jsObject.getMap(CONTENT) else null)
        ?: return MiscellaneousContent("", "", "", "", PlayerStreamType.VOD, null, null, "", mutableMapOf())
    val c: Content = when (contentType.lowercase()) {
        "tvshow" -> {
            // TVShow reads the series, season and episode fields as strings. Unlike the other two
            // branches, it does not read channel_id or channel_name.
            TVShow(
                content.getString(CONTENT_SERIES_ID) ?: "",
                content.getString(CONTENT_SERIES_NAME) ?: "",
                content.getString(CONTENT_SEASON_NUMBER) ?: "",
                content.getString(CONTENT_EPISODE_NUMBER) ?: "",
                content.getString(CONTENT_EPISODE_NAME) ?: "",
                content.getString(CONTENT_ID) ?: "",
                content.getString(TYPE) ?: "",
                content.getString(CONTENT_NAME) ?: "",
                streamType = toPlayerStreamType(content.getString(STREAM_TYPE)),
                providerID = content.getString(CONTENT_PROVIDER_ID),
                genre = if (content.hasKey(CONTENT_GENRE)) content.getString(CONTENT_GENRE) else null,
                licenseWindowStartDate = if (content.hasKey(CONTENT_LICENSE_WINDOW_START_DATE)) 
 content.getString(CONTENT_LICENSE_WINDOW_START_DATE) else null,
                channel = content.getString(CONTENT_CHANNEL) ?: "",
                brand = content.getString(CONTENT_BRAND) ?: "",
                affiliate = content.getString(CONTENT_AFFILIATE) ?: "",
                assetProviderName = content.getString(CONTENT_ASSET_PROVIDER_NAME) ?: "",
                cdnName = content.getString(CONTENT_CDN_NAME) ?: "",
                externalContentID = content.getString(EXTERNAL_CONTENT_ID) ?: "",
                enrichmentContentID = content.getString(ENRICHMENT_CONTENT_ID) ?: "",
                programID = content.getString(PROGRAM_ID) ?: "",
                programName = content.getString(PROGRAM_NAME) ?: "",
            )
        }
        "sportcontent" -> {
            // Most of the optional sport fields are guarded by hasKey and stay null when absent.
            // The team names, sport name and league name default to "" instead.
            SportContent(
                streamType = toPlayerStreamType(content.getString(STREAM_TYPE)),
                sportName = content.getString(SPORTS_NAME) ?: "",
                leagueID = content.getString(LEAGUE_ID),
                leagueExternalID = content.getString(LEAGUE_EXTERNAL_ID),
                leagueName = content.getString(LEAGUE_NAME) ?: "",
                leagueShortName = if (content.hasKey(LEAGUE_SHORT_NAME)) content.getString(LEAGUE_SHORT_NAME) else null,
                gameID = if (content.hasKey(GAME_ID)) content.getString(GAME_ID) else null,
                gameExternalID = if (content.hasKey(GAME_EXTERNAL_ID)) content.getString(GAME_EXTERNAL_ID) else null,
                venueName = if (content.hasKey(SPORTS_VENUE_NAME)) content.getString(SPORTS_VENUE_NAME) else null,
                venueCity = if (content.hasKey(SPORTS_VENUE_CITY)) content.getString(SPORTS_VENUE_CITY) else null,
                venueCountry = if (content.hasKey(SPORTS_VENUE_COUNTRY)) content.getString(SPORTS_VENUE_COUNTRY) else null,
                team1ID = if (content.hasKey(TEAM_1ID)) content.getString(TEAM_1ID) else null,
                team1ExternalID = if (content.hasKey(TEAM_1EXTERNAL_ID)) content.getString(TEAM_1EXTERNAL_ID) else null,
                team1Name = content.getString(TEAM_1NAME) ?: "",
                team1ShortName = if (content.hasKey(TEAM_1SHORT_NAME)) content.getString(TEAM_1SHORT_NAME) else null,
                team2ID = if (content.hasKey(TEAM_2ID)) content.getString(TEAM_2ID) else null,
                team2ExternalID = if (content.hasKey(TEAM_2EXTERNAL_ID)) content.getString(TEAM_2EXTERNAL_ID) else null,
                team2Name = content.getString(TEAM_2NAME) ?: "",
                team2ShortName = if (content.hasKey(TEAM_2SHORT_NAME)) content.getString(TEAM_2SHORT_NAME) else null,
                id = content.getString(CONTENT_ID) ?: "",
                type = content.getString(TYPE) ?: "",
                name = content.getString(CONTENT_NAME) ?: "",
                providerID = content.getString(CONTENT_PROVIDER_ID),
                genre = if (content.hasKey(CONTENT_GENRE)) content.getString(CONTENT_GENRE) else null,
                licenseWindowStartDate = if (content.hasKey(CONTENT_LICENSE_WINDOW_START_DATE)) content.getString(CONTENT_LICENSE_WINDOW_START_DATE) else null,
                channel = content.getString(CONTENT_CHANNEL) ?: "",
                brand = content.getString(CONTENT_BRAND) ?: "",
                affiliate = content.getString(CONTENT_AFFILIATE) ?: "",
                assetProviderName = content.getString(CONTENT_ASSET_PROVIDER_NAME) ?: "",
                cdnName = content.getString(CONTENT_CDN_NAME) ?: "",
                externalContentID = content.getString(EXTERNAL_CONTENT_ID) ?: "",
                enrichmentContentID = content.getString(ENRICHMENT_CONTENT_ID) ?: "",
                channelID = content.getString(CHANNEL_ID) ?: "",
                channelName = content.getString(CHANNEL_NAME) ?: "",
                programID = content.getString(PROGRAM_ID) ?: "",
                programName = content.getString(PROGRAM_NAME) ?: "")
        }
        else -> {
            // Here provider_id defaults to "", whereas the TVShow and SportContent branches pass
            // it through as nullable.
            MiscellaneousContent(
                content.getString(CONTENT_ID) ?: "",
                content.getString(TYPE) ?: "",
                content.getString(CONTENT_NAME) ?: "",
                content.getString(CONTENT_PROVIDER_ID) ?: "",
                streamType = toPlayerStreamType(content.getString(STREAM_TYPE)),
                genre = if (content.hasKey(CONTENT_GENRE)) content.getString(CONTENT_GENRE) else null,
                licenseWindowStartDate = if (content.hasKey(CONTENT_LICENSE_WINDOW_START_DATE))
                    content.getString(CONTENT_LICENSE_WINDOW_START_DATE) else null,
                channel = content.getString(CONTENT_CHANNEL) ?: "",
                brand = content.getString(CONTENT_BRAND) ?: "",
                affiliate = content.getString(CONTENT_AFFILIATE) ?: "",
                assetProviderName = content.getString(CONTENT_ASSET_PROVIDER_NAME) ?: "",
                cdnName = content.getString(CONTENT_CDN_NAME) ?: "",
                externalContentID = content.getString(EXTERNAL_CONTENT_ID) ?: "",
                enrichmentContentID = content.getString(ENRICHMENT_CONTENT_ID) ?: "",
                channelID = content.getString(CHANNEL_ID) ?: "",
                channelName = content.getString(CHANNEL_NAME) ?: "",
                programID = content.getString(PROGRAM_ID) ?: "",
                programName = content.getString(PROGRAM_NAME) ?: ""
            )
        }
    }
    // toMap writes into the map it is given, so the JS "data" entries land directly in the
    // content's own data map. When "data" is absent, toMap returns a fresh empty map and c.data is
    // left as it was.
    toMap(content.getMap(CONTENT_DATA), c.data as HashMap<String, Any>)
    return c
}

/**
 * Copies a ReadableMap into Kotlin values by type: booleans stay Boolean, every number becomes a
 * Double (3 becomes 3.0), strings stay String, nested maps become new HashMaps, and arrays go
 * through toArray. Keys with a null value are skipped, so they are absent from the result.
 */
internal fun toMap(jsObject: ReadableMap?, objMap: HashMap<String, Any> = HashMap()): HashMap<String, Any> {
    // A null input returns a new empty map, not objMap, so a caller's target map is left
    // untouched.
    if (jsObject == null) return hashMapOf()
    val readableMapKeys = jsObject.keySetIterator()
    while (readableMapKeys.hasNextKey()) {
        val key = readableMapKeys.nextKey()
        val type = jsObject.getType(key)
        var value: Any? = null
        when (type) {
            ReadableType.Boolean -> value = jsObject.getBoolean(key)
            ReadableType.Number -> value = jsObject.getDouble(key)
            ReadableType.String -> value = jsObject.getString(key) ?: ""
            ReadableType.Map -> value = toMap(jsObject.getMap(key))
            // Arrays are stored directly and continue skips the null check below, since toArray
            // never returns null.
            ReadableType.Array -> {
                objMap[key] = toArray(jsObject.getArray(key))
                continue
            }
            else -> {
            }
        }
        if (value != null) {
            objMap[key] = value
        }
    }
    return objMap
}

/**
 * Converts element by element but keeps every position. A JS null leaves its slot null, so [1,
 * null, "a"] becomes [1.0, null, "a"] and indices still line up with the JS array.
 */
internal fun toArray(array: ReadableArray?): Array<Any?> {
    if (array == null) {
        return arrayOf()
    }
    val list = arrayOfNulls<Any>(array.size())
    for (i in 0 until array.size()) {
        when (array.getType(i)) {
            ReadableType.Null              -> {}
            ReadableType.Boolean           -> list[i] = array.getBoolean(i)
            ReadableType.Number            -> list[i] = array.getDouble(i)
            ReadableType.String            -> list[i] = array.getString(i)
            ReadableType.Map               -> list[i] = toMap(array.getMap(i))
            ReadableType.Array             -> list[i] = toArray(array.getArray(i))
        }
    }
    return list
}


/**
 * Only the exact lowercase "live" is LIVE. "LIVE", null and any other text give VOD.
 */
internal fun toPlayerStreamType(streamType: String?): PlayerStreamType {
    return if (streamType == "live") {
        PlayerStreamType.LIVE
    } else {
        PlayerStreamType.VOD
    }
}

/**
 * A null map gives an Application with three empty strings, built through the three-argument
 * constructor. product is read only when its key exists.
 */
internal fun toApplication(jsObject: ReadableMap?): Application {
    return if (jsObject != null) {
        Application(
            jsObject.getString(APP_NAME) ?: "",
            jsObject.getString(APP_VERSION) ?: "",
            jsObject.getString(APP_BUILD_VERSION) ?: "",
            if (jsObject.hasKey(APP_PRODUCT)) jsObject.getString(APP_PRODUCT) else null
        )
    } else {
        Application("", "", "")
    }
}

/**
 * A null map means the user has no subscription (null). Otherwise the missing string fields become
 * "" and the status is parsed separately.
 */
internal fun toSubscription(subscription: ReadableMap?): Subscription? {
    return if (subscription != null) {
        Subscription(
            subscription.getString(USER_SUBSCRIPTION_ID) ?: "",
            toSubscriptionStatus(subscription.getString(USER_SUBSCRIPTION_STATUS)),
            subscription.getString(USER_SUBSCRIPTION_PLAN) ?: "",
            subscription.getString(USER_SUBSCRIPTION_PLAN_ID) ?: ""
        )
    } else null
}

/**
 * Null stays null, so "no status" is kept apart from an unknown one. Unknown text, after
 * lowercasing, falls back to FREE; for example "Paused" gives FREE.
 */
internal fun toSubscriptionStatus(subscriptionStatus: String?): SubscriptionStatus? {
    return if (subscriptionStatus != null) {
        when (subscriptionStatus.lowercase()) {
            "free" -> SubscriptionStatus.FREE
            "active" -> SubscriptionStatus.ACTIVE
            "grace" -> SubscriptionStatus.GRACE
            "expired" -> SubscriptionStatus.EXPIRED
            "cancelled" -> SubscriptionStatus.CANCELLED
            else -> SubscriptionStatus.FREE
        }
    } else null
}

/**
 * Unlike toMap, this flattens every value to a String and keeps no nested types.
 */
internal fun toMapObject(jsObject: ReadableMap): MutableMap<String, String> {
    val map = HashMap<String, String>()
    val readableMapKeys = jsObject.keySetIterator()
    while (readableMapKeys.hasNextKey()) {
        val key = readableMapKeys.nextKey()
        // Every value is read as a string and a null becomes "".
        val value = jsObject.getString(key) ?: ""
        map[key] = value
    }
    return map
}

/**
 * Matched after lowercasing. Unknown text, and the "" that the request converters pass when the
 * source is missing, both give CAROUSEL.
 */
internal fun toPlaybackSourceType(source: String): PlaybackSourceType {
    return when (source.lowercase()) {
        "in app banner" -> PlaybackSourceType.IN_APP_BANNER
        "content details page" -> PlaybackSourceType.CONTENT_DETAILS_PAGE
        "menu" -> PlaybackSourceType.MENU
        "search" -> PlaybackSourceType.SEARCH
        "carousel" -> PlaybackSourceType.CAROUSEL
        "recommendation" -> PlaybackSourceType.RECOMMENDATION
        "suggested next" -> PlaybackSourceType.SUGGESTED_NEXT
        else -> PlaybackSourceType.CAROUSEL
    }
}

/**
 * Null input gives null, so A/B data is omitted rather than sent with empty ids.
 */
internal fun toABTesting(jsObject: ReadableMap?): ABTesting? {
    return if (jsObject != null) {
        ABTesting(
            jsObject.getString(AB_TESTING_EXPERIMENT_ID) ?: "",
            jsObject.getString(AB_TESTING_VARIANT_ID) ?: ""
        )
    } else null
}

/**
 * A missing, null or empty "event" all produce the name "".
 */
internal fun toCustomEvent(jsObject: ReadableMap): CustomEvent {
    val eventName = if (jsObject.hasKey(EVENT)) {
        val eventName = jsObject.getString(EVENT)
        if (eventName.isNullOrEmpty()) {
            ""
        } else {
            eventName
        }
    } else ""

    // default covers attributes = null case being passed
    val attributes = if (jsObject.hasKey(ATTRIBUTES) && jsObject.getMap(ATTRIBUTES) != null) {
        toMap(jsObject.getMap(ATTRIBUTES))
    } else hashMapOf()

    return CustomEvent(eventName, attributes)
}

/**
 * The first five arguments are positional: page, storefront id, storefront name, tab id, tab name.
 * searchItemPosition and prefDownloadOnWifiOnly stay null when their keys are absent, so "not set"
 * stays separate from 0 or false.
 */
internal fun toUserJourney(jsObject: ReadableMap): UserJourney {
    return UserJourney(
        jsObject.getString(PAGE_ID) ?: "",
        jsObject.getString(STOREFRONT_ID) ?: "",
        jsObject.getString(STOREFRONT_NAME) ?: "",
        jsObject.getString(TAB_ID) ?: "",
        jsObject.getString(TAB_NAME) ?: "",
        collectionID = jsObject.getString(COLLECTION_ID) ?: "",
        collectionName = jsObject.getString(COLLECTION_NAME) ?: "",
        currentScreen = jsObject.getString(CURRENT_SCREEN) ?: "",
        searchItemPosition = if (jsObject.hasKey(SEARCH_ITEM_POSITION)) jsObject.getInt(SEARCH_ITEM_POSITION) else null,
        prefDownloadOnWifiOnly = if (jsObject.hasKey(PREF_DOWNLOAD_ON_WIFI_ONLY)) jsObject.getBoolean(PREF_DOWNLOAD_ON_WIFI_ONLY) else null)
}

/**
 * A missing, null or empty media_type gives "", which toContent maps to MiscellaneousContent. The
 * playback source is handled the same way and so falls to CAROUSEL.
 */
internal fun toPlaybackRequest(jsObject: ReadableMap): PlaybackRequest {
    val mediaType = if (jsObject.hasKey(CONTENT_TYPE)) jsObject.getString(CONTENT_TYPE)?.takeIf { it.isNotEmpty() } ?: "" else ""
    val content = toContent(jsObject, mediaType)
    val playbackSourceStr = if (jsObject.hasKey(PLAYBACK_SOURCE)) jsObject.getString(PLAYBACK_SOURCE)?.takeIf { it.isNotEmpty() } ?: "" else ""
    val playbackSource = PlaybackSource(toPlaybackSourceType(playbackSourceStr))
    val applicationContainer = toApplicationContainer(jsObject)
    // A user journey is built only when user_journey holds a map; otherwise it stays null.
    val userJourney: UserJourney? = jsObject.getMap(USER_JOURNEY)?.let { toUserJourney(it) }
    return PlaybackRequest(content, playbackSource, applicationContainer, userJourney)

}

/**
 * Reads the same keys as toPlaybackRequest, but does not filter out empty strings. The result is
 * the same, because "" already leads to CAROUSEL and MiscellaneousContent. The order of these
 * reads does not matter, since none of them changes jsObject.
 */
internal fun toDownloadRequest(jsObject: ReadableMap): DownloadRequest {
    val playbackSourceStr = if(jsObject.hasKey(PLAYBACK_SOURCE)) jsObject.getString(PLAYBACK_SOURCE) ?: "" else ""
    val playbackSource = PlaybackSource(toPlaybackSourceType(playbackSourceStr))
    val mediaType = if (jsObject.hasKey(CONTENT_TYPE)) jsObject.getString(CONTENT_TYPE) ?: "" else ""
    val userJourney = jsObject.getMap(USER_JOURNEY)?.let { toUserJourney(it) }
    val applicationContainer = toApplicationContainer(jsObject)
    val content = toContent(jsObject, mediaType)
    return DownloadRequest(
        content = content,
        playbackSource = playbackSource,
        container = applicationContainer,
        userJourney = userJourney
    )
}

/**
 * Returns null for any unlisted platform name, unlike toPlatformType, which always picks a value.
 */
internal fun toPlatformName(type: String?): PlatformName? {
    return when(type?.lowercase()) {
        "android mobile" -> PlatformName.ANDROID_MOBILE
        "android auto" -> PlatformName.ANDROID_AUTO
        "android tv" -> PlatformName.ANDROID_TV
        "fire tv" -> PlatformName.FIRE_TV
        else -> null
    }
}

/**
 * Case-sensitive. Only the exact uppercase names match; anything else, including null, gives null.
 */
internal fun toDeviceCapability(deviceCapability: String?): DeviceCapability? {
    return when(deviceCapability) {
        "HIGH_END" -> DeviceCapability.HIGH_END
        "MID_RANGE" -> DeviceCapability.MID_RANGE
        "LOW_END" -> DeviceCapability.LOW_END
        else -> null
    }
}

/**
 * Matched after lowercasing. Null or unknown text gives APP.
 */
internal fun toPlatformType(type: String?): PlatformType {
    return when(type?.lowercase()) {
        "app" -> PlatformType.APP
        "web" -> PlatformType.WEB
        else -> PlatformType.APP
    }
}

/**
 * Device ids and custom manufacturer and name strings pass through as they are, nulls included.
 * Only type, name and capability are converted to enums.
 */
internal fun toDevice(jsObject: ReadableMap): Device {
    return Device(
        platformType = toPlatformType(jsObject.getString(PLATFORM_TYPE)),
        platformName = toPlatformName(jsObject.getString(PLATFORM_NAME)),
        deviceId = jsObject.getString(DEVICE_ID),
        customDeviceManufacturer = jsObject.getString(CUSTOM_DEVICE_MANUFACTURER),
        customDeviceName = jsObject.getString(CUSTOM_DEVICE_NAME),
        deviceCapability = toDeviceCapability(jsObject.getString(CUSTOM_DEVICE_CAPABILITY)))
}

/**
 * Returns defaultValue when the key is absent, which lets toError use -1 for a missing error code.
 */
internal fun ReadableMap.getSafeInt(key: String, defaultValue: Int): Int =
    if (hasKey(key)) getInt(key) else defaultValue

/**
 * A null map gives PlatformClient.Default. Otherwise an anonymous client is built around the map.
 */
internal fun platformClientFrom(platformClient: ReadableMap?): PlatformClient =
    if (platformClient != null) {
        object : PlatformClient {
            /**
             * id and type are getters, so they read the ReadableMap on every access. A missing id
             * gives "androidmobile" and a missing type gives "android_id".
             */
            override val id: String
                get() = platformClient.getString(PLATFORM_CLIENT_PROP_KEY_CLIENT_ID) ?: "androidmobile"
            override val type: String
                get() = platformClient.getString(PLATFORM_CLIENT_PROP_KEY_CLIENT_TYPE) ?: "android_id"

            /**
             * The device fields, by contrast, are read once from Build and PlatformClient when the
             * object is created; model number and year are always null.
             */
            override val deviceManufacturer: String = Build.MANUFACTURER
            override val deviceModelName: String = Build.MODEL
            override val deviceOs: String = "Android"
            override val deviceOsVersion: String = Build.VERSION.RELEASE
            override val deviceDisplayResolution: DisplayResolution = PlatformClient.displayResolution
            override val deviceWidevineDRMSecurityLevel: String? = PlatformClient.widevineDRMSecurityLevel
            override val deviceModelNumber: String? = null
            override val deviceYear: String? = null
        }
    } else {
        PlatformClient.Default
    }

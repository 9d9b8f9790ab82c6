package com.ixletor.playback.view

/**
 * These string values are the keys and event names seen on the JavaScript side; changing a value,
 * not the constant name, breaks the match there.
 */
private const val ERROR = "error"
private const val MEDIA_TYPE = "mediaType"
private const val PHASED_REGISTRATION_NAMES = "phasedRegistrationNames"
private const val MEDIA_URL = "mediaUrl"
private const val PLAYBACK_STATS = "playbackStats"
private const val PLAYBACK_STATE = "playbackState"
private const val IS_ENTITLED_TO_PLAY = "isEntitledToPlay"
/**
 * The key sent over the bridge is "isFavorite"; only the Kotlin constant name is spelled
 * differently.
 */
private const val IS_FAVOURITE = "isFavorite"
private const val EPISODE_NUMBER = "episodeNumber"
private const val ACTION = "action"
private const val PAUSE = "pause"
private const val REPEAT = "repeat"
private const val CURRENT_POSITION_SEC = "currentPositionSec"
private const val CONTENT_DURATION_SEC = "contentDurationSec"

private const val ON_ERROR = "onError"
private const val ON_PLAYBACK_STATE_CHANGE = "onPlaybackStateChange"
private const val ON_FAVORITE_TOGGLE = "onFavoriteToggle"
private const val ON_EPISODE_CHANGE = "onEpisodeChange"
private const val ON_REQUIRE_ENTITLEMENT = "onRequireEntitlement"
private const val ON_SHOW_RECOMMENDATION = "onShowRecommendation"
private const val ON_SHARE_BUTTON_PRESSED = "onShareButtonPressed"
private const val ON_BACK_BUTTON_PRESSED = "onBackButtonPressed"
private const val SWIPE = "swipe"

private const val WATCHED_DURATION_SEC = "watchedDurationSec"
private const val PLAYBACK_STARTED_TIME_SEC = "playbackStartedTimeSec"
/**
 * "bubbled" and phasedRegistrationNames are the keys React Native uses to register a bubbling
 * event.
 */
private const val BUBBLED = "bubbled"
private const val MICRO_DRAMA_VIDEO = "microdramaVideo"

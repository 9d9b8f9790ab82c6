/*
 * String keys shared with the reporter. The PLAYER_ARG_ names and "cdnName" are keys read from the
 * React request maps, while the names with Conviva. and c3. prefixes are keys of the metadata maps
 * sent to analytics.
 */
package com.ixletor

/**
 * Read from the request map; its value is stored under DEFAULT_RESOURCE.
 */
const val PLAYER_DEFAULT_RESOURCE = "cdnName"

// Conviva
const val LOG_LEVEL = "logLevel"

const val GATEWAY_URL = "gatewayUrl"

// Player control current suypported values
const val STREAM_URL = "Conviva.streamUrl"

/**
 * Filled from "mediaName" in content metadata and from the VAST ad title in ad metadata.
 */
const val ASSET_NAME = "Conviva.assetName"

const val PLAYER_ARG_CONVIVA_CUSTOMER_KEY = "convivaCustomerKey"

const val PLAYER_ARG_CONVIVA_PLAYER_NAME = "playerName"

/**
 * Read only into content metadata; the reporter's isLive field is not updated from it.
 */
const val PLAYER_ARG_ISLIVE = "isLive"

/**
 * Its value also replaces the reporter's stored viewer id.
 */
const val PLAYER_ARG_VIEWERID = "viewerId"

const val DEFAULT_RESOURCE = "Conviva.defaultResource"

/**
 * Content metadata uses the request's flag, while ad metadata uses the reporter's isLive field.
 */
const val IS_LIVE = "Conviva.isLive"

const val DURATION = "contentLength"

/**
 * Holds the ad duration in seconds, not milliseconds.
 */
const val AD_DURATION = "Conviva.duration"

const val AD_ID = "c3.ad.id"

const val AD_POSITION = "c3.ad.position"

const val AD_SYSTEM = "c3.ad.system"

const val AD_CREATIVE_ID = "c3.ad.creativeId"

/**
 * Receives the same creative id as AD_CREATIVE_ID.
 */
const val AD_FIRST_CREATIVE_ID = "c3.ad.firstCreativeId"

const val AD_TECH = "c3.ad.technology"

const val AD_IS_SLATE = "c3.ad.isSlate"

const val AD_STITCHER = "c3.ad.adStitcher"

const val AD_FIRST_AD_SYS = "c3.ad.firstAdSystem"

const val AD_FIRST_ID = "c3.ad.firstAdId"

const val AD_MEDIA_FILE_FWK = "c3.ad.mediaFileApiFramework"

const val PLAYER_ARG_CONVIVA_OPTIONS = "convivaOptions"

const val PLAYER_ARG_CONVIVA_ENABLED = "isConvivaEnabled"

const val PLAYER_ARG_CONVIVA_GATEWAY_URL = "convivaGatewayURL"

const val PLAYER_ARG_CONVIVA_ASSET_ID = "assetId"

const val PLAYER_ARG_CONVIVA_ASSET_PROVIDER = "assetProvider"

const val PLAYER_ARG_CONVIVA_CHANNEL = "channel"

const val PLAYER_ARG_CONVIVA_CONTENT_CATEGORY = "contentCategory"

const val PLAYER_ARG_CONVIVA_CONTENT_TYPE = "contentType"

const val PLAYER_ARG_CONVIVA_EPISODE_NUMBER = "episodeNumber"

/**
 * Despite the name, its value is sent as c3.cm.showTitle.
 */
const val PLAYER_ARG_CONVIVA_EPISODE_NAME = "showTitle"

const val PLAYER_ARG_CONVIVA_SEASON_NUMBER = "seasonNumber"

const val PLAYER_ARG_CONVIVA_SERIES_NAME = "seriesName"

/**
 * Feeds c3.cm.genreList; PLAYER_ARG_CONVIVA_PRIMARY_GENRE feeds c3.cm.genre.
 */
const val PLAYER_ARG_CONVIVA_GENRE = "genre"

const val PLAYER_ARG_CONVIVA_PRIMARY_GENRE = "primaryGenre"

/**
 * Read twice, giving both the affiliate and the brand entries.
 */
const val PLAYER_ARG_CONVIVA_BRAND = "brand"

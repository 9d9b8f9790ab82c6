/*
 * Names the XML elements, attributes and attribute values that the two VMAP parsers match against.
 * They are grouped by nesting, from the VMAP root through VAST creatives and companions to the
 * Extensions block.
 */
package com.ixletor.vstb7.player.ad.brightcove.internal.vmap

const val  VMAP_ELEMENT_TAG = "VMAP"
const val  VMAP_AD_BREAK_ELEMENT_TAG = "AdBreak"
const val  VMAP_AD_BREAK_ID_ATTRIBUTE = "breakId"
const val  VMAP_AD_BREAK_TIME_OFFSET_ATTRIBUTE = "timeOffset"
/**
 * "start" and "end" are compared exactly with timeOffset; every other value is parsed as a time
 * and makes a midroll.
 */
const val  VMAP_PREROLL_AD_BREAK_TIME_OFFSET_ATTRIBUTE_VALUE = "start"
const val  VMAP_POSTROLL_AD_BREAK_TIME_OFFSET_ATTRIBUTE_VALUE = "end"

const val  VMAP_AD_SOURCE_ELEMENT_TAG = "AdSource"
const val  VMAP_VAST_DATA_ELEMENT_TAG = "VASTData"
const val  VAST_ELEMENT_TAG = "VAST"
/**
 * From Ad through IFrameResource, names are matched only with the plain isStartTag and isEndTag
 * checks, not the prefix-ignoring ones.
 */
const val  AD_ELEMENT_TAG = "Ad"
const val  AD_ID_ATTRIBUTE = "id"

const val  INLINE_ELEMENT_TAG = "InLine"
const val  CREATIVES_ELEMENT_TAG = "Creatives"
const val  CREATIVE_ELEMENT_TAG = "Creative"
const val  LINEAR_ELEMENT_TAG = "Linear"
const val  LINEAR_SKIP_OFFSET_ATTRIBUTE = "skipoffset"
const val  DURATION_ELEMENT_TAG = "Duration"

const val  COMPANION_ADS_ELEMENT_TAG = "CompanionAds"
const val  COMPANION_ELEMENT_TAG = "Companion"
const val  COMPANION_ELEMENT_API_FRAMEWORK_ATTRIBUTE = "apiFramework"

const val  IFRAME_RESOURCE_ELEMENT_TAG = "IFrameResource"

/**
 * The Extensions names are matched only with the prefix-ignoring checks.
 */
const val  VMAP_EXTENSIONS_ELEMENT_TAG = "Extensions"
const val  VMAP_EXTENSIONS_BRIGHTCOVE_ELEMENT_TAG = "Brightcove"
const val  VMAP_EXTENSIONS_BRIGHTCOVE_DEBUG_ELEMENT_TAG = "BrightcoveDebug"
const val  VMAP_EXTENSIONS_THUMBNAIL_URL_ELEMENT_TAG = "thumbnailURL"

const val  VMAP_EXTENSIONS_BRIGHTCOVE_CONTENT_URI_ATTRIBUTE = "contenturi"
const val  VMAP_EXTENSIONS_BRIGHTCOVE_CONTENT_LENGTH_ATTRIBUTE = "contentlength"
const val  VMAP_EXTENSIONS_BRIGHTCOVE_PAYLOAD_LENGTH_ATTRIBUTE = "payloadlength"
const val  VMAP_EXTENSIONS_BRIGHTCOVE_DEBUG_SESSION_ID_ATTRIBUTE = "sessionID"
const val  VMAP_EXTENSIONS_THUMBNAIL_URL_WIDTH_ATTRIBUTE = "width"
const val  VMAP_EXTENSIONS_THUMBNAIL_URL_HEIGHT_ATTRIBUTE = "height"

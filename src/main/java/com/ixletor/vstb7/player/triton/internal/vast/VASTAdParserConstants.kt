/*
 * Holds the element names, attribute names, MIME substrings and URL tokens that VASTAdParser
 * compares against while walking a VAST document. The JvmName annotation makes Java see these
 * constants as static members of VASTAdParserKt.
 */
@file:JvmName("VASTAdParserKt")

package com.ixletor.vstb7.player.triton.internal.vast

@Suppress("UNUSED")
internal const val VAST_ELEMENT_TAG = "VAST"

/**
 * Read from the root element only so the version can be logged.
 */
internal const val VAST_VERSION_ATTRIBUTE = "version"

@Suppress("UNUSED")
internal const val AD_ELEMENT_TAG = "Ad"

internal const val AD_TITLE_ELEMENT_TAG = "AdTitle"

@Suppress("UNUSED")
internal const val INLINE_ELEMENT_TAG = "InLine"

internal const val IMPRESSION_ELEMENT_TAG = "Impression"

@Suppress("UNUSED")
internal const val CREATIVES_ELEMENT_TAG = "Creatives"

@Suppress("UNUSED")
internal const val CREATIVE_ELEMENT_TAG = "Creative"

internal const val LINEAR_ELEMENT_TAG = "Linear"

@Suppress("UNUSED")
internal const val DURATION_ELEMENT_TAG = "Duration"

@Suppress("UNUSED")
internal const val MEDIA_FILES_ELEMENT_TAG = "MediaFiles"

internal const val MEDIA_FILE_ELEMENT_TAG = "MediaFile"

@Suppress("UNUSED")
internal const val MEDIA_FILE_ELEMENT_DELIVERY_ATTRIBUTE = "delivery"

/**
 * Holds a MIME type such as "video/mp4". The parser searches it for the two substrings below
 * rather than comparing whole values.
 */
internal const val MEDIA_FILE_ELEMENT_MIME_TYPE_ATTRIBUTE = "type"

internal const val MEDIA_FILE_ELEMENT_WIDTH_ATTRIBUTE = "width"

internal const val MEDIA_FILE_ELEMENT_HEIGHT_ATTRIBUTE = "height"

/**
 * A type containing this text also makes the parser read the width and height attributes.
 */
internal const val MEDIA_FILE_ELEMENT_MIME_TYPE_ATTRIBUTE_WITH_VIDEO = "video"

internal const val MEDIA_FILE_ELEMENT_MIME_TYPE_ATTRIBUTE_WITH_AUDIO = "audio"

@Suppress("UNUSED")
internal const val VIDEO_CLICKS_ELEMENT_TAG = "VideoClicks"

internal const val VIDEO_CLICK_THROUGH_ELEMENT_TAG = "ClickThrough"

internal const val VIDEO_CLICK_TRACKING_ELEMENT_TAG = "ClickTracking"

internal const val COMPANION_ADS_ELEMENT_TAG = "CompanionAds"

@Suppress("UNUSED")
internal const val COMPANION_ELEMENT_TAG = "Companion"

@Suppress("UNUSED")
internal const val COMPANION_ELEMENT_WIDTH_ATTRIBUTE = "width"

@Suppress("UNUSED")
internal const val COMPANION_ELEMENT_HEIGHT_ATTRIBUTE = "height"

@Suppress("UNUSED")
internal const val COMPANION_TRACKING_EVENTS_ELEMENT_TAG = "TrackingEvents"

@Suppress("UNUSED")
internal const val COMPANION_CLICK_THROUGH_ELEMENT_TAG = "CompanionClickThrough"

@Suppress("UNUSED")
internal const val ALT_TEXT_ELEMENT_TAG = "AltText"

@Suppress("UNUSED")
internal const val COMPANION_CLICK_TRACKING_ELEMENT_TAG = "CompanionClickTracking"

@Suppress("UNUSED")
internal const val STATIC_RESOURCE_ELEMENT_TAG = "StaticResource"

@Suppress("UNUSED")
internal const val IFRAME_RESOURCE_ELEMENT_TAG = "IFrameResource"

@Suppress("UNUSED")
internal const val HTML_RESOURCE_ELEMENT_TAG = "HTMLResource"

/**
 * The parser handles Tracking only as a child of a companion's TrackingEvents.
 */
@Suppress("UNUSED")
internal const val TRACKING_EVENTS_TRACKING_ELEMENT_TAG = "Tracking"

@Suppress("UNUSED")
internal const val TRACKING_ELEMENT_EVENT_ATTRIBUTE = "event"

/**
 * Replaced as a plain substring anywhere in IFrameResource text, so "fmt=iframe2" would become
 * "fmt=htmlpage2".
 */
@Suppress("UNUSED")
internal const val IFRAME_RESOURCE_URL_PARAM_REPLACE_ORIGINAL_TOKEN = "fmt=iframe"

@Suppress("UNUSED")
internal const val IFRAME_RESOURCE_URL_PARAM_REPLACE_TARGET_TOKEN = "fmt=htmlpage"

internal const val WRAPPER_ELEMENT_TAG = "Wrapper"

internal const val VAST_AD_TAG_URI_ELEMENT_TAG = "VASTAdTagURI"

/**
 * The parser looks for this element only among the direct children of the root VAST element.
 */
internal const val ERROR_ELEMENT_TAG = "Error"

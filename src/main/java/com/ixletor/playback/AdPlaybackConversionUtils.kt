/*
 * Turns ad objects from the player library into React Native WritableMaps. Each function builds a
 * fresh map and fills it from one source object, using the string keys declared at the bottom.
 * toAdInfoJS nests the output of toAdBreakInfoJS and toAdPropertiesJS, so an ad map carries its
 * break and its VAST fields as child maps. A null source yields an empty map rather than null, so
 * a caller can always attach the result to an event. The functions keep no state and can be called
 * in any order.
 */
package com.ixletor.playback

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.ixletor.vstb7.player.ad.AdBreakInfo
import com.ixletor.vstb7.player.ad.AdInfo
import com.ixletor.vstb7.player.ad.AdProgressInfo
import com.ixletor.vstb7.player.ad.AdVASTProperties
import java.util.Locale

/**
 *
 * AdPlaybackConversionUtils.kt: Conversion declarations and related functions converting playback internal objects to React Native
 *
 */

internal fun toAdBreakInfoJS(adBreakInfo: AdBreakInfo?, context: String? = null): WritableMap = Arguments.createMap()
        .apply {
            adBreakInfo?.let {
                putString(PE_AD_BREAK_ID, it.adBreakID)
                putInt(PE_AD_BREAK_INDEX, it.adBreakIndex)
                putDouble(PE_AD_BREAK_START_TIME, it.adBreakStartTimeOffsetMs)
                putInt(PE_AD_BREAK_POSITION, it.adSequencePosition)
                // Offsets and durations go out as doubles, but contentTimePosition is sent as its
                // toString() text, so JS sees that one field as a string rather than a number.
                putString(PE_AD_BREAK_CONTENT_TIME, it.contentTimePosition.toString())
                putDouble(PE_AD_BREAK_DURATION, it.durationMs)
                putDouble(PE_AD_BREAK_REMAINING_TIME, it.remainingTimeMs)
                putInt(PE_AD_BREAK_TOTAL_ADS, it.totalAds)
                // playerContext is added only when a context is passed. It is lowercased with
                // Locale.ROOT so the result does not depend on the device language; a Turkish
                // locale, for example, would otherwise map "I" to a dotless "ı".
                context?.let { ctxt ->
                    putString(PE_AD_BREAK_PLAYER_CONTEXT, ctxt.lowercase(Locale.ROOT))
                }
            }
        }

internal fun toAdInfoJS(adInfo: AdInfo?): WritableMap = Arguments.createMap()
        .apply {
            adInfo?.let {
                putString(PE_AD_AD_ID, it.adID)
                // The nested break is built without a context, so this adBreak child map never has
                // a playerContext key, unlike the map sent at break start.
                putMap(PE_AD_AD_BREAK, toAdBreakInfoJS(it.adBreakInfo))
                // Start time and skip offset are written as strings via toString(), while duration
                // and remaining time stay numeric, so JS must parse these two fields itself.
                putString(PE_AD_START_TIME, it.adStartTimeOffsetMs.toString())
                putMap(PE_AD_VAST_PROPERTIES, toAdPropertiesJS(it.adVastProperties))
                putDouble(PE_AD_DURATION, it.durationMs)
                putBoolean(PE_AD_IS_FILLER, it.isFiller)
                putBoolean(PE_AD_IS_SKIPPABLE, it.isSkippable)
                putString(PE_AD_SKIP_OFFSET, it.skipOffsetMs.toString())
                putInt(PE_AD_SEQUENCE, it.sequence)
                putDouble(PE_AD_REMAINING_TIME, it.remainingTimeMs)
            }
        }

internal fun toAdProgressInfoJS(adProgressInfo: AdProgressInfo?): WritableMap = Arguments.createMap()
        .apply {
            adProgressInfo?.let {
                // Here the "duration" key holds the whole break's duration, and the current ad's
                // length goes under "adDuration". Both durations and the progress are sent as
                // strings, while the position and ad count are ints.
                putString(PE_AD_DURATION, it.adBreakDurationMs.toString())
                putString(PE_AD_CURRENT_AD_DURATION, it.currentAdDurationMs.toString())
                putInt(PE_AD_CURRENT_AD_POSITION, it.currentAdPosition)
                putString(PE_AD_PROGRESS, it.currentAdProgressMs.toString())
                putInt(PE_AD_NO_OF_ADS, it.numberOfAds)
            }
        }

internal fun toAdPropertiesJS(adVastProperties: AdVASTProperties?): WritableMap = Arguments.createMap()
        .apply {
            adVastProperties?.let {
                // Eleven VAST fields are copied one-to-one as strings, with no checking or
                // reformatting of their text.
                putString(PE_AD_VAST_PROPERTIES_AD_ID, it.adId)
                putString(PE_AD_VAST_PROPERTIES_AD_SERVING_ID, it.adServingId)
                putString(PE_AD_VAST_PROPERTIES_AD_SYSTEM, it.adSystem)
                putString(PE_AD_VAST_PROPERTIES_AD_TITLE, it.adTitle)
                putString(PE_AD_VAST_PROPERTIES_ADVERTISER, it.advertiser)
                putString(PE_AD_VAST_PROPERTIES_CATEGORY, it.category)
                putString(PE_AD_VAST_PROPERTIES_CREATIVE_ID, it.creativeId)
                putString(PE_AD_VAST_PROPERTIES_DESCRIPTION, it.description)
                putString(PE_AD_VAST_PROPERTIES_EXPIRES, it.expires)
                putString(PE_AD_VAST_PROPERTIES_PRICING, it.pricing)
                putString(PE_AD_VAST_PROPERTIES_SURVEY, it.survey)
            }
        }

/**
 * Unlike the other converters, this one always returns a map that holds the cuepoints key, so an
 * empty LongArray yields {cuepoints: []}.
 */
internal fun toCuePointArrayJS(cuePoints: LongArray): WritableMap = Arguments.createMap()
        .apply {
            val array: WritableArray = Arguments.createArray()
            cuePoints.forEach() {
                // Each Long is widened to Double because a bridge array offers no long push.
                // Values stay exact only up to 2^53, which is far beyond any realistic millisecond
                // position.
                array.pushDouble(it.toDouble())
            }
            putArray(PE_AD_CUE_POINTS, array)
        }

/**
 * ***********
 * Player Ad property constants
 * ***********
 */
internal const val PE_AD_AD_BREAK = "adBreak"
/**
 * Some key strings repeat. "duration" and "remainingTimeMs" serve both break and ad maps, and
 * "adId" serves both an ad and its VAST child; they never clash because each is written into a
 * different map.
 */
internal const val PE_AD_AD_ID = "adId"
internal const val PE_AD_BREAK_CONTENT_TIME = "contentTimePosition"
internal const val PE_AD_BREAK_DURATION = "duration"
internal const val PE_AD_BREAK_ID = "adBreakID"
internal const val PE_AD_BREAK_INDEX = "adBreakIndex"
internal const val PE_AD_BREAK_PLAYER_CONTEXT = "playerContext"
internal const val PE_AD_BREAK_POSITION = "position"
internal const val PE_AD_BREAK_REMAINING_TIME = "remainingTimeMs"
internal const val PE_AD_BREAK_START_TIME = "startTime"
internal const val PE_AD_BREAK_TOTAL_ADS = "totalAds"
internal const val PE_AD_CUE_POINTS = "cuepoints"
internal const val PE_AD_CURRENT_AD_DURATION = "adDuration"
internal const val PE_AD_CURRENT_AD_POSITION = "currentAdPosition"
internal const val PE_AD_DURATION = "duration"
internal const val PE_AD_NO_OF_ADS = "noOfAds"
internal const val PE_AD_PROGRESS = "progress"
internal const val PE_AD_REMAINING_TIME = "remainingTimeMs"
internal const val PE_AD_SEQUENCE = "sequence"
internal const val PE_AD_SKIP_OFFSET = "skipOffsetMs"
internal const val PE_AD_START_TIME = "adStartTimeOffsetMs"
internal const val PE_AD_VAST_PROPERTIES = "adVastProperties"
internal const val PE_AD_VAST_PROPERTIES_AD_ID = "adId"
internal const val PE_AD_VAST_PROPERTIES_AD_SERVING_ID = "adServingId"
internal const val PE_AD_VAST_PROPERTIES_AD_SYSTEM = "adSystem"
internal const val PE_AD_VAST_PROPERTIES_AD_TITLE = "adTitle"
internal const val PE_AD_VAST_PROPERTIES_ADVERTISER = "advertiser"
internal const val PE_AD_VAST_PROPERTIES_CATEGORY = "category"
internal const val PE_AD_VAST_PROPERTIES_CREATIVE_ID = "creativeId"
internal const val PE_AD_VAST_PROPERTIES_DESCRIPTION = "description"
internal const val PE_AD_VAST_PROPERTIES_EXPIRES = "expires"
internal const val PE_AD_VAST_PROPERTIES_PRICING = "pricing"
internal const val PE_AD_VAST_PROPERTIES_SURVEY = "survey"
internal const val PE_AD_IS_FILLER = "isFiller"
internal const val PE_AD_IS_SKIPPABLE = "isSkippable"

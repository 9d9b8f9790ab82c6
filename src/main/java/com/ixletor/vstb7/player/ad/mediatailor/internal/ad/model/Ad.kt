package com.ixletor.vstb7.player.ad.mediatailor.internal.ad.model

import com.squareup.moshi.JsonClass

/**
 * Moshi pairs this class with AdJsonAdapter. Every property has a default, so a key missing from
 * the JSON keeps it: startTime and adId become empty strings, the seconds fields 0.0, and
 * skipOffset "-1.0". An explicit JSON null is different: it fails for non-null properties and
 * stays null for skipOffset.
 */
@JsonClass(generateAdapter = true)
data class Ad(
    // ad break start time in ISO 8601 date-time format. YYYY-MM-DDThh:mm:ss.ssslZ Ex. 2018-02-09T09:53:58.220Z. Required
    var startTime: String = "",

    // Time offset from the manifest FIRST SEGMENT OR last discontinuity tag in seconds. Ex. 305.5. Required
    var startTimeInSeconds: Double = 0.0,

    // EXT-X-PROGRAM-DATE-TIME in ISO format at the AdBreak position. Ex. “2021-01-01T12:12:12.664+00:00”. Optional
    var adProgramDateTime: String? = null,

    // ad break duration as HH:mm:ss.sss. Ex. 00:00:00.000. Optional
    var duration: String? = null,

    // Ad break duration in seconds. Ex. 40. Required
    var durationInSeconds: Double = 0.0,

    // Identifies an ad. Ex. 1234567_adBreak-1_1. Required
    var adId: String = "",

    // Parsed event bridge ad parameters. Ex. {"CueParams":{"AvailNum":<int:N>,"TotalAvailDuration":<sec>},
    // "SlateAdInfo":{"Creative":<string:id>,"EventId":<int:id>,"Frame":<int:number>,"IsSlateAd":true,"Partner":<string:id>},
    // "AvailParams":{"AvailPosition":<sec>,"AvailDuration":<sec>,"AvailOffset":"<sec>", "SlateUrl":<uri:encoded>}, ...
    // }. Optional
    var adParameters: String? = null,

    // VAST response field. Optional
    var adSystem: String? = null,

    // VAST response field. Optional
    var adTitle: String? = null,

    // VAST response field. Ex. 123456. Optional
    var creativeId: String? = null,

    // VAST response field. Optional
    var creativeSequence: String? = null,

    // UUIDv5 ID based on `/DATA/SCTE-35-PAYLOAD/BREAK-DATA/SEGMENT-NUMBER` and `adId` attributes. Optional
    var vastAdId: String? = null,

    // Skip offset, "-1.0" when not given. Optional
    var skipOffset: String? = "-1.0"
)

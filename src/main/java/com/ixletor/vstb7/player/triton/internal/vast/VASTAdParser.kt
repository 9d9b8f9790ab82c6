/*
 * Parses a VAST XML string into one VASTAd with a pull parser and passes either the ad or an Error
 * to a callback. parse checks for the root VAST element and then descends through nested parse
 * functions. Each of these loops on next() until it reaches the end tag of its own element, sends
 * recognised child start tags one level deeper, and sends anything else to maybeSkipTag. Every
 * level writes into the single VASTAdBuilder created in parse, or into a media-file or companion
 * builder that is built and added to it. Any exception thrown during the descent, including the
 * IllegalStateException from a failed checkNotNull, ends the whole parse and is reported as an
 * error rather than a partial ad.
 */
package com.ixletor.vstb7.player.triton.internal.vast

import com.ixletor.vstb7.async.Callback
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.player.triton.internal.defaultPlayerLogger
import com.ixletor.vstb7.player.triton.internal.vast.model.VASTAd
import com.ixletor.vstb7.player.triton.internal.vast.model.VASTAdBuilder
import com.ixletor.vstb7.player.triton.internal.vast.model.VASTCompanionBuilder
import com.ixletor.vstb7.player.triton.internal.vast.model.VASTMediaFileBuilder
import com.ixletor.vstb7.player.triton.internal.vast.model.VASTTrackingEvent
import com.ixletor.vstb7.player.triton.internal.vast.util.getAttributeValue
import com.ixletor.vstb7.player.triton.internal.vast.util.getIntAttributeValue
import com.ixletor.vstb7.player.triton.internal.vast.util.getText
import com.ixletor.vstb7.player.triton.internal.vast.util.isEndTag
import com.ixletor.vstb7.player.triton.internal.vast.util.isStartTag
import com.ixletor.vstb7.player.triton.internal.vast.util.maybeSkipTag

import java.io.ByteArrayInputStream
import java.io.IOException

import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

/**
 * An utility for parsing VAST XML document.
 *
 */
internal object VASTAdParser {



    /**
     * Calls the callback with the built ad when the whole document was walked without an
     * exception, and otherwise with null and an error. The contents of every Ad and Error element
     * are fed into the same builder, so a document with two Ad elements still yields a single
     * VASTAd.
     */
    fun parse(vastXML: String, callback: Callback<VASTAd, Error>) {
        // Set only in the catch block; whether it is null decides which branch completes the
        // callback.
        var error: Error? = null
        val vastAdBuilder = VASTAdBuilder()

        // The bytes are always UTF-8, so setInput is given that encoding instead of letting the
        // parser take it from the XML declaration.
        val inputStream = ByteArrayInputStream(vastXML.toByteArray(charset = Charsets.UTF_8))

        try {
            val factory = XmlPullParserFactory.newInstance()
            val xpp = factory.newPullParser()
            // With namespace processing off, tag names are compared exactly as written, including
            // any prefix, and attributes are looked up with a null namespace.
            xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)

            xpp.setInput(inputStream, Charsets.UTF_8.name())

            defaultPlayerLogger.trace { "VAST document parsing START" }

            // Basic check on presence of the <VAST> tag
            if (XmlPullParser.START_TAG != xpp.next() || VAST_ELEMENT_TAG != xpp.name) {
                // The message embeds the whole input string, and that message becomes the Error
                // description in the catch block.
                throw XmlPullParserException("Input Stream does not contain a valid VAST XML: $vastXML")
            }

            // The version is only logged and does not change how the rest of the document is
            // parsed.
            val version = xpp.getAttributeValue(null, VAST_VERSION_ATTRIBUTE) // no namespace
            defaultPlayerLogger.trace { "VAST specification version: $version" }

            // Each pass advances first and then dispatches. The loop ends once the current event
            // is the VAST end tag, so the check sees whatever event the last handler left the
            // parser on.
            do {
                xpp.next()
                when {
                    isStartTag(xpp, AD_ELEMENT_TAG) -> {
                        parseAdTag(xpp, vastAdBuilder)
                    }

                    isStartTag(xpp, ERROR_ELEMENT_TAG) -> {
                        parseErrorTag(xpp, vastAdBuilder)
                    }

                    else -> maybeSkipTag(xpp)
                }
            } while (!isEndTag(xpp, VAST_ELEMENT_TAG))
        } catch (e: Exception) {
            val errorDescription = e.message
            defaultPlayerLogger.trace { "VAST document parsing error: $errorDescription" }
            // The same numeric code is used for every kind of failure, malformed XML and missing
            // required values alike. A checkNotNull failure arrives here with Kotlin's default
            // message "Required value was null.".
            error = Error.create(264962, errorDescription ?: "Unknown Error Occurred")
        }

        if (error != null) {
            // The cast gives the null the nullable ad type that the callback's first parameter
            // expects. Whatever the builder had collected before the failure is dropped.
            callback.complete(null as VASTAd?, error)
        } else {
            // Reached only when no exception was caught during the walk.
            callback.complete(vastAdBuilder.build(), null)
        }
    }

    /**
     * An Ad may contain InLine or Wrapper, and both write into the same builder. Impressions from
     * a wrapper and from an inline ad therefore end up together in the result.
     */
    @Throws(IOException::class, XmlPullParserException::class)
    private fun parseAdTag(xpp: XmlPullParser, vastAdBuilder: VASTAdBuilder) {
        do {
            xpp.next()
            when {
                isStartTag(xpp, INLINE_ELEMENT_TAG) -> {
                    parseInlineTag(xpp, vastAdBuilder)
                }

                isStartTag(xpp, WRAPPER_ELEMENT_TAG) -> {
                    parseWrapperTag(xpp, vastAdBuilder)
                }

                else -> maybeSkipTag(xpp)
            }
        } while (!isEndTag(xpp, AD_ELEMENT_TAG))
    }

    /**
     * Reads the title, impressions and creatives. If getText returns null for AdTitle,
     * checkNotNull throws and the whole parse fails.
     */
    @Throws(IOException::class, XmlPullParserException::class)
    private fun parseInlineTag(xpp: XmlPullParser, vastAdBuilder: VASTAdBuilder) {
        do {
            xpp.next()
            when {
                isStartTag(xpp, AD_TITLE_ELEMENT_TAG) -> {
                    vastAdBuilder.adTitle(checkNotNull(getText(xpp)))
                }

                isStartTag(xpp, IMPRESSION_ELEMENT_TAG) -> {
                    parseImpressionTag(xpp, vastAdBuilder)
                }

                isStartTag(xpp, CREATIVES_ELEMENT_TAG) -> {
                    parseCreativesTag(xpp, vastAdBuilder)
                }

                else -> maybeSkipTag(xpp)
            }
        } while (!isEndTag(xpp, INLINE_ELEMENT_TAG))
    }

    @Throws(IOException::class, XmlPullParserException::class)
    private fun parseCreativesTag(xpp: XmlPullParser, vastAdBuilder: VASTAdBuilder) {
        do {
            xpp.next()

            when {
                isStartTag(xpp, CREATIVE_ELEMENT_TAG) -> {
                    parseCreativeTag(xpp, vastAdBuilder)
                }

                else -> maybeSkipTag(xpp)
            }
        } while (!isEndTag(xpp, CREATIVES_ELEMENT_TAG))
    }

    /**
     * Linear and CompanionAds are both looked for within the same Creative before its end tag.
     */
    @Throws(IOException::class, XmlPullParserException::class)
    private fun parseCreativeTag(xpp: XmlPullParser, vastAdBuilder: VASTAdBuilder) {
        do {
            xpp.next()

            when {
                isStartTag(xpp, LINEAR_ELEMENT_TAG) -> {
                    parseLinearTag(xpp, vastAdBuilder)
                }

                isStartTag(xpp, COMPANION_ADS_ELEMENT_TAG) -> {
                    parseCompanionAdsTag(xpp, vastAdBuilder)
                }

                else -> maybeSkipTag(xpp)
            }
        } while (!isEndTag(xpp, CREATIVE_ELEMENT_TAG))
    }

    /**
     * The Duration text is passed on as a string and is not converted to a number here.
     */
    @Throws(IOException::class, XmlPullParserException::class)
    private fun parseLinearTag(xpp: XmlPullParser, vastAdBuilder: VASTAdBuilder) {
        do {
            xpp.next()
            when {
                isStartTag(xpp, DURATION_ELEMENT_TAG) -> {
                    vastAdBuilder.videoDuration(checkNotNull(getText(xpp)))
                }

                isStartTag(xpp, MEDIA_FILES_ELEMENT_TAG) -> {
                    parseMediaFilesTag(xpp, vastAdBuilder)
                }

                isStartTag(xpp, VIDEO_CLICKS_ELEMENT_TAG) -> {
                    parseVideoClicksTag(xpp, vastAdBuilder)
                }

                else -> maybeSkipTag(xpp)
            }
        } while (!isEndTag(xpp, LINEAR_ELEMENT_TAG))
    }

    @Throws(IOException::class, XmlPullParserException::class)
    private fun parseMediaFilesTag(xpp: XmlPullParser, vastAdBuilder: VASTAdBuilder) {
        do {
            xpp.next()
            when {
                isStartTag(xpp, MEDIA_FILE_ELEMENT_TAG) -> {
                    // Each MediaFile start tag goes to parseMediaFileTag, which adds at most one
                    // media file to the ad.
                    parseMediaFileTag(xpp, vastAdBuilder)
                }

                else -> maybeSkipTag(xpp)
            }
        } while (!isEndTag(xpp, MEDIA_FILES_ELEMENT_TAG))
    }

    /**
     * ClickThrough is handed to a setter each time it appears, while each ClickTracking is added,
     * so several tracking URLs can accumulate.
     */
    @Throws(IOException::class, XmlPullParserException::class)
    private fun parseVideoClicksTag(xpp: XmlPullParser, vastAdBuilder: VASTAdBuilder) {
        do {
            xpp.next()
            when {
                isStartTag(xpp, VIDEO_CLICK_THROUGH_ELEMENT_TAG) -> {
                    vastAdBuilder.videoClickThroughURL(checkNotNull(getText(xpp)))
                }

                isStartTag(xpp, VIDEO_CLICK_TRACKING_ELEMENT_TAG) -> {
                    parseClickTrackingTag(xpp, vastAdBuilder)
                }

                else -> maybeSkipTag(xpp)
            }
        } while (!isEndTag(xpp, VIDEO_CLICKS_ELEMENT_TAG))
    }

    /**
     * Called while the parser is positioned on a ClickTracking start tag; the element text must
     * not be null.
     */
    @Throws(IOException::class, XmlPullParserException::class)
    private fun parseClickTrackingTag(xpp: XmlPullParser, vastAdBuilder: VASTAdBuilder) {
        vastAdBuilder.addVideoClickTrackingURL(checkNotNull(getText(xpp)))
    }

    /**
     * Reads the type attribute first, while the parser still sits on the MediaFile start tag,
     * because XmlPullParser exposes attributes only on a START_TAG event. The type is matched by
     * substring: "video/mp4" contains "video" and gets width and height, "audio/mpeg" gets
     * neither, and "image/png" is logged, skipped and not added. A missing type or delivery
     * attribute, or null text, throws and fails the whole parse.
     */
    @Throws(IOException::class, XmlPullParserException::class)
    private fun parseMediaFileTag(xpp: XmlPullParser, vastAdBuilder: VASTAdBuilder) {
        val mediaFileBuilder = VASTMediaFileBuilder()
        val mimeType = checkNotNull(getAttributeValue(xpp, MEDIA_FILE_ELEMENT_MIME_TYPE_ATTRIBUTE))
        mediaFileBuilder.videoMimeType(mimeType)

        // The video branch is tested first, so a type that contains both words is treated as
        // video.
        when {
            mimeType.contains(MEDIA_FILE_ELEMENT_MIME_TYPE_ATTRIBUTE_WITH_VIDEO) -> {
                mediaFileBuilder.videoWidth(getIntAttributeValue(xpp, MEDIA_FILE_ELEMENT_WIDTH_ATTRIBUTE))
                mediaFileBuilder.videoHeight(getIntAttributeValue(xpp, MEDIA_FILE_ELEMENT_HEIGHT_ATTRIBUTE))
            }

            mimeType.contains(MEDIA_FILE_ELEMENT_MIME_TYPE_ATTRIBUTE_WITH_AUDIO) -> {
                // No-Op
            }

            else -> {
                defaultPlayerLogger.trace{"Unsupported MIME type: $mimeType"}
                // The unsupported element goes to maybeSkipTag, and the function returns before
                // delivery and URL are read, so no media file is added.
                maybeSkipTag(xpp)
                return
            }
        }

        // Delivery is required for video and audio alike, and it is read before getText while the
        // parser is still on the start tag.
        val deliveryProtocol = checkNotNull(getAttributeValue(xpp, MEDIA_FILE_ELEMENT_DELIVERY_ATTRIBUTE))
        mediaFileBuilder.videoDeliveryProtocol(deliveryProtocol)
        mediaFileBuilder.videoMediaFileURL(checkNotNull(getText(xpp)))

        // Reached only for types containing "video" or "audio".
        vastAdBuilder.addMediaFile(mediaFileBuilder.build())
    }

    @Throws(IOException::class, XmlPullParserException::class)
    private fun parseCompanionAdsTag(xpp: XmlPullParser, vastAdBuilder: VASTAdBuilder) {
        do {
            xpp.next()

            when {
                isStartTag(xpp, COMPANION_ELEMENT_TAG) -> {
                    val companionBuilder = VASTCompanionBuilder()
                    // Width and height are read at the Companion start tag, before
                    // parseCompanionTag advances past it and the attributes are no longer
                    // available.
                    companionBuilder.companionWidth(getIntAttributeValue(xpp, COMPANION_ELEMENT_WIDTH_ATTRIBUTE))
                    companionBuilder.companionHeight(getIntAttributeValue(xpp, COMPANION_ELEMENT_HEIGHT_ATTRIBUTE))

                    parseCompanionTag(xpp, companionBuilder, vastAdBuilder)
                }


                else -> maybeSkipTag(xpp)
            }
        } while (!isEndTag(xpp, COMPANION_ADS_ELEMENT_TAG))
    }

    /**
     * Collects children into the companion builder until the Companion end tag, then adds one
     * companion to the ad even if no child was recognised. IFrameResource, HTMLResource and
     * StaticResource all call companionResourceURI, in the order they appear in the document.
     */
    @Throws(IOException::class, XmlPullParserException::class)
    private fun parseCompanionTag(
            xpp: XmlPullParser,
            companionBuilder: VASTCompanionBuilder,
            vastAdBuilder: VASTAdBuilder,
        ) {
        do {
            xpp.next()

            when {
                isStartTag(xpp, IFRAME_RESOURCE_ELEMENT_TAG) -> {
                    parseIFrameResourceTag(xpp, companionBuilder)
                }

                isStartTag(xpp, HTML_RESOURCE_ELEMENT_TAG) -> {
                    parseHTMLResourceTag(xpp, companionBuilder)
                }

                isStartTag(xpp, STATIC_RESOURCE_ELEMENT_TAG) -> {
                    parseStaticResourceTag(xpp, companionBuilder)
                }

                isStartTag(xpp, ALT_TEXT_ELEMENT_TAG) -> {
                    parseAltTextTag(xpp, companionBuilder)
                }

                isStartTag(xpp, COMPANION_CLICK_THROUGH_ELEMENT_TAG) -> {
                    parseCompanionClickThroughTag(xpp, companionBuilder)
                }

                isStartTag(xpp, COMPANION_CLICK_TRACKING_ELEMENT_TAG) -> {
                    parseCompanionClickTrackingTag(xpp, companionBuilder)
                }

                isStartTag(xpp, COMPANION_TRACKING_EVENTS_ELEMENT_TAG) -> {
                    parseCompanionTrackingEventsTag(xpp, companionBuilder)
                }

                else -> maybeSkipTag(xpp)
            }
        } while (!isEndTag(xpp, COMPANION_ELEMENT_TAG))

        // Builds the complete companion model here and adds it to the ad.
        vastAdBuilder.addCompanion(companionBuilder.build())

    }

    /**
     * Each Tracking child adds one VASTTrackingEvent whose resource URI is the element's text.
     */
    @Suppress("LongParameterList")
    @Throws(IOException::class, XmlPullParserException::class)
    private fun parseCompanionTrackingEventsTag(xpp: XmlPullParser, companionBuilder: VASTCompanionBuilder) {
        do {
            xpp.next()
            when {
                isStartTag(xpp, TRACKING_EVENTS_TRACKING_ELEMENT_TAG) -> {
                    parseTrackingEventsTrackingTag(xpp, companionBuilder)
                }

                else -> maybeSkipTag(xpp)
            }
        } while (!isEndTag(xpp, COMPANION_TRACKING_EVENTS_ELEMENT_TAG))

    }

    @Throws(IOException::class, XmlPullParserException::class)
    private fun parseTrackingEventsTrackingTag(xpp: XmlPullParser, companionBuilder: VASTCompanionBuilder) {
        val trackingURL = checkNotNull(getText(xpp))
        val trackingEvent = VASTTrackingEvent(trackingResourceURI = trackingURL)
        companionBuilder.addCompanionTrackingEvent(trackingEvent)
    }

    /**
     * Sets the companion's click tracking URL from the element text; null text throws.
     */
    @Throws(IOException::class, XmlPullParserException::class)
    private fun parseCompanionClickTrackingTag(xpp: XmlPullParser, companionBuilder: VASTCompanionBuilder) {
        val clickTrackingURL = checkNotNull(getText(xpp))
        companionBuilder.companionClickTrackingURL(clickTrackingURL)
    }

    @Throws(IOException::class, XmlPullParserException::class)
    private fun parseCompanionClickThroughTag(xpp: XmlPullParser, companionBuilder: VASTCompanionBuilder) {
        val clickThroughURL = checkNotNull(getText(xpp))
        companionBuilder.companionClickThroughURL(clickThroughURL)
    }

    @Throws(IOException::class, XmlPullParserException::class)
    private fun parseHTMLResourceTag(xpp: XmlPullParser, companionBuilder: VASTCompanionBuilder) {
        val resourceURI = checkNotNull(getText(xpp))
        companionBuilder.companionResourceURI(resourceURI)
    }

    @Throws(IOException::class, XmlPullParserException::class)
    private fun parseAltTextTag(xpp: XmlPullParser, companionBuilder: VASTCompanionBuilder) {
        val altText = checkNotNull(getText(xpp))
        companionBuilder.companionAltText(altText)
    }

    @Throws(IOException::class, XmlPullParserException::class)
    private fun parseStaticResourceTag(xpp: XmlPullParser, companionBuilder: VASTCompanionBuilder) {
        val resourceURI = checkNotNull(getText(xpp))
        companionBuilder.companionResourceURI(resourceURI)
    }

    /**
     * Rewrites the format parameter in the resource text, so "id=7&fmt=iframe" becomes
     * "id=7&fmt=htmlpage". Every occurrence is replaced, and text without the token is stored
     * unchanged.
     */
    @Throws(IOException::class, XmlPullParserException::class)
    private fun parseIFrameResourceTag(xpp: XmlPullParser, companionBuilder: VASTCompanionBuilder) {
        val resourceURI = checkNotNull(getText(xpp))
        companionBuilder.companionResourceURI(
            resourceURI.replace(
                IFRAME_RESOURCE_URL_PARAM_REPLACE_ORIGINAL_TOKEN,
                IFRAME_RESOURCE_URL_PARAM_REPLACE_TARGET_TOKEN
            )
        )
    }

    @Throws(IOException::class, XmlPullParserException::class)
    private fun parseImpressionTag(xpp: XmlPullParser, vastAdBuilder: VASTAdBuilder) {
        vastAdBuilder.addImpressionTrackingURL(checkNotNull(getText(xpp)))
    }

    /**
     * A Wrapper contributes its impressions and its VASTAdTagURI to the same builder. The URI is
     * only stored here and is not fetched.
     */
    @Throws(IOException::class, XmlPullParserException::class)
    private fun parseWrapperTag(xpp: XmlPullParser, vastAdBuilder: VASTAdBuilder) {
        do {
            xpp.next()
            when {
                isStartTag(xpp, IMPRESSION_ELEMENT_TAG) -> {
                    parseImpressionTag(xpp, vastAdBuilder)
                }

                isStartTag(xpp, VAST_AD_TAG_URI_ELEMENT_TAG) -> {
                    parseVASTAdTagURITag(xpp, vastAdBuilder)
                }

                else -> maybeSkipTag(xpp)
            }
        } while (!isEndTag(xpp, WRAPPER_ELEMENT_TAG))
    }

    @Throws(IOException::class, XmlPullParserException::class)
    private fun parseVASTAdTagURITag(xpp: XmlPullParser, vastAdBuilder: VASTAdBuilder) {
        vastAdBuilder.vastAdTagURL(checkNotNull(getText(xpp)))
    }

    /**
     * Fills two placeholders in the error URL before storing it, so
     * "e?d=[TD_DURATION]&c=[ERRORCODE]" becomes "e?d=0&c=202". The substituted values are fixed
     * and do not depend on what actually failed.
     */
    @Throws(IOException::class, XmlPullParserException::class)
    internal fun parseErrorTag(xpp: XmlPullParser, vastAdBuilder: VASTAdBuilder) {

        val errorURI = checkNotNull(getText(xpp))
            .replace("[TD_DURATION]", "0")
            .replace("[ERRORCODE]", "202")

        vastAdBuilder.errorURI(errorURI)
    }

}

/*
 * Turns a VAST XML string into a VASTAd by walking the document once with an XmlPull parser, then
 * reports the result through a callback. parse checks the root element and hands each Ad or Error
 * child to a chain of private methods, one per element. Each of these loops with next() until its
 * own end tag and passes deeper elements to the next method. All of them write into the one
 * VASTAdBuilder made in parse, while each Companion and MediaFile gets its own small builder that
 * is built and added when finished. Any exception anywhere in the chain ends parsing and becomes
 * an Error.
 */
package com.ixletor.vstb7.util

import com.ixletor.vstb7.async.Callback
import com.ixletor.vstb7.error.Error
import java.io.ByteArrayInputStream
import java.io.InputStream
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

/**
 * Utility to parse VAST XML response into a <code>VASTAd</code>.
 */
internal object VASTAdParser {

    /**
     * Accepts the VAST XML as a <code>String</code> and returns a <code>VASTAd</code> via callback.
     *
     * @param vastXML The VAST XML
     * @param callback The callback to return the parsed <code>VASTAd</code> object or <code>Error</code>
     *                 if parsing failed.
     */
    fun parse(vastXML: String, callback: Callback<VASTAd, Error>) {
        // One builder collects everything the helper methods find; it is built only if the whole
        // walk finishes without an exception.
        val builder: VASTAdBuilder = VASTAdBuilder()
        val byteArray: ByteArray = vastXML.toByteArray()
        val inputStream: InputStream = ByteArrayInputStream(byteArray)
        // Assigned in both the try and the catch branch, so exactly one of the two callback paths
        // below runs.
        var parseError: Error?
        try {
            val factory: XmlPullParserFactory = XmlPullParserFactory.newInstance()
            val parser: XmlPullParser = factory.newPullParser()
            // With namespace processing off, element names are compared exactly as written, so a
            // prefixed tag keeps its prefix and will not match names such as "Ad".
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
            // The bytes are UTF-8, as toByteArray() produced them, so setInput is given that
            // encoding instead of letting the parser take it from the XML declaration.
            parser.setInput(inputStream, Charsets.UTF_8.name())
            defaultVASTLogger.trace { "VAST document parsing START" }
            // The first event must be the VAST start tag; anything else throws, and the message
            // carries the whole input, which the catch turns into an Error.
            val eventType: Int = parser.next()
            if (XmlPullParser.START_TAG != eventType || "VAST" != parser.name) {
                throw XmlPullParserException("Input Stream does not contain a valid VAST XML: $vastXML")
            }
            // Null when the attribute is absent; the version is only logged and does not change
            // how the rest is read.
            val vastVersion: String? = parser.getAttributeValue(null, "version")
            defaultVASTLogger.trace { "VAST specification version: $vastVersion" }
            // Each pass advances one event and dispatches on it; nested helpers return positioned
            // on their own end tag, so this check only stops on the closing VAST tag.
            do {
                parser.next()
                when {
                    parser.isStartTag("Ad") -> parseAdTag(parser, builder)
                    parser.isStartTag("Error") -> parseErrorTag(parser, builder)
                    else -> parser.maybeSkipTag()
                }
            } while (!parser.isEndTag("VAST"))
            parseError = null
        } catch (e: Exception) {
            val errorMsg: String? = e.message
            defaultVASTLogger.trace { "VAST document parsing error: $errorMsg" }
            // Every failure gets the same code, including IllegalStateException from checkNotNull
            // in the helpers; the message falls back to fixed text when the exception has none.
            parseError = Error.create(265986,
                    if (errorMsg != null) errorMsg else "Unknown Error Occurred")
        }
        // The callback is completed once, either with the built ad and no error or with no ad and
        // the error.
        if (null != parseError) {
            callback.complete(null, parseError)
        } else {
            callback.complete(builder.build(), null)
        }
    }

    /**
     * An Ad may hold InLine or Wrapper; both write to the same builder, so an Ad containing both
     * mixes their values.
     */
    private fun parseAdTag(xpp: XmlPullParser, adBuilder: VASTAdBuilder) {
        do {
            xpp.next()
            when {
                xpp.isStartTag("InLine") -> parseInlineTag(xpp, adBuilder)
                xpp.isStartTag("Wrapper") -> parseWrapperTag(xpp, adBuilder)
                else -> xpp.maybeSkipTag()
            }
        } while (!xpp.isEndTag("Ad"))
    }

    private fun parseAltTextTag(xpp: XmlPullParser, companionBuilder: VASTCompanionBuilder) {
        companionBuilder.companionAltText(checkNotNull(xpp.text))
    }

    private fun parseClickTrackingTag(xpp: XmlPullParser, adBuilder: VASTAdBuilder) {
        adBuilder.addVideoClickTrackingURL(checkNotNull(xpp.text))
    }

    /**
     * Width, height and apiFramework are read while the Companion start tag is the current event,
     * before parseCompanionTag moves past it, since attributes are only available on a start tag.
     */
    private fun parseCompanionAdsTag(xpp: XmlPullParser, adBuilder: VASTAdBuilder) {
        do {
            xpp.next()
            if (xpp.isStartTag("Companion")) {
                val companionBuilder: VASTCompanionBuilder = VASTCompanionBuilder()
                val width: Int = xpp.getIntAttributeValue("width")
                companionBuilder.companionWidth(width)
                val height: Int = xpp.getIntAttributeValue("height")
                companionBuilder.companionHeight(height)
                // apiFramework is set only when the attribute is present.
                xpp.getAttributeValue("apiFramework")?.let { companionBuilder.companionAPIFramework(it) }
                parseCompanionTag(xpp, companionBuilder, adBuilder)
            } else {
                xpp.maybeSkipTag()
            }
        } while (!xpp.isEndTag("CompanionAds"))
    }

    private fun parseCompanionClickThroughTag(xpp: XmlPullParser,
                                              companionBuilder: VASTCompanionBuilder) {
        companionBuilder.companionClickThroughURL(checkNotNull(xpp.text))
    }

    private fun parseCompanionClickTrackingTag(xpp: XmlPullParser,
                                               companionBuilder: VASTCompanionBuilder) {
        companionBuilder.companionClickTrackingURL(checkNotNull(xpp.text))
    }

    /**
     * All three resource kinds write the same resource field, so when a Companion lists more than
     * one, the last in document order wins; the companion is added to the ad only after its
     * closing tag is reached.
     */
    private fun parseCompanionTag(xpp: XmlPullParser,
                                  companionBuilder: VASTCompanionBuilder,
                                  adBuilder: VASTAdBuilder) {
        do {
            xpp.next()
            when {
                xpp.isStartTag("IFrameResource") -> parseIFrameResourceTag(xpp, companionBuilder)
                xpp.isStartTag("HTMLResource") -> parseHTMLResourceTag(xpp, companionBuilder)
                xpp.isStartTag("StaticResource") -> parseStaticResourceTag(xpp, companionBuilder)
                xpp.isStartTag("AltText") -> parseAltTextTag(xpp, companionBuilder)
                xpp.isStartTag("CompanionClickThrough") -> parseCompanionClickThroughTag(xpp, companionBuilder)
                xpp.isStartTag("CompanionClickTracking") -> parseCompanionClickTrackingTag(xpp, companionBuilder)
                else -> xpp.maybeSkipTag()
            }
        } while (!xpp.isEndTag("Companion"))
        adBuilder.addCompanion(companionBuilder.build())
    }

    private fun parseCreativeTag(xpp: XmlPullParser, adBuilder: VASTAdBuilder) {
        do {
            xpp.next()
            when {
                xpp.isStartTag("Linear") -> parseLinearTag(xpp, adBuilder)
                xpp.isStartTag("CompanionAds") -> parseCompanionAdsTag(xpp, adBuilder)
                else -> xpp.maybeSkipTag()
            }
        } while (!xpp.isEndTag("Creative"))
    }

    /**
     * Only Creative children are handled; the loop ends on the Creatives end tag, after which
     * parseInlineTag keeps reading its own siblings.
     */
    private fun parseCreativesTag(xpp: XmlPullParser, adBuilder: VASTAdBuilder) {
        do {
            xpp.next()
            if (xpp.isStartTag("Creative")) {
                parseCreativeTag(xpp, adBuilder)
            } else {
                xpp.maybeSkipTag()
            }
        } while (!xpp.isEndTag("Creatives"))
    }

    /**
     * Fills two macros in the error URI with fixed values before storing it, e.g.
     * "e?d=[TD_DURATION]&c=[ERRORCODE]" becomes "e?d=0&c=202". parse only calls this for Error
     * elements met in its own top-level loop.
     */
    internal fun parseErrorTag(xpp: XmlPullParser, adBuilder: VASTAdBuilder) {
        adBuilder.errorURI(checkNotNull(xpp.text)
                .replace("[TD_DURATION]", "0")
                .replace("[ERRORCODE]", "202"))
    }

    private fun parseHTMLResourceTag(xpp: XmlPullParser, companionBuilder: VASTCompanionBuilder) {
        companionBuilder.companionResourceURI(checkNotNull(xpp.text))
    }

    private fun parseIFrameResourceTag(xpp: XmlPullParser, companionBuilder: VASTCompanionBuilder) {
        // Rewrites the format parameter, e.g. "a?fmt=iframe&b=1" becomes "a?fmt=htmlpage&b=1", and
        // stores the result in the same field as the other resource kinds.
        companionBuilder.companionResourceURI(checkNotNull(xpp.text).replace("fmt=iframe", "fmt=htmlpage"))
    }

    private fun parseImpressionTag(xpp: XmlPullParser, adBuilder: VASTAdBuilder) {
        val url: String = checkNotNull(xpp.text)
        adBuilder.addImpressionTrackingURL(url)
    }

    /**
     * Only AdTitle, Impression and Creatives are read inside InLine; other children go to
     * maybeSkipTag.
     */
    private fun parseInlineTag(xpp: XmlPullParser, adBuilder: VASTAdBuilder) {
        do {
            xpp.next()
            when {
                xpp.isStartTag("AdTitle") -> adBuilder.adTitle(checkNotNull(xpp.text))
                xpp.isStartTag("Impression") -> parseImpressionTag(xpp, adBuilder)
                xpp.isStartTag("Creatives") -> parseCreativesTag(xpp, adBuilder)
                else -> xpp.maybeSkipTag()
            }
        } while (!xpp.isEndTag("InLine"))
    }

    private fun parseLinearTag(xpp: XmlPullParser, adBuilder: VASTAdBuilder) {
        do {
            xpp.next()
            when {
                // Duration text is stored as given, without conversion to a number.
                xpp.isStartTag("Duration") -> adBuilder.videoDuration(checkNotNull(xpp.text))
                xpp.isStartTag("MediaFiles") -> parseMediaFilesTag(xpp, adBuilder)
                xpp.isStartTag("VideoClicks") -> parseVideoClicksTag(xpp, adBuilder)
                else -> xpp.maybeSkipTag()
            }
        } while (!xpp.isEndTag("Linear"))
    }

    /**
     * The MIME type decides the path. A type containing "video", such as "video/mp4", records
     * width and height. One containing "audio", such as "audio/mpeg", records no dimensions. Any
     * other type, such as "application/javascript", is logged and dropped. "video" is tested
     * first, so a type containing both words takes the video path.
     */
    private fun parseMediaFileTag(xpp: XmlPullParser, adBuilder: VASTAdBuilder) {
        val mediaFileBuilder: VASTMediaFileBuilder = VASTMediaFileBuilder()
        val mimeType: String = checkNotNull(xpp.getAttributeValue("type"))
        mediaFileBuilder.videoMimeType(mimeType)
        when {
            mimeType.contains("video") -> {
                val width: Int = xpp.getIntAttributeValue("width")
                mediaFileBuilder.videoWidth(width)
                val height: Int = xpp.getIntAttributeValue("height")
                mediaFileBuilder.videoHeight(height)
            }
            mimeType.contains("audio") -> {
                // Audio files carry no dimensions
            }
            else -> {
                defaultVASTLogger.trace { "Unsupported MIME type: $mimeType" }
                xpp.maybeSkipTag()
                // Returning here means the delivery and URL checks below never run for an
                // unsupported type, so a missing delivery attribute on such a file does not fail
                // the parse.
                return
            }
        }
        // delivery is required for supported types: a missing attribute makes checkNotNull throw,
        // which fails the whole parse, not just this file.
        val deliveryProtocol: String = checkNotNull(xpp.getAttributeValue("delivery"))
        mediaFileBuilder.videoDeliveryProtocol(deliveryProtocol)
        val mediaFileURL: String = checkNotNull(xpp.text)
        mediaFileBuilder.videoMediaFileURL(mediaFileURL)
        // Each supported MediaFile gets a fresh builder and is handed to the ad builder as soon as
        // it is built.
        adBuilder.addMediaFile(mediaFileBuilder.build())
    }

    private fun parseMediaFilesTag(xpp: XmlPullParser, adBuilder: VASTAdBuilder) {
        do {
            xpp.next()
            if (xpp.isStartTag("MediaFile")) {
                parseMediaFileTag(xpp, adBuilder)
            } else {
                xpp.maybeSkipTag()
            }
        } while (!xpp.isEndTag("MediaFiles"))
    }

    private fun parseStaticResourceTag(xpp: XmlPullParser, companionBuilder: VASTCompanionBuilder) {
        companionBuilder.companionResourceURI(checkNotNull(xpp.text))
    }

    /**
     * The Wrapper's ad tag URI is only stored; nothing here fetches it.
     */
    private fun parseVASTAdTagURITag(xpp: XmlPullParser, adBuilder: VASTAdBuilder) {
        adBuilder.vastAdTagURL(checkNotNull(xpp.text))
    }

    private fun parseVideoClicksTag(xpp: XmlPullParser, adBuilder: VASTAdBuilder) {
        do {
            xpp.next()
            when {
                xpp.isStartTag("ClickThrough") -> adBuilder.videoClickThroughURL(checkNotNull(xpp.text))
                xpp.isStartTag("ClickTracking") -> parseClickTrackingTag(xpp, adBuilder)
                else -> xpp.maybeSkipTag()
            }
        } while (!xpp.isEndTag("VideoClicks"))
    }

    /**
     * A Wrapper contributes only impressions and the ad tag URI; Impression uses the same helper
     * as in InLine, so tracking URLs from both go into one builder.
     */
    private fun parseWrapperTag(xpp: XmlPullParser, adBuilder: VASTAdBuilder) {
        do {
            xpp.next()
            when {
                xpp.isStartTag("Impression") -> parseImpressionTag(xpp, adBuilder)
                xpp.isStartTag("VASTAdTagURI") -> parseVASTAdTagURITag(xpp, adBuilder)
                else -> xpp.maybeSkipTag()
            }
        } while (!xpp.isEndTag("Wrapper"))
    }

}

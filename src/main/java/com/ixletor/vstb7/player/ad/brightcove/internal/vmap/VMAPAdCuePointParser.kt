/*
 * Turns a VMAP XML string into a flat list of ad cue points and passes it to a callback. parse
 * walks the root's AdBreak children and creates one builder per break. It hands that builder down
 * a chain of private methods, one per nesting level: AdSource, VASTData, VAST, Ad, InLine,
 * Creatives, Creative, then Linear or CompanionAds. Each method loops over its children until its
 * own end tag and sets values on the shared builder, and any element without a handler goes to
 * maybeSkipTag. Finished breaks are grouped by position and returned as prerolls, then midrolls,
 * then postrolls.
 */
package com.ixletor.vstb7.player.ad.brightcove.internal.vmap

import com.ixletor.vstb7.async.Callback
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.player.ad.AdContentTimePosition
import com.ixletor.vstb7.player.ad.brightcove.defaultPlayerLogger
import com.ixletor.vstb7.player.ad.brightcove.internal.vmap.util.parseTimeStringFormatToMilliseconds
import com.ixletor.vstb7.player.ad.brightcove.model.BrightcoveAdCuePoint
import com.ixletor.vstb7.player.ad.brightcove.model.BrightcoveAdCuePointBuilder
import com.ixletor.vstb7.player.ad.brightcove.model.WebCompanionAd
import com.ixletor.vstb7.util.getAttributeValue
import com.ixletor.vstb7.util.getText
import com.ixletor.vstb7.util.isEndTag
import com.ixletor.vstb7.util.isEndTagIgnorePrefix
import com.ixletor.vstb7.util.isStartTag
import com.ixletor.vstb7.util.isStartTagIgnorePrefix
import com.ixletor.vstb7.util.maybeSkipTag

import java.io.IOException

import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

/**
 * Parses a VMAP XML file and build a list of [BrightcoveAdCuePoint]'s
 *
 * XML Elements that are not used are skipped during parsing
 */
object VMAPAdCuePointParser {

    /**
     * Called with the parser on an AdSource start tag. Each pass advances one event and descends
     * into VASTData when it finds one. The loop stops once the current event is the AdSource end
     * tag, so the caller resumes right after this element; every handler below follows the same
     * pattern.
     */
    @Throws(IOException::class, XmlPullParserException::class)
    private fun parseAdSourceTag(xpp: XmlPullParser, adCuePointBuilder: BrightcoveAdCuePointBuilder) {
        do {
            xpp.next()
            // VMAP-level names use the IgnorePrefix checks, because with namespace processing off
            // the parser reports element names with any prefix they carry.
            if (xpp.isStartTagIgnorePrefix(VMAP_VAST_DATA_ELEMENT_TAG)) {
                parseVastDataTag(xpp, adCuePointBuilder)
            } else {
                xpp.maybeSkipTag()
            }
        } while (!xpp.isEndTagIgnorePrefix(VMAP_AD_SOURCE_ELEMENT_TAG))
    }

    @Throws(IOException::class, XmlPullParserException::class)
    private fun parseVastDataTag(xpp: XmlPullParser, adCuePointBuilder: BrightcoveAdCuePointBuilder) {
        do {
            xpp.next()
            // VAST names are matched with the plain isStartTag check, unlike the VMAP names around
            // them.
            if (xpp.isStartTag(VAST_ELEMENT_TAG)) {
                parseVastTag(xpp, adCuePointBuilder)
            } else {
                xpp.maybeSkipTag()
            }
        } while (!xpp.isEndTagIgnorePrefix(VMAP_VAST_DATA_ELEMENT_TAG))
    }

    @Throws(IOException::class, XmlPullParserException::class)
    private fun parseVastTag(xpp: XmlPullParser, adCuePointBuilder: BrightcoveAdCuePointBuilder) {
        do {
            xpp.next()
            if (xpp.isStartTag(AD_ELEMENT_TAG)) {
                // The id must be read while the parser still sits on the Ad start tag, before
                // parseAdTag moves it on. A missing id makes checkNotNull throw, which fails the
                // whole document in parse. This sets id a second time on the builder that parse
                // already gave the breakId.
                adCuePointBuilder.id(checkNotNull(xpp.getAttributeValue(AD_ID_ATTRIBUTE)))
                parseAdTag(xpp, adCuePointBuilder)
            } else {
                xpp.maybeSkipTag()
            }
        } while (!xpp.isEndTagIgnorePrefix(VAST_ELEMENT_TAG))
    }

    @Throws(IOException::class, XmlPullParserException::class)
    private fun parseAdTag(xpp: XmlPullParser, adCuePointBuilder: BrightcoveAdCuePointBuilder) {
        do {
            xpp.next()
            if (xpp.isStartTag(INLINE_ELEMENT_TAG)) {
                parseInlineTag(xpp, adCuePointBuilder)
            } else {
                xpp.maybeSkipTag()
            }
        } while (!xpp.isEndTag(AD_ELEMENT_TAG))
    }

    @Throws(IOException::class, XmlPullParserException::class)
    private fun parseInlineTag(xpp: XmlPullParser, adCuePointBuilder: BrightcoveAdCuePointBuilder) {
        do {
            xpp.next()
            if (xpp.isStartTag(CREATIVES_ELEMENT_TAG)) {
                parseCreativesTag(xpp, adCuePointBuilder)
            } else {
                xpp.maybeSkipTag()
            }
        } while (!xpp.isEndTag(INLINE_ELEMENT_TAG))
    }

    @Throws(IOException::class, XmlPullParserException::class)
    private fun parseCreativesTag(xpp: XmlPullParser, adCuePointBuilder: BrightcoveAdCuePointBuilder) {
        do {
            xpp.next()
            if (xpp.isStartTag(CREATIVE_ELEMENT_TAG)) {
                parseCreativeTag(xpp, adCuePointBuilder)
            } else {
                xpp.maybeSkipTag()
            }
        } while (!xpp.isEndTag(CREATIVES_ELEMENT_TAG))
    }

    @Throws(IOException::class, XmlPullParserException::class)
    private fun parseCreativeTag(xpp: XmlPullParser, adCuePointBuilder: BrightcoveAdCuePointBuilder) {
        do {
            xpp.next()
            if (xpp.isStartTag(LINEAR_ELEMENT_TAG)) {
                // skipoffset is optional and is read before parseLinearTag leaves the start tag.
                // If it is absent, the skip fields stay untouched.
                xpp.getAttributeValue(LINEAR_SKIP_OFFSET_ATTRIBUTE)?.let {
			        try {
				        // If the string cannot be parsed, the exception comes before either
				        // builder call, so neither skipOffset nor isSkippable is set. This is the
				        // only failure that is logged and swallowed instead of failing the
				        // document.
				        adCuePointBuilder.skipOffset(it.parseTimeStringFormatToMilliseconds())
				        adCuePointBuilder.isSkippable(true)
			        } catch (e: Exception) {
				        defaultPlayerLogger.error { "VMAP document parsing failed (Exception) in skipOffset: ${e.message}" }
			        }
		        }
                parseLinearTag(xpp, adCuePointBuilder)
            } else if (xpp.isStartTag(COMPANION_ADS_ELEMENT_TAG)) {
                parseCompanionAdsTag(xpp, adCuePointBuilder)
            } else {
                xpp.maybeSkipTag()
            }
        } while (!xpp.isEndTag(CREATIVE_ELEMENT_TAG))
    }

    @Throws(IOException::class, XmlPullParserException::class)
    private fun parseLinearTag(xpp: XmlPullParser, adCuePointBuilder: BrightcoveAdCuePointBuilder) {
        do {
            xpp.next()
            if (xpp.isStartTag(DURATION_ELEMENT_TAG)) {
                // Duration text is required: if getText gives null, checkNotNull throws and parse
                // rejects the whole document.
                adCuePointBuilder.duration(checkNotNull(getText(xpp)).parseTimeStringFormatToMilliseconds())
            } else {
                xpp.maybeSkipTag()
            }
        } while (!xpp.isEndTag(LINEAR_ELEMENT_TAG))
    }

    @Throws(IOException::class, XmlPullParserException::class)
    private fun parseCompanionAdsTag(xpp: XmlPullParser, adCuePointBuilder: BrightcoveAdCuePointBuilder) {
        do {
            xpp.next()
            if (xpp.isStartTag(COMPANION_ELEMENT_TAG)) {
                // A Companion without apiFramework yields no companion ad. The value is passed
                // down because it belongs to the Companion start tag and cannot be read once the
                // parser has moved into the children.
                xpp.getAttributeValue(COMPANION_ELEMENT_API_FRAMEWORK_ATTRIBUTE)?.let { apiFramework ->
                    parseCompanionTag(xpp, adCuePointBuilder, apiFramework)
                }
            } else {
                xpp.maybeSkipTag()
            }
        } while (!xpp.isEndTag(COMPANION_ADS_ELEMENT_TAG))
    }

    @Throws(IOException::class, XmlPullParserException::class)
    private fun parseCompanionTag(xpp: XmlPullParser, adCuePointBuilder: BrightcoveAdCuePointBuilder, apiFramework: String) {
        do {
            xpp.next()
            if (xpp.isStartTag(IFRAME_RESOURCE_ELEMENT_TAG)) {
                parseIFrameResourceTag(xpp, adCuePointBuilder, apiFramework)
            } else {
                xpp.maybeSkipTag()
            }
        } while (!xpp.isEndTag(COMPANION_ELEMENT_TAG))
    }

    @Throws(IOException::class, XmlPullParserException::class)
    private fun parseIFrameResourceTag(xpp: XmlPullParser, adCuePointBuilder: BrightcoveAdCuePointBuilder, apiFramework: String) {
        // Unlike the other handlers, this one has no loop to its end tag. It reads the element's
        // text with one getText call, and the Companion loop carries on from wherever that leaves
        // the parser.
        adCuePointBuilder.companionAd(WebCompanionAd(apiFramework, checkNotNull(getText(xpp))))
    }

    /**
     * Entered on an AdBreak start tag whose attributes parse has already read. Only AdSource
     * children are descended into.
     */
    @Throws(IOException::class, XmlPullParserException::class)
    private fun parseAdBreakTag(xpp: XmlPullParser, adCuePointBuilder: BrightcoveAdCuePointBuilder) {
        do {
            xpp.next()
            if (xpp.isStartTagIgnorePrefix(VMAP_AD_SOURCE_ELEMENT_TAG)) {
                parseAdSourceTag(xpp, adCuePointBuilder)
            } else {
                xpp.maybeSkipTag()
            }
        } while (!xpp.isEndTagIgnorePrefix(VMAP_AD_BREAK_ELEMENT_TAG))
    }
    
    @Suppress("MagicNumber", "SpreadOperator")
    internal fun parse(vmapXML: String, callback: Callback<List<BrightcoveAdCuePoint>, Error>) {

        // Three lists, for preroll, midroll and postroll, keep the output grouped by position
        // whatever the order of breaks in the document.
        val adCuePoints = Triple(mutableListOf<BrightcoveAdCuePoint>(), mutableListOf<BrightcoveAdCuePoint>(), mutableListOf<BrightcoveAdCuePoint>())
        // toByteArray encodes as UTF-8, and setInput is given that encoding.
        val inputStream = vmapXML.toByteArray().inputStream()

        // The try yields null on success and an Error otherwise. Any exception ends in the same
        // code and message, including checkNotNull's IllegalStateException and failures from time
        // parsing. Breaks collected before the failure are discarded.
        val error: Error? = try {
            val xpp = XmlPullParserFactory.newInstance().newPullParser()
            xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
            xpp.setInput(inputStream, Charsets.UTF_8.name())
            defaultPlayerLogger.trace { "VMAP document parsing START"}
            // The first event from next() must be the VMAP start tag, otherwise the document is
            // rejected.
            if (XmlPullParser.START_TAG != xpp.next() || !xpp.isStartTagIgnorePrefix(VMAP_ELEMENT_TAG)) {
                throw XmlPullParserException("Input Stream does not contain a valid VMAP XML: $vmapXML")
            }
            do {
                xpp.next()
                if (xpp.isStartTagIgnorePrefix(VMAP_AD_BREAK_ELEMENT_TAG)) {
                    val adBuilder = BrightcoveAdCuePointBuilder()
                    // breakId and timeOffset are both required; a missing one fails the whole
                    // parse.
                    adBuilder.id(checkNotNull(xpp.getAttributeValue(VMAP_AD_BREAK_ID_ATTRIBUTE)))
                    // timeOffset is compared exactly with "start" and "end". Any other value, for
                    // example "00:10:00", goes through the time parser and makes the break a
                    // midroll at that offset.
                    val contentTimePosition = when(val adBreakAdTimeOffsetAttributeValue = checkNotNull(xpp.getAttributeValue(VMAP_AD_BREAK_TIME_OFFSET_ATTRIBUTE))) {
                        VMAP_PREROLL_AD_BREAK_TIME_OFFSET_ATTRIBUTE_VALUE -> {
                            adBuilder.startTimeOffset(0.0)
                            AdContentTimePosition.PREROLL
                        }
                        VMAP_POSTROLL_AD_BREAK_TIME_OFFSET_ATTRIBUTE_VALUE -> {
                            // -1 marks a break played after the content
                            adBuilder.startTimeOffset(-1.0)
                            AdContentTimePosition.POSTROLL
                        }
                        else -> {
                            adBuilder.startTimeOffset(adBreakAdTimeOffsetAttributeValue.parseTimeStringFormatToMilliseconds())
                            AdContentTimePosition.MIDROLL
                        }
                    }
                    parseAdBreakTag(xpp, adBuilder)
                    val builtAdCuePoint = adBuilder.build()
                    // Only the three positions set above can occur here.
                    when (contentTimePosition) {
                        AdContentTimePosition.PREROLL -> adCuePoints.first.add(builtAdCuePoint)
                        AdContentTimePosition.MIDROLL -> adCuePoints.second.add(builtAdCuePoint)
                        AdContentTimePosition.POSTROLL -> adCuePoints.third.add(builtAdCuePoint)
                        else -> {}
                    }
                } else {
                    xpp.maybeSkipTag()
                }
            } while (!xpp.isEndTagIgnorePrefix(VMAP_ELEMENT_TAG))
	        null
        } catch (e: Exception) {
            defaultPlayerLogger.trace { "VMAP document parsing error: ${e.message}" }
            Error.create(265474, "VMAP docuement parsing failed")
        }
	    
	    // The callback is called once, synchronously, with exactly one of its two arguments
	    // non-null.
	    if (error != null) {
		    callback.complete(null, error)
	    } else {
		    // Take breaks in document order end, 00:10:00, start, 00:05:00. The output is start,
		    // 00:10:00, 00:05:00, end, because midrolls keep document order and are not sorted by
		    // offset.
		    val adResults = mutableListOf<BrightcoveAdCuePoint>()
			adResults.addAll(adCuePoints.first)
			adResults.addAll(adCuePoints.second)
			adResults.addAll(adCuePoints.third)
		    callback.complete(adResults, null)
	    }

    }
}

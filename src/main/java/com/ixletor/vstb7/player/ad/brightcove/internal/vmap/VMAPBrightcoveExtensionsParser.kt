/*
 * Reads the Extensions part of a VMAP XML string into one BrightcoveExtension and delivers it
 * through a callback. parse checks that the root is VMAP, hands each Extensions element to
 * parseExtensionsTag and skips everything else. parseExtensionsTag copies attributes and text from
 * Brightcove, BrightcoveDebug and thumbnailURL children into one builder shared across the whole
 * document. Any parsing exception becomes a single Error, and the builder is built only after the
 * walk succeeds.
 */
package com.ixletor.vstb7.player.ad.brightcove.internal.vmap

import com.ixletor.vstb7.async.Callback
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.player.ad.brightcove.defaultPlayerLogger
import com.ixletor.vstb7.player.ad.brightcove.internal.vmap.util.parseBrightcoveExtensionsTimeStringFormatToMilliseconds
import com.ixletor.vstb7.player.ad.brightcove.model.BrightcoveExtension
import com.ixletor.vstb7.player.ad.brightcove.model.BrightcoveExtensionBuilder
import com.ixletor.vstb7.player.ad.brightcove.model.Thumbnail
import com.ixletor.vstb7.util.getAttributeValue
import com.ixletor.vstb7.util.getText
import com.ixletor.vstb7.util.isEndTagIgnorePrefix
import com.ixletor.vstb7.util.isStartTagIgnorePrefix
import com.ixletor.vstb7.util.maybeSkipTag

import java.io.IOException

import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

/**
 * Parses a VMAP XML file and build a [BrightcoveExtension]'s
 *
 * XML Elements that are not used are skipped during parsing
 */
object VMAPBrightcoveExtensionsParser {

    /**
     * Loops from an Extensions start tag to its end tag. If the document has several Extensions
     * elements, all of them write into the same builder, in document order.
     */
    @Throws(IOException::class, XmlPullParserException::class)
    private fun parseExtensionsTag(xpp: XmlPullParser, extensionsBuilder: BrightcoveExtensionBuilder) {
        do {
            xpp.next()
            if (xpp.isStartTagIgnorePrefix(VMAP_EXTENSIONS_BRIGHTCOVE_ELEMENT_TAG)) {
                // All three attributes are required; a missing one fails the whole parse.
                // contentlength and payloadlength go through the Brightcove-specific time parser,
                // not the one used for ad breaks.
                extensionsBuilder.contentURI(checkNotNull(xpp.getAttributeValue(VMAP_EXTENSIONS_BRIGHTCOVE_CONTENT_URI_ATTRIBUTE)))
                extensionsBuilder.contentDuration(checkNotNull(xpp.getAttributeValue(VMAP_EXTENSIONS_BRIGHTCOVE_CONTENT_LENGTH_ATTRIBUTE)).parseBrightcoveExtensionsTimeStringFormatToMilliseconds())
                extensionsBuilder.contentTimelineDuration(checkNotNull(xpp.getAttributeValue(VMAP_EXTENSIONS_BRIGHTCOVE_PAYLOAD_LENGTH_ATTRIBUTE)).parseBrightcoveExtensionsTimeStringFormatToMilliseconds())
            } else if (xpp.isStartTagIgnorePrefix(VMAP_EXTENSIONS_BRIGHTCOVE_DEBUG_ELEMENT_TAG)) {
                extensionsBuilder.sessionID(checkNotNull(xpp.getAttributeValue(VMAP_EXTENSIONS_BRIGHTCOVE_DEBUG_SESSION_ID_ATTRIBUTE)))
            } else if (xpp.isStartTagIgnorePrefix(VMAP_EXTENSIONS_THUMBNAIL_URL_ELEMENT_TAG)) {
                // attributes are read before the text, which moves the parser on
                val width = checkNotNull(xpp.getAttributeValue(VMAP_EXTENSIONS_THUMBNAIL_URL_WIDTH_ATTRIBUTE))
                val height = checkNotNull(xpp.getAttributeValue(VMAP_EXTENSIONS_THUMBNAIL_URL_HEIGHT_ATTRIBUTE))
                // Each thumbnailURL element produces its own thumbnail call, with width and height
                // passed as the raw attribute strings.
                extensionsBuilder.thumbnail(Thumbnail(checkNotNull(getText(xpp)), width, height))
            } else {
                xpp.maybeSkipTag()
            }
        } while (!xpp.isEndTagIgnorePrefix(VMAP_EXTENSIONS_ELEMENT_TAG))
    }

    @Suppress("MagicNumber", "SpreadOperator")
    fun parse(vmapXML: String, callback: Callback<BrightcoveExtension, Error>) {

        val inputStream = vmapXML.toByteArray().inputStream()
        val extensionsBuilder = BrightcoveExtensionBuilder()
        // Same pattern as the cue point parser: null on success, and one fixed Error for any
        // exception, including checkNotNull failures.
        val error: Error? = try {
            val xpp = XmlPullParserFactory.newInstance().newPullParser()
            xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
            xpp.setInput(inputStream, Charsets.UTF_8.name())
            defaultPlayerLogger.trace { "VMAP document parsing START"}
            if (XmlPullParser.START_TAG != xpp.next() || !xpp.isStartTagIgnorePrefix(VMAP_ELEMENT_TAG)) {
                throw XmlPullParserException("Input Stream does not contain a valid VMAP XML: $vmapXML")
            }
            do {
                xpp.next()
                if (xpp.isStartTagIgnorePrefix(VMAP_EXTENSIONS_ELEMENT_TAG)) {
                    parseExtensionsTag(xpp, extensionsBuilder)
                } else {
                    xpp.maybeSkipTag()
                }

            } while (!xpp.isEndTagIgnorePrefix(VMAP_ELEMENT_TAG))
            null
        } catch (e: Exception) {
			defaultPlayerLogger.trace { "VMAP document parsing error: ${e.message}" }
            Error.create(265474, "VMAP docuement parsing failed")
        }
        if (error != null) {
            callback.complete(null, error)
        } else {
            // build runs outside the try, so anything it throws reaches the caller instead of
            // becoming an Error. If no Extensions element was found, the builder is built with
            // nothing set.
            val result = extensionsBuilder.build()
            callback.complete(result, null)
        }
    }
}

/*
 * Helpers for walking XML with a pull parser: checking for a start or end tag, reading attributes
 * by name, reading an element's text and skipping a whole element. Each one inspects or moves the
 * parser it is given, so the caller must know where the parser stands.
 */
package com.ixletor.vstb7.player.triton.internal.vast.util

import java.io.IOException
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

@Throws(XmlPullParserException::class)
fun isEndTag(xpp: XmlPullParser): Boolean {
    return xpp.eventType == XmlPullParser.END_TAG
}

@Throws(XmlPullParserException::class)
fun isStartTag(xpp: XmlPullParser): Boolean {
    return xpp.eventType == XmlPullParser.START_TAG
}

@Throws(XmlPullParserException::class)
fun isEndTag(xpp: XmlPullParser, name: String): Boolean {
    return isEndTag(xpp) && xpp.name == name
}

@Throws(XmlPullParserException::class)
fun isStartTag(xpp: XmlPullParser, name: String): Boolean {
    return isStartTag(xpp) && xpp.name == name
}

fun getAttributeValue(xpp: XmlPullParser, attributeName: String): String? {
    for (i in 0 until xpp.attributeCount) {
        if (xpp.getAttributeName(i) == attributeName) {
            return xpp.getAttributeValue(i)
        }
    }
    return null
}

fun getIntAttributeValue(xpp: XmlPullParser, attributeName: String): Int {
    // A missing or non-numeric attribute gives 0, so width="abc" yields 0.
    return getAttributeValue(xpp, attributeName)?.toIntOrNull() ?: 0
}

@Throws(XmlPullParserException::class, IOException::class)
fun getText(parser: XmlPullParser): String? {
    var result: String? = null
    // Expects the parser on a start tag; if text follows, it is read and the parser moves to the
    // next tag, otherwise null is returned.
    if (parser.next() == XmlPullParser.TEXT) {
        result = parser.text
        parser.nextTag()
    }
    return result?.trim { it <= ' ' }
}

// Skips the current start tag together with all of its nested elements.
@Throws(XmlPullParserException::class, IOException::class)
fun maybeSkipTag(xpp: XmlPullParser) {
    if (!isStartTag(xpp)) {
        return
    }
    // depth counts the open elements, so <a><b/></a> goes 1, 2, 1, 0 and stops on </a>.
    var depth = 1
    while (depth != 0) {
        xpp.next()
        if (isStartTag(xpp)) {
            depth++
        } else if (isEndTag(xpp)) {
            depth--
        }
    }
}
